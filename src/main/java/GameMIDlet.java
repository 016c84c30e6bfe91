import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: one GameScreen, made current; GameCanvas's loop ends the MIDlet on exit. */
public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again on resume after a pause; the screen built the first time is kept and
        // made current again.
        if (screen == null) {
            screen = new GameScreen(this, display);
        }
        display.setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
