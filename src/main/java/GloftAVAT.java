import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the one GameCanvas and runs its loop on a thread of its own.
 */
public final class GloftAVAT extends MIDlet {
    static GloftAVAT instance;
    private GameCanvas canvas;

    public GloftAVAT() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause. A second canvas or loop thread must never start,
        // so a resume only restarts painting.
        if (canvas != null) {
            GameCanvas.resumePaint();
            return;
        }
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        GameCanvas.pausePaint();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
