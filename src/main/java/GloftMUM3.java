/*
 * Starts the game as a MIDlet: the first startApp creates the single GameCanvas, and every later
 * call just shows it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMUM3 extends MIDlet {
    public static GloftMUM3 instance;
    private GameCanvas canvas;

    protected void startApp() {
        // Creating the canvas only once means a resume after pauseApp keeps the running game.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
