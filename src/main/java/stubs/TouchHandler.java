// Stand-in for the vendor's promotion portal ("more games" catalogue); no outside call is made.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Both menu entries show, start/startDirect open a plain page that paint draws, select or back
 * (codes 25/26) closes it, and the post-game offer never comes. isDirectVisited/isListVisited are the
 * "visited" flags of the two entries (false = the menu blinks a "new" marker beside it).
 */
final class TouchHandler {

    private static String message;
    private static boolean directVisited;
    private static boolean listVisited;

    /**
     * Nothing is set up here; the fields below start false and null.
     */
    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isListAvailable() {
        return true;
    }

    static boolean isDirectAvailable() {
        return true;
    }

    static boolean isDirectVisited() {
        return directVisited;
    }

    static boolean isListVisited() {
        return listVisited;
    }

    static boolean hasOffer() {
        return false;
    }

    /** Menu entry 47 (action 20). */
    static void start(String loadingText, int language) {
        message = loadingText;
        // Once visited, the menu stops blinking the "new" marker beside this entry.
        listVisited = true;
    }

    /** Menu entry 46 (action 19, state 18). */
    static void startDirect(String loadingText, int language) {
        message = loadingText;
        directVisited = true;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.setColor(0xffffff);
        // message is set only by start or startDirect, so one of them must run before the page is
        // painted.
        g.drawString(message, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2,
                Graphics.HCENTER | Graphics.BASELINE);
    }

    /** The portal records taps for its offer; the stand-in has none to make. */
    static void handleRelease(int x, int y) {
    }

    /** Select (25) or back (26) leaves the page. */
    static boolean handleKey(int code) {
        // Any other code keeps the page open.
        return code == 25 || code == 26;
    }
}
