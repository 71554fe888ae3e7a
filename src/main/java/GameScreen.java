/*
 * Runs the game's frame loop on its own thread and gives the HUD code static drawing and text
 * helpers over one shared canvas. The constructor publishes the instance, sizes the screen, field
 * and view rectangles from the canvas and loads every text record, so it has to run before any
 * helper is used. paint() stores its Graphics in the static graphics field and then calls
 * MessagePanel, so the draw helpers work only inside a paint call. Text records are looked up by a
 * string key and can pull in up to four arguments queued with clearTextArgs() and addTextArg().
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas: runs the frame loop and draws for MessagePanel.
 * Anchors are GameScreen's own: 0 top-left, 1 top, 2 bottom, 4 left,
 * 8 right, 16 horizontal center, 32 vertical center.
 */
public final class GameScreen extends FullCn implements Runnable, CommandListener {
    public static GameScreen instance;
    public static Graphics graphics;
    public static Image alertArrowImage;

    /* Rectangles: 0 = X, 1 = Y, 2 = width, 3 = height. */
    public static int[] screenRect = new int[4];
    public static int[] canvasRect = new int[4];
    public static int[] fieldRect = new int[4];
    public static int[] viewRect = new int[4];
    public static int centerX;
    /* Characters that fit in the status row and in the text box. */
    public static int maxLineChars;
    public static int boxLineChars;
    public static int sceneType;
    /* Focus point in field coordinates. */
    public static int focusX;
    public static int focusY;

    public static StringBuffer tempBuffer = new StringBuffer(64);
    /* Text records by "group/record" and names by "name/id". */
    private static Hashtable texts = new Hashtable();
    private static StringBuffer[] textArgs = new StringBuffer[4];
    private static int textArgCount;

