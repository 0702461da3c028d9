import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static int levelCount;

	public static int eventArg;

	public static final short[] heightTable;

	public static int currentScreen;

	public static int nextScreen2;

	public static int lastScreen;

	public static int frameTimer;

	public static boolean paused;

	public static boolean dataDirty;

	public static boolean needsRedraw;

	public static byte[][] collisionLayers;

	public static Graphics graphics;

	public static Font[] actors;

	public static Font font2;

	public static Actor cameraObject;

	public static boolean needsRedraw2;

	public static int animFrame;

	public static byte[] levelData;

	public static int[] itemOffsets;

	public static boolean gameOver;

	public static int cameraX;

	public static int cameraY;

	public static int level;

	public static int bonusCount;

	public static int ammo;

	public static int bestTime;

	public static int difficulty;

	public static boolean hardMode;

	public static short[] animTable;

	public static int menuIndex;

	public static int continues;

	public static int optionIndex;

	public static short[] frameSetB;

	public static int helpPage;

	public static int highlightPhase;

	public static int[][] pathPoints;

	public static boolean musicOn;

	public static boolean soundOn;

	private static final Random random;

	public static Graphics bufferGraphics;

	public static Font currentMenu;

	public static Actor introEntity;

	public static int bulletCount;

	public static int instrCount;

	public static int camY;

	public static int highlightColor;

	public static int deathCount;

	public static long elapsedMillis;

	public static int pendingScreen;

	public static int highlightMax;

	public static boolean tutorialShown;

	public static int menuTop;

	public static int hintTimer2;

	public static int cursorX;

	public static int cursorY;

	public static int rowHeight;

	public static int titleY;

	public static int titleWidth;

	public static int dialogIndex;

	public static int buttonY;

	public static int buttonWidth;

	public static int buttonHeight;

	public static int boardX;

	public static int boardY;

	public static int cursorCol;

	public static int cursorRow;

	public static int creditsOffset;

	public static int cursorFrame;

	public static int valueWidth;

	public static int hintY;

	public static int hintWidth;

	public static int footerY;

	public static int bubbleDelay;

	public static int bannerY;

	private static int scrollOffset;

	public static int finishTimer;

	public static int maxScrollSpeed;

	public static String[] creditLines;

	public static int countdown;

	public static int[] highScores;

	public static int nextScreen;

	public static final byte[] saveBuffer;

	private static boolean sfxEnabled;

	private static Player musicPlayer;

	private static byte[][] soundClips;

	private static boolean resetPending;

	private static int currentSoundId;

	public static int pendingSoundId;

	public static int pendingSoundReset;

	public static int baseY;

	private static void drawLevelInfo() {
		if (!needsRedraw) {
			return;
		}
		if (lastScreen == 6) {
			drawDimmedBackground();
		} else {
			graphics.setClip(0, 0, 220, 177);
			fillColorRect(0, 0, 0, 220, 177);
		}
		font2.drawStringWrapped(graphics, getText(1072 + menuIndex), 110, 78, 176, 3);
		// The level is shown 1-based against the total, for example "3   8" for the third of
		// eight.
		font2.drawString(graphics, new StringBuffer().append(menuIndex + 1).append("   ").append(levelCount).toString(), 110, 155, 3);
		font2.drawGlyph(graphics, 47, 110 - (font2.glyphWidths[190] & 0xff) / 2, Font.glyphY, 0);
		((Actor) cameraObject).sprite.drawFrame(graphics, 19, animFrame % ((Actor) cameraObject).sprite.frameCount(19), 110, 155, 0, 0, 0);
	}

	private static void handleLevelSelectInput() {
		if (isKeyPressed(4112)) {
			menuIndex--;
			// This wraps to the last level. With levelCount 0 it leaves menuIndex at -1.
			if (menuIndex < 0) {
				menuIndex = levelCount - 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(8256)) {
			menuIndex++;
			if (menuIndex > levelCount - 1) {
				menuIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(65536)) {
			changeScreen(lastScreen);
			return;
		}
	}

	private static void updateTransitionToMain() {
		// Because of the post-increment, this fires on the 27th call counted from zero, then
		// resets the timer.
		if (frameTimer++ > 25) {
			prepareSpecial();
			changeScreen(27);
			currentMenu = null;
			introEntity = null;
			frameTimer = 0;
			return;
		}
		return;
	}

	private static void updateTransitionToOptions() {
		// Same pattern as the main-menu transition; this fires on the 14th call.
		if (frameTimer++ > 12) {
			changeScreen(2);
			currentMenu = null;
			introEntity = null;
			frameTimer = 0;
			return;
		}
		return;
	}

	private static void drawDialogOverlay() {
		graphics.setClip(0, 0, 220, 177);
		fillColorRect(16777215, 0, 0, 220, 177);
		if (introEntity != null) {
			introEntity.setMode(2);
			introEntity.draw(graphics);
			introEntity.update();
		}
	}

	private static void drawHelpScreen() {
		if (!needsRedraw) {
			return;
		}
		// The screen is drawn once per request; needsRedraw must be set again to repaint it.
		needsRedraw = false;
		graphics.setClip(0, 0, 220, 177);
		fillColorRect(16777215, 0, 0, 220, 177);
		font2.align = 5;
		font2.drawStringWrapped(graphics, new StringBuffer().append(getText(1084)).append("\n\n").append(getText(1085)).toString(), 110, 88, 220, 3);
		font2.align = 0;
	}

	private static void drawOptionsMenu() {
		fillColorRect(16777215, 0, 0, 220, 176);
		font2.align = 5;
		font2.drawString(graphics, getText(1033), 110, 70, 33);
		highlightColor = oscillate(highlightColor, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawArcColor(graphics, 0, 79 + 12 * i - 5, 220, 11, 16777215, 20);
			if (i == optionIndex) {
				drawArcColor(graphics, 0, 79 + 12 * i - 5, 220, 11, 16411947, highlightColor);
			}
			font2.drawString(graphics, getText(1031 + i), 110, 79 + 12 * i, 3);
		}
	}

	private static void handleOptionsInput() {
		if (isKeyPressed(1028)) {
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(2304)) {
			optionIndex++;
			if (optionIndex > 1) {
				optionIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(49184)) {
			// The second option turns sound effects off. The confirm sound below plays only if
			// effects stayed on.
			if (optionIndex == 1) {
				sfxEnabled = false;
			} else {
				sfxEnabled = true;
			}
			prepareSpecial();
			playSound(9);
			changeScreen(3);
			playSound(0);
			return;
		}
		return;
	}

	private static void handleConfirmInput2() {
		if (isKeyPressed(65536)) {
			playSound(9);
			changeScreen(6);
			return;
		} else if (isKeyPressed(49184)) {
			playSound(9);
			tutorialShown = true;
			startScreen(9);
			pendingScreen = 10;
			return;
		}
		return;
	}

	private static void drawMainMenu2() {
		drawDimmedBackground();
		highlightColor = oscillate(highlightColor, 55, 20);
		// vertically centre the menu entries
		int top = 88 - (animTable.length - 1) * 11 / 2;
		// With five entries, top is 88 - 22 = 66.
		for (int i = 0; i < animTable.length; i++) {
			font2.align = 0;
			drawArcColor(graphics, 0, top + 12 * i - 5, 220, 11, 0, 20);
			if (i == menuIndex) {
				drawArcColor(graphics, 0, top + 12 * i - 5, 220, 11, 16411947, highlightColor);
			}
			font2.drawString(graphics, getText(animTable[i]), 110, top + 12 * i, 3);
		}
	}

	private static void handleBackInput() {
		if (isKeyPressed(65536)) {
			changeScreen(6);
			return;
		}
	}

	private static void drawHighScores() {
		drawDimmedBackground();
		fillColorRect(0, 0, -5, 220, 20);
		font2.align = 2;
		font2.drawString(graphics, getText(1038), 110, 5, 3);
		graphics.setClip(0, 19, 220, 142);
		// Rows are 18 pixels apart, offset by countdown and clipped to the band below the title
		// bar.
		for (int i = 0; i < 7; i++) {
			font2.align = 0;
			font2.drawString(graphics, new StringBuffer().append(getText(1083)).append(" ").append(i + 1).toString(), 27, countdown + i * 18, 20);
			font2.align = 2;
			font2.drawString(graphics, formatNumber(highScores[i]), 193, countdown + i * 18, 24);
		}
		graphics.setClip(0, 0, 220, 176);
	}

	private static void drawSettings() {
		// Only the background waits for needsRedraw. The entries repaint every frame so the
		// highlight keeps pulsing.
		if (needsRedraw) {
			if (lastScreen == 6) {
				drawDimmedBackground();
			} else if (lastScreen == 11 || lastScreen == 18) {
				drawMenuBackground();
			} else if (lastScreen == 16) {
				drawDimmedBackground();
			}
		}
		font2.align = 0;
		font2.drawStringWrapped(graphics, getText(nextScreen), 110, 70, 205, 33);
		highlightColor = oscillate(highlightColor, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawArcColor(graphics, 0, 79 + 12 * i + 0 - 5, 220, 11, 0, 20);
			if (i == optionIndex) {
				drawArcColor(graphics, 0, 79 + 12 * i + 0 - 5, 220, 11, 16411947, highlightColor);
			}
			font2.drawString(graphics, getText(1031 + i), 110, 79 + 12 * i + 0, 3);
		}
	}

	private static void handleMenuInput2() {
		if (isKeyPressed(1028)) {
			playSound(3);
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(2304)) {
			playSound(3);
			optionIndex++;
			if (optionIndex > 1) {
				optionIndex = 0;
			}
			needsRedraw = true;
			return;
		} else if (isKeyPressed(49184)) {
			resetKeys();
			playSound(9);
			// The second option cancels and returns to the calling screen.
			if (optionIndex == 1) {
				changeScreen(lastScreen);
				return;
			} else if (lastScreen == 6) {
				// Entries are matched by their text id rather than by position in animTable or
				// frameSetB.
				if (animTable[menuIndex] == 1026) {
					needsRedraw2 = true;
					return;
				} else if (animTable[menuIndex] == 1022) {
					changeScreen(21);
					resetLevelB();
					saveState();
					return;
				}
			} else if (lastScreen == 11 || lastScreen == 18) {
				if (frameSetB[menuIndex] == 1026) {
					needsRedraw2 = true;
					return;
				} else if (frameSetB[menuIndex] == 1015) {
					// Leaving from screen 18 also clears tutorialShown.
					if (lastScreen == 18) {
						tutorialShown = false;
					}
					nextScreen2 = 6;
					frameTimer = 10;
					changeScreen(99);
					return;
				} else if (frameSetB[menuIndex] == 1014) {
					clearSnapshotState();
					deathCount++;
					elapsedMillis = 0L;
					beginMusic();
					restoreLevelState();
					changeScreen(5);
					return;
				}
			} else if (lastScreen == 16) {
				changeScreen(19);
				resetLevelA();
				saveState();
				return;
			}
		} else if (isKeyPressed(65536)) {
			playSound(9);
			changeScreen(lastScreen);
			return;
		}
		return;
	}

	private static void handleDeviceKeys() {
		// Sound 0 plays once, after the dialog has left state 0.
		if (resetPending && dialog.state != 0) {
			playSound(0);
			resetPending = false;
		}
		// Only the first matching key counts; 0 is passed when no key is pressed.
		int keyCode = 0;
		if (isKeyPressed(1028)) {
			keyCode = 21;
		} else if (isKeyPressed(2304)) {
			keyCode = 32;
		} else if (isKeyPressed(4112)) {
			keyCode = 23;
		} else if (isKeyPressed(8256)) {
			keyCode = 24;
		} else if (isKeyPressed(65536)) {
			keyCode = 26;
		} else if (isKeyPressed(49184)) {
			keyCode = 25;
		}
		try {
			if (dialog.handleKey(keyCode)) {
				changeScreen(6);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static void drawDevice() {
		try {
			dialog.draw(graphics);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static void handleSaveConfirm() {
		if (isKeyPressed(49184)) {
			playSound(9);
			// musicOn is saved before the confirmation text is shown.
			if (dialog.isConfirmed()) {
				changeScreen(24);
				musicOn = true;
				saveState();
				dialog.show(getText(1029), 0);
				return;
			}
			changeScreen(6);
			return;
		}
		return;
	}

	private static void drawLoading() {
		if (needsRedraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 220, 176);
			// The caller's alignment is restored after the wrapped text is drawn.
			int previousAlign = font2.align;
			font2.align = 3;
			font2.drawStringWrapped(graphics, getText(1070), 110, 58, 220, 17);
			font2.align = previousAlign;
		}
	}

	// Record layout: 7 flag/value bytes, 6 little-endian scores, ammo byte, little-endian best time
	public static void saveState() {
		try {
			RecordStore store = RecordStore.openRecordStore("/mum", true);
			int offset = 0;
			saveBuffer[offset++] = (byte) (musicOn ? 1 : 0);
			saveBuffer[offset++] = (byte) (soundOn ? 1 : 0);
			saveBuffer[offset++] = (byte) level;
			saveBuffer[offset++] = (byte) difficulty;
			saveBuffer[offset++] = (byte) (hardMode ? 1 : 0);
			saveBuffer[offset++] = (byte) bonusCount;
			saveBuffer[offset++] = (byte) (dataDirty ? 1 : 0);
			for (int i = 0; i < 6; i++) {
				saveBuffer[offset++] = (byte) (highScores[i] & 255);
				// The cast to byte keeps only the low eight bits of each shifted value.
				saveBuffer[offset++] = (byte) ((highScores[i] & '\uff00') >> 8);
				saveBuffer[offset++] = (byte) ((highScores[i] & 16711680) >> 16);
				saveBuffer[offset++] = (byte) ((highScores[i] & -16777216) >> 24);
			}
			saveBuffer[offset++] = (byte) ammo;
			saveBuffer[offset++] = (byte) (bestTime & 255);
			saveBuffer[offset++] = (byte) ((bestTime & '\uff00') >> 8);
			saveBuffer[offset++] = (byte) ((bestTime & 16711680) >> 16);
			saveBuffer[offset] = (byte) ((bestTime & -16777216) >> 24);
			// This writes 7 + 6*4 + 1 + 4 = 36 bytes into record 1, which must already exist.
			store.setRecord(1, saveBuffer, 0, 36);
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void loadState(boolean ammoAndTimeOnly) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("/mum", true)) != null && store.getNumRecords() > 0) {
				store.getRecord(1, saveBuffer, 0);
				int offset = 0;
				// Offsets 31 to 35 hold ammo and the little-endian best time; the full load does
				// not read them.
				if (ammoAndTimeOnly) {
					ammo = saveBuffer[31] & 255;
					bestTime = (saveBuffer[32] & 255) + ((saveBuffer[33] & 255) << 8) + ((saveBuffer[34] & 255) << 16) + ((saveBuffer[35] & 255) << 24);
				} else {
					musicOn = (saveBuffer[offset++] & 255) != 0;
					soundOn = (saveBuffer[offset++] & 255) != 0;
					// This is read without masking so that the -1 set by the reset methods
					// survives a save and load.
					level = saveBuffer[offset++];
					difficulty = saveBuffer[offset++] & 255;
					hardMode = (saveBuffer[offset++] & 255) != 0;
					bonusCount = saveBuffer[offset++] & 255;
					dataDirty = (saveBuffer[offset++] & 255) != 0;
					for (int i = 0; i < 6; i++) {
						// Java evaluates operands left to right, so the four offset++ reads take
						// the bytes lowest first.
						highScores[i] = (saveBuffer[offset++] & 255) + ((saveBuffer[offset++] & 255) << 8) + ((saveBuffer[offset++] & 255) << 16) + ((saveBuffer[offset++] & 255) << 24);
					}
				}
			} else {
				// An empty store gets record 1 from the current buffer; saveState later overwrites
				// it with setRecord(1, ...).
				store.addRecord(saveBuffer, 0, 36);
			}

			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void resetLevelA() {
		// A continue is used up only when there is progress to discard.
		if (hasProgress() && continues > 0) {
			continues--;
		}
		// A level of -1 means no level has been started.
		level = -1;
		ammo = 3;
		bestTime = 0;
		bonusCount = 0;
		difficulty = 1;
		hardMode = false;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
		}
		dataDirty = true;
	}

	/**
	 * This does the same as resetLevelA except that hardMode is kept.
	 */
	private static void resetLevelB() {
		if (hasProgress() && continues > 0) {
			continues--;
		}
		level = -1;
		ammo = 3;
		bestTime = 0;
		bonusCount = 0;
		difficulty = 1;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
		}
		dataDirty = true;
	}

	public static final boolean isFinalStage() {
		if (6 == level) {
			return true;
		}
		return false;
	}

	// Draws a thick line into the 240x176 wrap-around back buffer, repeating it across the wrap edges
	public static void drawWrappedLine(int x1, int y1, int x2, int y2, int thickness, int color) {
		// Coordinates are 8.8 fixed point and the buffer origin snaps to the 16-pixel grid. For
		// example, cameraX 500 gives originX 496 and wrapX 16, so an x1 of 520<<8 lands at buffer
		// column 40.
		int originX = cameraX / 16 * 16;
		int originY = cameraY / 16 * 16;
		int startX = (x1 >> 8) - originX;
		int startY = (y1 >> 8) - originY;
		int wrapX = originX % 240;
		int wrapY = originY % 176;
		startX += wrapX;
		startY += wrapY;
		// The shift applies after the subtraction, so this adds the line's length in whole pixels.
		int endX = startX + (x2 - x1 >> 8);
		int endY = startY + (y2 - y1 >> 8);
		bufferGraphics.setColor(color);
		bufferGraphics.setClip(wrapX, wrapY, 240 - wrapX, 176 - wrapY);
		int i = 0;
		while (i < thickness) {
			// Each pass of the thickness loop moves one pixel right and half a pixel down.
			bufferGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
			i++;
		}
		// A line running past the right edge is drawn again 240 pixels further left, clipped to
		// the strip left of wrapX.
		if (startX > 240 - wrapX || endX > 240 - wrapX) {
			bufferGraphics.setClip(0, wrapY, wrapX, 176 - wrapY);
			i = 0;
			while (i < thickness) {
				bufferGraphics.drawLine(startX + i - 240, startY + i / 2, endX + i - 240, endY + i / 2);
				i++;
			}
			// A line crossing both edges also needs a copy in the top-left corner, shifted by 240
			// and by 176.
			if (startY > 176 - wrapY || endY > 176 - wrapY) {
				bufferGraphics.setClip(0, 0, wrapX, wrapY);
				i = 0;
				while (i < thickness) {
					bufferGraphics.drawLine(startX + i - 240, startY + i / 2 - 176, endX + i - 240, endY + i / 2 - 176);
					i++;
				}
			}
		}
		// A line crossing the bottom edge is repeated 176 pixels higher, in the strip above wrapY.
		if (startY > 176 - wrapY || endY > 176 - wrapY) {
			bufferGraphics.setClip(wrapX, 0, 240 - wrapX, wrapY);
			i = 0;
			while (i < thickness) {
				bufferGraphics.drawLine(startX + i, startY + i / 2 - 176, endX + i, endY + i / 2 - 176);
				i++;
			}
		}
		// Later drawing into the buffer expects the full clip back.
		bufferGraphics.setClip(0, 0, 240, 176);
	}

	// Numbers of 10000 and more get a space between each group of three digits
	private static String formatNumber(int value) {
		int digitCount = 0;
		String shortText = null;
		String separator = " ";
		String result = "";
		int magnitude = value;
		// Zero also takes this branch and stays 0.
		if (value <= 0) {
			magnitude = -magnitude;
		}
		// Values below 10000 get no separators: 9999 stays "9999" while 10000 becomes "10 000".
		if (magnitude < 10000) {
			shortText = new StringBuffer().append("").append(magnitude).toString();
			if (value < 0) {
				shortText = new StringBuffer().append("-").append(shortText).toString();
			}
			return shortText;
		}
		// Digits are taken lowest first, so 1234567 gives "1 234 567".
		do {
			if (digitCount == 3) {
				result = new StringBuffer().append(separator).append(result).toString();
				digitCount = 0;
			}
			result = new StringBuffer().append("").append(magnitude % 10).append(result).toString();
			digitCount++;
		}
		while ((magnitude /= 10) > 0);
		if (value < 0) {
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}

	private static void loadSounds() {
		try {
			releaseSound();
			DataInputStream stream;
			int clipCount;
			// The resource holds one unsigned count byte, then each clip as a 4-byte big-endian
			// length followed by its bytes.
			soundClips = new byte[clipCount = (stream = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"))).readUnsignedByte()][];
			for (int i = 0; i < clipCount; i++) {
				int length = stream.readInt();
				soundClips[i] = new byte[length];
				stream.read(soundClips[i], 0, length);
			}
			stream.close();
			// Setting -1 makes the next playSound create a fresh player.
			currentSoundId = -1;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static void releaseSound() {
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
			} catch (Exception e) {
			}
		}
		soundClips = null;
		musicPlayer = null;
	}

	public static void playSound(int soundId) {
		if (sfxEnabled && soundId >= 0) {
			try {
				// a playing clip is only interrupted by one with a lower id
				if (soundClips[soundId] != null && (musicPlayer == null || musicPlayer.getState() != 400 || currentSoundId > soundId)) {
					if (currentSoundId != soundId) {
						if (musicPlayer != null) {
							stopSound();
						}
						ByteArrayInputStream input = new ByteArrayInputStream(soundClips[soundId]);
						// Clips with id 3 and up are AMR data; lower ids are MIDI.
						if (soundId >= 3) {
							musicPlayer = Manager.createPlayer(input, "audio/amr");
						} else {
							musicPlayer = Manager.createPlayer(input, "audio/midi");
						}
						musicPlayer.realize();
					} else {
						// Asking for the same clip again reuses the realized player instead of
						// creating a new one.
						musicPlayer.stop();
					}
					musicPlayer.start();
					currentSoundId = soundId;
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * The return value is always -1.
	 */
	private static int stopSound() {
		try {
			if (musicPlayer == null) {
				return -1;
			}
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer = null;
			currentSoundId = -1;
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	private static void pauseSound() {
		if (currentSoundId >= 0 && musicPlayer != null && musicPlayer.getState() == 400) {
			// Only a clip that is actually playing is remembered, so resumeSound does nothing
			// after a clip has finished.
			pendingSoundId = currentSoundId;
			stopSound();
		}
	}

	private static void resumeSound() {
		if (pendingSoundId >= 0) {
			playSound(pendingSoundId);
			// This is cleared after the replay so that a second resume does nothing.
			pendingSoundId = -1;
		}
	}

	public static void cancelPendingSound() {
		pendingSoundReset = -2;
	}

	/**
	 * Modes 0 and 8 copy columns 3 and 4 into columns 0 and 1, and mode 9 copies column 1 into
	 * column 0. Other modes, or a paused game, change nothing.
	 */
	private static void updateAnimFrames(int mode, Font font) {
		if (!paused) {
			if (mode == 0) {
				for (int i = 0; i < font.frames.length; i++) {
					font.frames[i][0] = font.frames[i][3];
					font.frames[i][1] = font.frames[i][4];
				}
			} else if (mode == 8) {
				for (int i = 0; i < font.frames.length; i++) {
					font.frames[i][0] = font.frames[i][3];
					font.frames[i][1] = font.frames[i][4];
				}
			} else if (mode == 9) {
				for (int i = 0; i < font.frames.length; i++) {
					font.frames[i][0] = font.frames[i][1];
				}
			}
		}
	}

	private static void handleFinishInput() {
		// Input is ignored while the credits are still scrolling.
		if (needsRedraw) {
			return;
		} else if (isKeyPressed(49184)) {
			creditLines = null;
			changeScreen(nextScreen2);
			return;
		}
		return;
	}

	private static void scrollCredits() {
		if (!needsRedraw) {
			return;
		}
		graphics.setClip(0, 0, 220, 176);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 220, 176);
		graphics.setColor(16777215);
		int lineStep = font2.lineHeight + font2.measure("A", 220);
		int i = 0;
		while (i < creditLines.length) {
			// Only lines between the top and bottom margins of baseY are drawn.
			if (i * lineStep - scrollOffset > baseY && i * lineStep - scrollOffset < 176 - baseY) {
				font2.drawString(graphics, creditLines[i], 110, i * lineStep - scrollOffset, 17);
			}
			i++;
		}
		// Drawing stops once the last line has passed the bottom margin. With needsRedraw false,
		// handleFinishInput starts accepting the confirm key.
		if (lineStep * creditLines.length + baseY - 176 < scrollOffset) {
			needsRedraw = false;
			setIcons(1037, -1);
		}
		scrollOffset += 4;
	}

}
