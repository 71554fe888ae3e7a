import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game MIDlet. It runs the forced subscription check, which begins the
 * game or quits it.
 */
public final class App extends MIDlet {
    /* Time stamp of the current frame, set by the frame loop. */
    public static int frameTime;
    /**
     * Set when the class loads, so getTime() counts from then, not from startApp(). The int cast
     * wraps after about 24.8 days (2^31 ms).
     */
    private static long startMillis = System.currentTimeMillis();

    /* Milliseconds since the MIDlet started. */
    public static int getTime() {
        return (int) (System.currentTimeMillis() - startMillis);
    }

    protected void startApp() {
        SubscriptionScreen.start(this, this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SubscriptionScreen.reset();
    }

    /**
     * Begin the game, or go back to it.
     * @param mode Subscription mode.
     * @param resumed True when the game goes on after a pause.
     */
    public void begin(int mode, boolean resumed) {
        // Only the first call builds the screen and starts its frame loop. Later calls, as on
        // resume, just show the same screen again.
        if (GameScreen.instance == null) {
            MessagePanel.initialize();
            GameScreen screen = new GameScreen();
            try {
                MessagePanel.statusIcons = Image.createImage("/status.png");
                MessagePanel.statIcons = Image.createImage("/stat.png");
                MessagePanel.gaugeBackground = Image.createImage("/gauge.png");
                MessagePanel.tileImage = Image.createImage("/tile.png");
                MessagePanel.arrowImage = Image.createImage("/arrow.png");
                MessagePanel.speedIcon = Image.createImage("/speed.png");
                GameScreen.alertArrowImage = Image.createImage("/alert.png");
                Image border = Image.createImage("/border.png");
                // Keeps the top strip of the border image, cut to the screen's width.
                MessagePanel.borderImage = Image.createImage(border, 0, 0,
                        screen.getWidth(), border.getHeight(), Sprite.TRANS_NONE);
            } catch (IOException e) {
            }
            // Started after the images are loaded, so the first paint finds them set.
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(GameScreen.instance);
    }

    /* The game has no other way to authenticate a user. */
    public boolean authenticate(int mode) {
        return false;
    }

    public void quit() {
        // MIDP does not call destroyApp() after notifyDestroyed(), so the subscription state is
        // reset here.
        destroyApp(true);
        notifyDestroyed();
    }
}
