/*
 * Checks the HUD by painting the game screen into an off-screen image and measuring where pixels
 * of given colours fall. The game is started once for the class. Another screen is then made
 * current, so the frame loop stops writing App.frameTime and each test sets the clock itself.
 * clear() resets the MessagePanel and GameState values the tests change. Most tests then push
 * messages or popups, or focus an entity, and step frameTime to see what each painted frame shows
 * and when it goes away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HUD of the game started in MicroEmulator, painted by the game screen on an image. */
public class HudTest {
    /**
     * No pixel can have this value after masking, so span() takes it to mean any colour but black.
     */
    private static final int ANY = -1;
    private static final int BOX = 0xaaaaaa;
    private static final int POPUP = 0x6633cc;
    private static int w;
    private static int h;
    private static int cx;

    @BeforeClass
    public static void startGame() throws Exception {
        App app = Emulator.start(Emulator.serverUrl(), Emulator.GRACE);
        Emulator.await(GameScreen.class);
        // Another screen stops the frame loop: the test keeps the clock.
        Display.getDisplay(app).setCurrent(new Form("paused"));
        Emulator.await(Form.class);
        // Gives a frame already under way time to finish before the tests paint on their own.
        Thread.sleep(200);
        w = GameScreen.screenRect[2];
        h = GameScreen.screenRect[3];
        cx = GameScreen.centerX;
    }

    @Before
    public void clear() {
        MessagePanel.initialize();
        MessagePanel.headerText.setLength(0);
        MessagePanel.subtitleText.setLength(0);
        MessagePanel.alertActive = false;
        GameState.focusEntity = null;
        GameState.inAction = false;
        GameState.hudFlags = 0;
        GameState.playerStats.type = 0;
        // A fixed start time, so in the tests below 11150 means 1150 ms after a push made at the
        // start of the test.
        App.frameTime = 10000;
    }

