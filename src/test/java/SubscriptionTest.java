/*
 * Runs the subscription check end to end. Each test starts the MIDlet again through Emulator with
 * a server URL and grace time. It then waits for the game or the subscription screen and checks
 * the message, the commands or the stored record. The tests treat answers from the local licence
 * server as refusals, expect localhost port 1 to fail to connect, and expect an sms URL to be
 * refused. Later tests write records themselves, reset the check and call
 * SubscriptionScreen.start() again. Some fire the game's commands or replace the emulator's
 * platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class SubscriptionTest {
    private static final String UNSUBSCRIBED = "You are no longer subscribed.";
    /* Over even when the check ends within the millisecond it began. */
    private static final String NO_GRACE = "-1";

    @Test
    public void refusedFirstStartBeginsGameWithinGrace() throws Exception {
        Emulator.start(Emulator.serverUrl(), Emulator.GRACE);
        Emulator.await(GameScreen.class);
        int time = App.frameTime;
        // The frame loop sleeps 50 ms a turn, so 200 ms leaves room for several frames.
        Thread.sleep(200);
        assertTrue(App.frameTime > time); // the frame loop runs
    }

    @Test
    public void refusedOutsideGraceSaysUnsubscribedAndExitQuits() throws Exception {
        App app = Emulator.start(Emulator.serverUrl(), NO_GRACE);
        Emulator.await(SubscriptionScreen.class);
        assertEquals(UNSUBSCRIBED, Emulator.subscription("message"));
        Emulator.press("Exit");
        // Exit ends the MIDlet, so it is no longer the current one.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void smsChannelRefuses() throws Exception {
        Emulator.start("sms://subscription", NO_GRACE);
        Emulator.await(SubscriptionScreen.class);
        assertEquals(UNSUBSCRIBED, Emulator.subscription("message"));
    }

    @Test
    public void unreachableServerUsesRetriesThenShowsError() throws Exception {
        App app = Emulator.start("http://localhost:1/subscription", NO_GRACE);
        // When the connection fails, the game still starts, and the record then holds state 3 and
        // 4 retries.
        Emulator.await(GameScreen.class);
        DataInputStream record = Emulator.stored();
        record.readLong();
        assertEquals(3, record.readInt());
        record.readLong();
        assertEquals(4, record.readInt());

        // With zero retries, no expiry and a grace start of now, the next check shows the
        // connection error.
        Emulator.store(-1, 3, System.currentTimeMillis(), 0);
        SubscriptionScreen.reset();
        SubscriptionScreen.start(app, app);
        Emulator.await(SubscriptionScreen.class);
        assertEquals("Unable to connect.  Please try again later.", Emulator.subscription("message"));
    }

    @Test
    public void resetAndStartCheckAgainWhenStoredExpiryPassedOrUnset() throws Exception {
        App app = Emulator.start(Emulator.serverUrl(), Emulator.GRACE);
        Emulator.await(GameScreen.class);
        long now = System.currentTimeMillis();
        // subscribed, expired; subscribed, no expiry and the grace time over
        long[][] states = {{now - 1, now}, {-1, now - 2 * Long.parseLong(Emulator.GRACE)}};
        for (long[] s : states) {
            // The game is made current first, so await() below sees the subscription screen come
            // up anew rather than the one from the previous pass.
            Display.getDisplay(app).setCurrent(GameScreen.instance);
            Emulator.await(GameScreen.class);
            // Both cases store state 3 with five retries, and the check still has to report
            // unsubscribed.
            Emulator.store(s[0], 3, s[1], 5);
            SubscriptionScreen.reset();
            SubscriptionScreen.start(app, app);
            Emulator.await(SubscriptionScreen.class);
            assertEquals(UNSUBSCRIBED, Emulator.subscription("message"));
        }
    }

    @Test
    public void resumeShowsGameOrPromptAgain() throws Exception {
        App app = Emulator.start(Emulator.serverUrl(), Emulator.GRACE);
        Emulator.await(GameScreen.class);
        Display.getDisplay(app).setCurrent(new Form("paused"));
        Emulator.await(Form.class);
        // Calling startApp() again acts as a resume and returns to the game screen.
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.await(GameScreen.class);

        Emulator.press("Unsubscribe");
        Emulator.await(SubscriptionScreen.class);
        Display.getDisplay(app).setCurrent(new Form("paused"));
        Emulator.await(Form.class);
        // Once the unsubscribe prompt has been shown, resuming shows the prompt again.
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.await(SubscriptionScreen.class);
    }

    @Test
    public void unsubscribePromptGoesBackOrCancels() throws Exception {
        App app = Emulator.start(Emulator.serverUrl(), Emulator.GRACE);
        Emulator.await(GameScreen.class);
        Emulator.press("Unsubscribe");
        Emulator.await(SubscriptionScreen.class);
        assertEquals("No Yes", Emulator.commands());
        assertEquals("Are you sure? Make sure browser window opens \"My Accounts\" or call customer care.",
                Emulator.subscription("message"));
        Emulator.press("No");
        Emulator.await(GameScreen.class);
        // Answering No leaves the stored state at 3.
        assertEquals(3, Emulator.subscription("state")); // subscribed, as before

        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // A proxy passes every call through except platformRequest, which throws SecurityException
        // so that Yes fails.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new SecurityException();
                    }
                    return method.invoke(emulator, args);
                }));
        try {
            Emulator.press("Unsubscribe");
            Emulator.await(SubscriptionScreen.class);
            Emulator.press("Yes");
        } finally {
            // Restored in finally, so the last Yes and the other tests use the real emulator.
            MIDletBridge.setMicroEmulator(emulator);
        }
        // The failed request shows the not-signed message, with Back as the only command.
        assertEquals("The application is not signed.\n http://subs.example/0/0au1", Emulator.subscription("message"));
        assertEquals("Back", Emulator.commands());
        Emulator.press("Back");
        Emulator.await(GameScreen.class);

        Emulator.press("Unsubscribe");
        Emulator.await(SubscriptionScreen.class);
        Emulator.press("Yes");
        // With the real platformRequest, Yes ends the MIDlet.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
