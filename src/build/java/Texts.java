/**
 * Every text the game shows, by id. GameCanvas.getText reads ids 1000.. from the common bank in
 * /cm, ids 2000.. from the mini-game bank in /minigame and ids 0.. from the bank of the current
 * stage (/lv1../lv7) or of the ending (/lv8). Ids that no code reads are left empty.
 */
final class Texts {
    /**
     * Holds only static text banks, so the private constructor keeps it from being instantiated.
     */
    private Texts() {
    }

    /**
     * Size 87 covers ids 1000 through 1086, so the last pair, 1086, lands at index 86 and fits
     * exactly. Id 1013 lands at index 13. Ids 1000 to 1012 and gaps such as 1016, 1034 and 1039
     * stay empty.
     */
    static final String[] common = bank(1000, 87,
            1013, "Back",
            1014, "Retry",
            1015, "Main menu",
            1017, "Level complete",
            1018, "Resume",
            1019, "Pause", // drawn as HUD frame 14, never as text
            1020, "Checkpoint",
            1021, "Press any key",
            1022, "New game",
            1023, "Options",
            1024, "Help",
            1025, "About",
            1026, "Exit",
            1027, "* More games", // the first two characters are dropped while highlighted
            1028, "Paused",
            1029, "Loading",
            1030, "A small platform game for MIDP 2.0 phones.\nVersion X.X.X\n\n"
                    + "Seven levels to run and jump through, and a pipe puzzle to solve.\n\n"
                    + "All art is placeholder boxes.",
            1031, "Yes",
            1032, "No",
            1033, "Enable sound?",
            1035, "Select",
            1036, "Skip",
            1037, "Continue",
            1038, "High scores",
            1040, "Time",
            1041, "Pick-ups",
            1043, "Score",
            1044, "New record!",
            1046, "Level 1: The meadow",
            1047, "Level 2: The river",
            1048, "Level 3: The caves",
            1049, "Level 4: The forest",
            1050, "Level 5: The ruins",
            1051, "Level 6: The tower",
            1052, "Level 7: The last flight",
            1055, "Sound",
            1056, "Vibration",
            1057, "On",
            1058, "Off",
            1059, "Pipe puzzle",
            1060, "Play",
            1062, "Easy",
            1063, "Normal",
            1064, "Hard",
            1065, "Difficulty",
            1066, "Select difficulty",
            1067, "Exit the game?",
            1068, "Quit to the main menu? Progress in this level will be lost.",
            1069, "Congratulations! You finished the game. Hard mode is now unlocked.",
            1070, "Thanks for playing! Would you like to see more games?",
            1071, "Start a new game? Your progress will be lost.",
            1072, "Goal\n\nRun through each level and reach the exit, the tall green door at the "
                    + "far right. The flags are checkpoints: after a defeat you start again from "
                    + "the last flag you touched.",
            1073, "Controls\n\nLeft/Right or 4/6: walk\nUp or 2: jump\nFire or 5: shoot\n"
                    + "Left soft key: pause\n\nIn the last level Left/Right turn, Up flies "
                    + "forward and Down backs up.",
            1074, "Danger\n\nEnemies and red spikes hurt you, and falling off the map ends "
                    + "your try. The red bar at the bottom shows your health; the bars at the "
                    + "bottom right count your ammo, one bar per digit.",
            1075, "Items\n\nYellow: points. Pink: health. Grey-blue: ammo. Orange: stronger "
                    + "shots. Ride the brown cart to go faster. In the first level, solve the "
                    + "pipe puzzle: turn the pipes so the water flows from valve to valve.",
            1076, "Enemies defeated",
            1077, "Reset data",
            1078, "Erase all saved data?",
            1079, "Saved data erased",
            1080, "Restart this level?",
            1081, "You were defeated.\nTry again from the last checkpoint?",
            1082, "Defeats",
            1083, "Level",
            1084, "This game is a test build.",
            1085, "All graphics are placeholders.",
            1086, "* Visit the website");

    /**
     * Size 17 covers ids 2000 through 2016, so 2016 lands at index 16. Ids 2000 to 2003 are not
     * listed and read as empty strings.
     */
    static final String[] minigame = bank(2000, 17,
            2004, "Pipe puzzle! Turn the pipe pieces so that the water can flow from the "
                    + "top valve to the bottom valve.",
            2005, "Move the cursor with the arrow keys and press Fire to turn a piece. "
                    + "Finish before the time bar runs out.",
            2006, "Start from the top-left corner.",
            2007, "A corner turns the water by a quarter turn.",
            2008, "Try following the path back from the bottom valve.",
            2009, "Keep an eye on the time bar.",
            2010, "Every piece can be turned four ways.",
            2011, "The water flows through! Round won.",
            2012, "Time is up. The water did not get through.",
            2013, "Round cleared! Play the next round?",
            2014, "You failed. Try again?",
            2015, "All rounds cleared! Your time:",
            2016, "Time");

    /**
     * A plain array rather than a bank call, so each text's position is its id, starting at 0.
     */
    static final String[] ending = {
        "You made it through all seven levels and flew home safely.",
        "Thank you for playing this test build.",
        "The end"
    };

    /** A bank of size entries for ids base.., from id/text pairs; ids not given are empty. */
    private static String[] bank(int base, int size, Object... pairs) {
        // The size must exceed every listed id minus base. A larger id, or one below base, gives
        // an index outside the array and throws when the class is initialised.
        String[] texts = new String[size];
        // Ids not listed in pairs read as empty strings rather than null.
        java.util.Arrays.fill(texts, "");
        // Pairs alternate id then text, so the loop steps by two. An odd-length list would throw
        // when it reads pairs[i + 1] for the last id.
        for (int i = 0; i < pairs.length; i += 2) {
            // Each id must be an int literal, autoboxed to Integer, and each text a String, or the
            // cast throws. If an id appears twice, the later pair overwrites the earlier one.
            texts[(Integer) pairs[i] - base] = (String) pairs[i + 1];
        }
        return texts;
    }
}