    private static int[] frame() {
        Image image = Image.createImage(w, h);
        // Calls paint() directly, so the drawing helpers draw into this image rather than onto the
        // screen.
        GameScreen.instance.paint(image.getGraphics());
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** First and one past the last column with pixels of this colour (ANY: not black) in the rectangle. */
    private static int[] span(int[] px, int rgb, int x0, int y0, int x1, int y1) {
        int[] s = {-1, -1};
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = px[y * w + x] & 0xffffff;
                if (rgb == ANY ? c != 0 : c == rgb) {
                    // Keeps the leftmost match and one past the rightmost. Both stay -1 when
                    // nothing matches, which the tests take to mean nothing is drawn.
                    s[0] = s[0] < 0 || x < s[0] ? x : s[0];
                    s[1] = Math.max(s[1], x + 1);
                }
            }
        }
        return s;
    }

    private static int count(int[] px, int rgb, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += (px[y * w + x] & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** The status row's text, from x to its end. */
    private static int[] status() {
        // Rows 1 to 18 lie in the 20-pixel top bar above the field.
        return span(frame(), ANY, 0, 1, w, 19);
    }

    private static int width(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    private static void assertText(String s, int x, int[] span) {
        // Only the right edge is compared, within 2 pixels, so icons or spacing to the left of the
        // text do not matter.
        assertEquals(x + width(s), span[1], 2);
    }

    private static Entity entity(int kind, int id) {
        Entity e = new Entity();
        e.id = id;
        e.template = new Entity.Template();
        e.template.kind = kind;
        GameState.focusEntity = e;
        return e;
    }

    private static Entity.Stats stats(int value) {
        Entity.Stats stats = new Entity.Stats();
        stats.value = value;
        stats.maxValue = 100;
        return stats;
    }

    @Test
    public void messageShowsInStatusRowForItsTime() {
        // Pushed at 10000, the message is still drawn at 1150 ms and gone at 1250 ms. The frame at
        // 1400 ms removes it from the queue.
        MessagePanel.pushMessage((short) 90);
        assertText("Press 5 to talk", 4, status());
        App.frameTime = 11150;
        assertTrue(status()[0] >= 0);
        App.frameTime = 11250;
        assertEquals(-1, status()[0]);
        App.frameTime = 11400;
        frame();
        assertEquals(0, MessagePanel.messageCount);
    }

    @Test
    public void fiveMessagesWaitAndFlagOneClearsAndShowsLonger() {
        for (int i = 0; i < 6; i++) {
            // Six messages are pushed, the first with flag 2. The queue keeps five and the oldest
            // is dropped.
            MessagePanel.pushMessage(new StringBuffer("m" + i), i == 0 ? 2 : 0);
        }
        assertEquals(5, MessagePanel.messageCount);
        assertEquals(0, MessagePanel.messageFlags[0]); // the oldest, flag 2, dropped

        // Flag 1 clears the waiting messages, and the text stays between 2350 and 2450 ms.
        MessagePanel.pushMessage(new StringBuffer("news"), 1);
        assertEquals(1, MessagePanel.messageCount);
        App.frameTime = 12350;
        assertText("news", 4, status());
        App.frameTime = 12450;
        assertEquals(-1, status()[0]);
    }

    @Test
    public void longMessageScrollsAndLastsByLengthBoxedOneAtMostOneAndAHalfSeconds() {
        StringBuffer text = new StringBuffer("This message is longer than the status row"); // 4.2 s
        MessagePanel.pushMessage(text);
        int[] start = status();
        App.frameTime = 12000;
        // A later frame of text wider than the row is drawn in a different place, so the text
        // scrolls.
        assertFalse(Arrays.equals(start, status()));
        App.frameTime = 14150;
        // The text is gone between 4150 and 4250 ms, the 4.2 seconds its length gives, yet
        // isMessageTimedOut() is still false.
        assertTrue(status()[0] >= 0);
        App.frameTime = 14250;
        assertEquals(-1, status()[0]);
        assertFalse(MessagePanel.isMessageTimedOut());

        MessagePanel.initialize();
        // Flag 2 draws the text in a grey box below the bar. Pushed at 14250, it times out between
        // 1450 and 1550 ms later, the one and a half seconds of the test's name.
        MessagePanel.pushMessage(text, 2);
        int[] px = frame();
        assertTrue(span(px, BOX, 0, 26, w, 60)[0] >= 0);
        assertTrue(span(px, ANY, 1, 45, w - 1, 52)[0] >= 0); // wrapped: a second line
        App.frameTime = 15700;
        assertFalse(MessagePanel.isMessageTimedOut());
        App.frameTime = 15800;
        assertTrue(MessagePanel.isMessageTimedOut());
    }

    @Test
    public void messageBuiltInPlaceIsQueued() {
        MessagePanel.beginMessage().append("Built in place here."); // 20: drawn with a longer length
        MessagePanel.endMessage();
        // endMessage() queued the one message, and its text is drawn in full.
        assertEquals(1, MessagePanel.messageCount);
        assertText("Built in place here.", 4, status());
    }

    @Test
    public void popupsStackUpToThreeAndGoAfterThreeSeconds() {
        MessagePanel.pushPopup((short) 90);
        assertTrue(count(frame(), POPUP, 0, 0, w, h) > 0);
        for (int i = 0; i < 3; i++) {
            MessagePanel.pushPopup(new StringBuffer("p" + i));
        }
        // A fourth popup still leaves three, and pushing a record with no text clears them all.
        assertEquals(3, MessagePanel.popupCount);
        MessagePanel.pushPopup((short) 999); // an empty record
        assertEquals(0, MessagePanel.popupCount);

        MessagePanel.pushPopup((short) 90);
        // Popups are pushed at 10000 and 11000. At 13100 only the second is left, and at 14100
        // neither is, so each lasts between 2.1 and 3.1 seconds.
        App.frameTime = 11000;
        MessagePanel.pushPopup((short) 167);
        App.frameTime = 13100;
        frame();
        assertEquals(1, MessagePanel.popupCount);
        App.frameTime = 14100;
        frame();
        assertEquals(0, MessagePanel.popupCount);
    }

    @Test
    public void popupLayoutsSideBottomAndAlert() {
        MessagePanel.pushPopup((short) 90);
        // With player stats of type 0, the popup ends at column w - 6. With type 1 it starts at cx
        // - 47. While an alert is active, its dark red box starts at cx + 1 and no popup is drawn.
        assertEquals(w - 6 + 1, span(frame(), POPUP, 0, 0, w, h)[1]); // beside the right edge
        GameState.playerStats.type = 1;
        assertEquals(cx - 48 + 1, span(frame(), POPUP, 0, 0, w, h)[0]); // above the gauge
        MessagePanel.alertActive = true;
        int[] px = frame();
        assertEquals(cx + 1, span(px, 0x800000, 0, 0, w, h)[0]);
        assertEquals(-1, span(px, POPUP, 0, 0, w, h)[0]);
    }

    @Test
    public void focusedEntityNameWithStatusIconInActionRange() {
        Entity e = entity(3, 1);
        e.x = 100;
        int[] far = status();
        // At x = 100 the text starts before column 17. At x = 10, within GameData's range of 16,
        // an icon moves the name so it starts at 17.
        assertTrue(far[0] < 17);
        assertText("Guard", 4, far);
        e.x = 10;
        int[] near = status();
        assertTrue(near[0] >= 17);
        assertText("Guard", 17, near);
    }

    @Test
    public void textBoxForItsKindsAndHintBoxForCharacters() {
        // Kind 12 with flag 0x40000 draws a text box and leaves the status row empty.
        entity(12, 1).flags = 0x40000;
        int[] px = frame();
        assertTrue(count(px, BOX, 0, 26, w, 60) > 0);
        assertEquals(-1, span(px, ANY, 0, 1, w, 19)[0]);

        Entity e = entity(2, 1);
        e.state = new Entity.State();
        e.state.stats = stats(100);
        e.state.flags = 0x2000;
        // The hint box for state flag 0x2000 is 9 + 14 * 7 + 8 = 115 pixels wide, so when centred
        // it starts at cx - 57. In action it starts further right, so it is narrower.
        assertEquals(cx - (9 + 14 * 7 + 8) / 2, span(frame(), BOX, 0, 26, w, 60)[0]); // record 90
        GameState.inAction = true;
        assertTrue(span(frame(), BOX, 0, 26, w, 60)[0] > cx - 57);
    }

    @Test
    public void stateFlag100ShowsRecord38WithNameAndNoHealthBar() {
        Entity e = entity(2, 1);
        e.state = new Entity.State();
        e.state.stats = stats(50);
        e.state.flags = 0x100;
        int[] px = frame();
        // The line with the name stays in the status row, and rows 26 to 39 below it stay black,
        // so no health bar is drawn.
        assertText("Guard is down", 4, span(px, ANY, 0, 1, w, 19));
        assertEquals(-1, span(px, ANY, 0, 26, w, 40)[0]);
    }

    @Test
    public void healthBarColouredByHowFull() {
        // Each case is a value out of 100 and its bar colour: 20 red, 40 orange, 100 green.
        int[][] cases = {{20, 0xff0000}, {40, 0xff8800}, {100, 0x00ff00}};
        for (int[] c : cases) {
            Entity e = entity(3, 1);
            e.state = new Entity.State();
            e.state.stats = stats(c[0]);
            assertTrue(count(frame(), c[1], 0, 26, w, 40) > 0);
        }
    }

    @Test
    public void gaugeValueBarEasesOver250ms() {
        GameState.playerStats.value = 100;
        // Two frames 300 ms apart let the bar settle at full before the drop.
        frame();
        App.frameTime = 10300;
        frame();
        GameState.playerStats.value = 0;
        int[] heights = new int[3];
        int[] times = {20000, 20125, 20300};
        for (int i = 0; i < 3; i++) {
            App.frameTime = times[i];
            // Column cx + 38 has 20 rows of the bar's red: all 20 at the drop, 10 after 125 ms and
            // none after 300 ms. So the bar eases down within 250 ms.
            heights[i] = count(frame(), 0xcc0000, cx + 38, h - 23, cx + 39, h - 3); // a column free of the value
        }
        // Restored before asserting, so a failure does not leave the value at 0 for later tests.
        GameState.playerStats.value = 100;
        assertEquals("[20, 10, 0]", Arrays.toString(heights));
    }

    @Test
    public void gaugeStatCountAndModeLabel() {
        GameState.statCount = 12;
        int[] px = frame();
        // The count is centred on cx + 22, and the left field stays empty while hudFlags is 0.
        assertText("12", cx + 22 - width("12") / 2, span(px, ANY, cx + 10, h - 16, cx + 37, h));
        assertEquals(-1, span(px, ANY, cx - 37, h - 16, cx, h)[0]);
        GameState.hudFlags = 1;
        assertText("--", cx - 11 - width("--") / 2, span(frame(), ANY, cx - 37, h - 16, cx, h));
        // Index 5 holds the mode of stats type 0 (0 * 10 + 5). With mode 1 and a bonus of 3 the
        // label reads A3. It is reset afterwards because GameData is shared.
        GameData.modeTable[5] = 1;
        GameState.bonusValues[0] = 3;
        assertText("A3", cx - 11 - width("A3") / 2, span(frame(), ANY, cx - 37, h - 16, cx, h));
        GameData.modeTable[5] = 0;
    }

    @Test
    public void fieldBoundaryAndArrowsTowardFocusOutsideView() {
        // Row 19 is the last row above the field, which starts at y = 20.
        assertEquals(0x90752d, frame()[19 * w + 10] & 0xffffff);
        // The middle of the view, which ends above the 18-pixel gauge.
        int mid = (h - 18) / 2;
        // entity x, y; a pixel near the base of the arrow: right, left, down
        int[][] cases = {{w + 5, 0, w - 15, mid - 4}, {-5, 0, 15, mid - 4}, {10, h, cx - 4, h - 43}};
        for (int[] c : cases) {
            Entity e = entity(0, 1);
            e.x = c[0];
            e.y = c[1];
            // For each position outside the view, the red arrow covers the given pixel near its
            // base.
            assertEquals(0xff0000, frame()[c[3] * w + c[2]] & 0xffffff);
        }
        GameState.focusEntity.x = 10;
        GameState.focusEntity.y = 10;
        // A focus inside the view draws no arrow.
        assertEquals(-1, span(frame(), 0xff0000, 0, 0, w, h)[0]);
    }

    @Test
    public void headerAndSubtitleLines() {
        MessagePanel.headerText.append("Title");
        MessagePanel.subtitleText.append("One");
        int[] px = frame();
        int bottom = GameScreen.viewRect[3];
        assertText("Title", cx - width("Title") / 2, span(px, ANY, 0, 1, w, 18));
        // One subtitle line lies 13 to 25 pixels above the view's bottom. A second line fills the
        // 12 rows below it.
        assertTrue(span(px, ANY, cx - 30, bottom - 25, cx + 10, bottom - 13)[0] >= 0);
        assertEquals(-1, span(px, ANY, cx - 30, bottom - 13, cx + 10, bottom - 1)[0]);
        MessagePanel.subtitleText.append("\nTwo");
        assertTrue(span(frame(), ANY, cx - 30, bottom - 13, cx + 10, bottom - 1)[0] >= 0);
    }
}
