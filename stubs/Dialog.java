import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside link (promotion) service behind the main menu's entries 1027 and 1086
 * and the after-game prompt. The real service cannot be reached from here, so this one only shows
 * the links the .jad names (Link-A-URL, Link-B-URL) and hands the chosen one to the phone through
 * MIDlet.platformRequest.
 */
public class Dialog {
    // 0 while a link screen is loading, then 1 for link A or 2 for link B
    public static int state;
    private static MIDlet midlet;
    private static int width;
    private static int height;
    // Link A and link B; null when the .jad names none
    private static final String[] urls = new String[2];
    private static int open;
    private static String loadingText;

    public static void init(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        width = w;
        height = h;
    }

    public static void start() {
        urls[0] = midlet.getAppProperty("Link-A-URL");
        urls[1] = midlet.getAppProperty("Link-B-URL");
    }

    // Link A is available: the main menu offers entry 1027
    public static boolean isVisible() {
        return urls[0] != null;
    }

    // Link B is available too: the main menu offers entry 1086
    public static boolean isDone() {
        return urls[1] != null;
    }

    // The int argument is 0 at every call; the stand-in has no use for it.
    public static void showPrimary(String text, int unused) {
        show(0, text);
    }

    public static void showSecondary(String text, int unused) {
        show(1, text);
    }

    private static void show(int link, String text) {
        open = link;
        loadingText = text;
        state = 0;
    }

    // Codes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none. True once closed.
    public static boolean handleKey(int code) throws ConnectionNotFoundException {
        if (state == 0) {
            // There is nothing to fetch: the link is ready once the loading text has been shown.
            state = open + 1;
            return false;
        }
        if (code == 25) {
            midlet.platformRequest(urls[open]);
        }
        return code == 26;
    }

    public static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (state == 0) {
            g.drawString(loadingText, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        g.drawString(open == 0 ? "Link A" : "Link B", width / 2, 8, Graphics.HCENTER | Graphics.TOP);
        g.drawString(urls[open], width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Select: open", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("Back", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