    public GameScreen() {
        instance = this;
        int w = getWidth();
        int h = getHeight();
        // Field and view span the full width. The field starts below the 20-pixel bar and ends
        // above the gauge, so at a height of 208 the field is 170 pixels high and the view 190.
        screenRect[2] = canvasRect[2] = fieldRect[2] = viewRect[2] = w;
        screenRect[3] = canvasRect[3] = h;
        /* 20 pixels of top bar, 18 of gauge. */
        fieldRect[1] = 20;
        fieldRect[3] = h - 20 - 18;
        viewRect[3] = h - 18;
        centerX = w / 2;
        // Both counts assume 7 pixels a character. At a width of 176 this gives (172 / 7) - 1 = 23
        // for the status row and 166 / 7 = 23 for the box.
        maxLineChars = (w - 4) / 7 - 1;
        boxLineChars = (w - 10) / 7;
        loadTexts();
        // This is the one command added here, and commandAction() does not check which command
        // fired.
        addCommand(new Command("Unsubscribe", Command.SCREEN, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        SubscriptionScreen.showSubscribePrompt();
    }

    /* Frame loop: about 20 frames a second while the game is shown. */
    public void run() {
        while (true) {
            // While another displayable is current, frameTime stops advancing. HudTest relies on
            // this so it can set the clock itself.
            if (isShown()) {
                App.frameTime = App.getTime();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public void paint(Graphics g) {
        // Stored for the static draw helpers below, so they can draw only while this paint call
        // runs.
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, screenRect[2], screenRect[3]);
        MessagePanel.render(3);
        MessagePanel.drawSubtitles();
    }

    /* Repaint the whole screen on the next frame. */
    public static void requestRepaint() {
        instance.repaint();
    }

    public static void setColor(int argb) {
        // Alpha is dropped, so 0xff336699 sets 0x336699.
        graphics.setColor(argb & 0xffffff);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor);
    }

    public static void drawImageRegion(Image img, int sx, int sy, int w, int h,
            int x, int y, int anchor) {
        // A vertically centred image is moved up by half the region height, so h = 16 at y = 100
        // draws from y = 92.
        graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x,
                (anchor & 32) != 0 ? y - h / 2 : y, toGraphicsAnchor(anchor));
    }

    public static void drawText(StringBuffer sb, int x, int y, int anchor) {
        drawStringRange(sb.toString(), x, y, anchor, 0, sb.length());
    }

    public static void drawTextRange(StringBuffer sb, int x, int y, int anchor,
            int offset, int length) {
        drawStringRange(sb.toString(), x, y, anchor, offset, length);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        drawStringRange(s, x, y, anchor, 0, s.length());
    }

    public static void drawStringRange(String s, int x, int y, int anchor,
            int offset, int length) {
        // The length is clamped to what is left after the offset. A 10-character string with
        // offset 4 and length 20 draws 6 characters, and an offset at or past the end leaves
        // nothing to draw.
        if (length > s.length() - offset) {
            length = s.length() - offset;
        }
        if (length > 0) {
            if ((anchor & 32) != 0) {
                // Shifts y up by half the font height, the text counterpart of the image case in
                // drawImageRegion().
                y -= graphics.getFont().getHeight() / 2;
            }
            graphics.drawSubstring(s, offset, length, x, y, toGraphicsAnchor(anchor));
        }
    }

    /* Vertical centering is done by the callers, MIDP rejects it for text. */
    private static int toGraphicsAnchor(int anchor) {
        // Bit 16 wins over 8 for horizontal placement. The mask 34 picks BOTTOM only for bit 2
        // without bit 32. So anchor 10 gives RIGHT | BOTTOM, while anchor 34 gives TOP, because
        // the caller has already shifted y to centre it.
        return ((anchor & 16) != 0 ? Graphics.HCENTER
                : (anchor & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT)
                | ((anchor & 34) == 2 ? Graphics.BOTTOM : Graphics.TOP);
    }

    /**
     * Draw a filled triangle.
     * @param direction 0 points right, 2 left, 3 down.
     */
    public static void drawArrowMark(int x, int y, int size, int rgb, int direction) {
        // Half the size is the reach from the centre: size 10 puts the tip 5 pixels out and the
        // base 5 pixels to either side. Any direction other than 0 and 2, such as 1, draws the
        // downward case.
        int s = size / 2;
        graphics.setColor(rgb);
        if (direction == 0) {
            graphics.fillTriangle(x + s, y, x - s, y - s, x - s, y + s);
        } else if (direction == 2) {
            graphics.fillTriangle(x - s, y, x + s, y - s, x + s, y + s);
        } else {
            graphics.fillTriangle(x, y + s, x - s, y - s, x + s, y - s);
        }
    }

    /* Read the text resource, a "key=text" line a record. */
    private void loadTexts() {
        try {
            InputStream in = getClass().getResourceAsStream("/text.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are collected first so the whole file is decoded as UTF-8 in one go.
            for (int c = in.read(); c != -1; c = in.read()) {
                out.write(c);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // The key must be non-empty and the '=' must fall on this line, or the line is
                // skipped. A later duplicate key replaces the earlier one in the table.
                int eq = all.indexOf('=', start);
                if (eq > start && eq < end) {
                    texts.put(all.substring(start, eq), all.substring(eq + 1, end));
                }
                // The last line may lack a newline; end is then the length and the loop stops.
                start = end + 1;
            }
        } catch (IOException e) {
        }
    }

    public static void clearTextArgs() {
        // Call this before queuing the arguments of each message. The count is the next index into
        // textArgs, which holds four.
        textArgCount = 0;
    }

    public static void addTextArg(StringBuffer arg) {
        textArgs[textArgCount++] = arg;
    }

    /**
     * Append a text record; %0 to %3 stand for the arguments given by
     * addTextArg().
     */
    public static void loadText(short group, short record, StringBuffer dst) {
        // Keys join the numbers with a slash, so group 3, record 12 is "3/12". A missing record
        // appends nothing.
        String s = text(group + "/" + record);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '%' && i + 1 < s.length()) {
                // The character after % is read as a digit index, so "%1" appends textArgs[1]. The
                // cast selects append(Object), which appends the buffer's current text. A % at the
                // very end is copied as it is.
                dst.append((Object) textArgs[s.charAt(++i) - '0']);
            } else {
                dst.append(c);
            }
        }
    }

    /* Append the name of an entity; an id with 0x400 set names a template. */
    public static void loadName(int id, StringBuffer dst) {
        // The key is the decimal id, so 1025 (0x401) is looked up as "name/1025".
        dst.append(text("name/" + id));
    }

    private static String text(String key) {
        String s = (String) texts.get(key);
        return s == null ? "" : s;
    }
}
