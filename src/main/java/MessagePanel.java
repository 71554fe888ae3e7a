/*
 * Draws the game's heads-up overlay and keeps the small queues that feed it: up to five timed text
 * messages and up to three popups. Both queues live in preallocated StringBuffer slots, and text
 * is copied between slots rather than the buffers being swapped. Callers fill the queues with
 * pushMessage, beginMessage/endMessage or pushPopup, or write the public subtitle, header, queued
 * and deferred buffers directly. render then draws borders, boundary lines and arrows, and,
 * depending on its flag bits, the message line with the focused entity's health bar and the bottom
 * gauge with its popups. Expiry and animation compare App.frameTime with stored start times on
 * each draw, so no separate update step is needed. initialize must run first, because it allocates
 * the slot buffers and fills the layout tables that the drawing code reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * UI message panel showing gauge, status widget and message box.
 * When there are new messages, MessagePanel remembers them; a new message is
 * ignored while it is the same buffer as the last queued one.
 */
public final class MessagePanel {
    /* Display mode. */
    public static int displayMode = 1;
    /* Status icon image group. */
    public static Image statusIcons;
    /* Gauge icon image group. */
    public static Image statIcons;
    /* Gauge background image. */
    public static Image gaugeBackground;
    /* Background tile image */
    public static Image tileImage;
    public static Image bannerImage;
    /* Arrow image of the popup box. */
    public static Image arrowImage;
    /**
     * Drawn by drawGauge, centered in the popupLayout rectangle.
     */
    public static Image speedIcon;
    public static Image hintImage;
    /* Image drawn along the screen borders. */
    public static Image borderImage;

    /* Layout parameters: 0 = X offset, 1 = Y offset, 2 = width, 3 = height. */
    private static int[] valueLayout = new int[4];
    /**
     * Rectangle of the vertical value bar in drawGauge; its height sets the bar scale, and the
     * same size is mirrored to the left of centerX as a solid block.
     */
    private static int[] barLayout = new int[4];
    private static int[] labelLayout = new int[4];
    private static int[] iconLayout = new int[4];
    private static int[] modeLayout = new int[4];
    private static int[] infoLayout = new int[4];
    private static int[] popupLayout = new int[4];
    private static int[] sidePopupLayout = new int[4];
    
    /* Alert layout. */
    private static int[] alertLayout = new int[4];
    
    /* Message region. */
    private static StringBuffer[] messageBuffers = new StringBuffer[5];
    /* Message display flag.
     * Bit 0: clear other slots and show longer.
     * Bit 1: show in a text box with a shorter duration.
     */
    public static int[] messageFlags = new int[5];
    /* Current number of used message slot. */
    public static int messageCount;
    /* The time stamp when the first message is displayed. */
    public static int messageStartTime;
    /**
     * Milliseconds the slot-0 message stays visible after messageStartTime. updateMessageDuration
     * sets it, and pushMessage doubles it when a flag-1 push starts a new queue.
     */
    private static int messageDuration;
    
    /* Popup buffers. */
    private static StringBuffer[] popupBuffers = new StringBuffer[3];
    /**
     * frameTime at which each popup was pushed; shifted along with popupBuffers, and only slot 0
     * is checked for the 3000 ms expiry.
     */
    private static int[] popupTimes = new int[3];
    /**
     * Number of live popup slots, from 0 to 3; slot 0 is the oldest and is drawn at the bottom of
     * the box.
     */
    public static int popupCount;
    /**
     * Length in characters of the longest live popup, recomputed by updatePopupWidth; it sizes the
     * popup box and places the side layout.
     */
    private static int popupMaxLength;
    
    /* Subtitles part. */
    public static StringBuffer subtitleText = new StringBuffer(32);
    /**
     * Drawn centered at the top of the view by drawSubtitles whenever it is non-empty.
     */
    public static StringBuffer headerText = new StringBuffer(32);
    
    /* Buffers to avoid object new. */
    private static StringBuffer scratchBuffer = new StringBuffer(64);
    /**
     * Shown on the message line only when no timed message or queued text exists; this class reads
     * it but never fills it.
     */
    public static StringBuffer deferredBuffer = new StringBuffer(64);
    /**
     * Takes precedence over deferredBuffer when the message queue is empty; like that buffer, it
     * is filled by other code.
     */
    public static StringBuffer queuedBuffer = new StringBuffer(64);
    /**
     * Small reusable buffers for the gauge's numbers and mode label, cleared and refilled on every
     * drawGauge call.
     */
    private static StringBuffer valueBuffer = new StringBuffer(4);
    private static StringBuffer infoBuffer = new StringBuffer(4);
    private static StringBuffer labelBuffer = new StringBuffer(3);
    
    /* Arrow data. */
    public static int arrowUntilTime;
    /**
     * Arrows are drawn only while this is non-negative and frameTime is before arrowUntilTime.
     */
    public static int arrowState;
    /**
     * Selects the arrow's position in drawArrow: 1 near the right edge, 3 near the left edge, any
     * other nonzero value centered at the bottom of the field, and 0 nothing.
     */
    public static int arrowType;
    
    /* Entity which is tracking health bar. */
    public static Entity trackedEntity;
    
    /* Bar values and animation time stamps. */
    private static int barFromValue;
    /**
     * Health-bar animation: the bar moves from barFromValue to barToValue over 250 ms starting at
     * barChangeTime.
     */
    private static int barToValue;
    /**
     * Gauge animation state. displayedValue is the starting value, lastValue is the target, and
     * valueChangeTime is when the target last changed.
     */
    public static int displayedValue;
    public static int lastValue;
    private static int barChangeTime;
    public static int valueChangeTime;
    
    /* Time spent in the last render call. */
    public static int renderElapsed;
    /* Show more emphasized alert. */
    public static boolean alertActive;
    
    /**
     * Initialize MessagePanel.
     */
    public static final boolean initialize() {
        /* Initialize buffers. */
        for (int i = 0; i < messageBuffers.length; ++i) {
            // Each slot owns its buffer for the panel's lifetime, and later shifts copy text into
            // it. The method always returns true.
            messageBuffers[i] = new StringBuffer(64);
        }
        for (int i = 0; i < popupBuffers.length; ++i) {
            popupBuffers[i] = new StringBuffer(16);
        }
        messageCount = 0;
        popupCount = 0;
        
        {
            /* Set layout parameters. */
            barLayout[0] = 38;
            barLayout[1] = -23;
            barLayout[2] = 23;
            barLayout[3] = 20;

            valueLayout[0] = 39;
            valueLayout[1] = -21;
            valueLayout[2] = 20;
            valueLayout[3] = 16;
            
            labelLayout[0] = 11;
            labelLayout[1] = -13;
            labelLayout[2] = 22;
            labelLayout[3] = 13;
            
            iconLayout[0] = -3;
            iconLayout[1] = -14;
            iconLayout[2] = 22;
            iconLayout[3] = 13;
            
            modeLayout[0] = -22;
            modeLayout[1] = -13;
            modeLayout[2] = 22;
            modeLayout[3] = 13;
            
            infoLayout[0] = -36;
            infoLayout[1] = -14;
            infoLayout[2] = 22;
            infoLayout[3] = 13;
            
            // drawPopups uses this as its default layout; there the Y offset is relative to the
            // bottom of the view.
            popupLayout[0] = -57;
            popupLayout[1] = -22;
            popupLayout[2] = 19;
            popupLayout[3] = 19;
            
            /* X offset of the side popup is computed when drawing. */
            sidePopupLayout[1] = -71;
            // A zero width puts the box's left edge exactly at the computed X offset.
            sidePopupLayout[2] = 0;
            sidePopupLayout[3] = 0;
            
            // The alert box starts at centerX and sits 50 pixels above the view bottom, higher
            // than the normal popup position of -22.
            alertLayout[0] = 0;
            alertLayout[1] = -50;
            alertLayout[2] = 0;
            alertLayout[3] = 0;
        }
        
        return true;
    }
    
    /* Remove the message from slot 0. */
    private static final void removeOldestMessage() {
        /* Clean up message. */
        if ((messageFlags[0] & 2) != 0) {
            // The removed slot was shown as a box, so a repaint is requested to clear the area the
            // box covered.
            GameScreen.requestRepaint();
        }
        // Text is copied down one slot instead of the buffer references being rotated, so every
        // slot keeps its own buffer object, including the one beginMessage hands out.
        for (int i = 0; i < messageCount - 1; ++i) {
            messageBuffers[i].setLength(0);
            messageBuffers[i].append((Object) messageBuffers[i + 1]);
            messageFlags[i] = messageFlags[i + 1];
        }
        --messageCount;
        // The freed last slot is emptied and its flag reset, so a later beginMessage or
        // pushMessage starts clean.
        messageBuffers[messageCount].setLength(0);
        messageFlags[messageCount] = 0;
        if (messageCount > 0) {
            // The new head message gets a fresh start time and duration. Messages queued behind it
            // have not been timing while they waited.
            updateMessageDuration();
        }
    }
    
    /* Set the duration of first message. */
    private static final void updateMessageDuration() {
        // The duration is measured from this frame; drawMessage and isMessageTimedOut compare
        // frameTime against it.
        messageStartTime = App.frameTime;
        int len = messageBuffers[0].length();
        // Text that fits on one line gets a fixed time. Longer text gets 100 ms per character,
        // which also covers the scrolling in drawMessage. For example, 40 characters give 4000 ms,
        // or 1500 ms when bit 1 marks it as boxed.
        if (len <= GameScreen.maxLineChars) {
            /* Show short message for 1.2 seconds. */
            messageDuration = 1200;
        } else {
            messageDuration = len * 100;
            if ((messageFlags[0] & 2) != 0 && messageDuration > 1500) {
                /* Limit the boxed message duration. */
                messageDuration = 1500;
            }
        }
    }

    /**
     * Convenience function to push the constant record.
     */
    public static final void pushMessage(short recIndex) {
        // Loads the record from group 0 with no display flags.
        pushMessage((short)0, recIndex, 0);
    }
    
    /**
     * Convenience function to push the message record.
     */
    public static final void pushMessage(short groupIndex, short recIndex) {
        pushMessage(groupIndex, recIndex, 0);
    }
    
    /**
     * Convenience function to push the message record.
     */
    public static final void pushMessage(short recIndex, int flag) {
        pushMessage((short)0, recIndex, flag);
    }
    
    /**
     * Convenience function to push the message record.
     */
    public static final void pushMessage(short groupIndex, short recIndex, int flag) {
        // The record is loaded into the shared tempBuffer. The final overload copies it into a
        // slot, so tempBuffer can be reused right after this call.
        GameScreen.tempBuffer.setLength(0);
        GameScreen.loadText(groupIndex, recIndex, GameScreen.tempBuffer);
        pushMessage(GameScreen.tempBuffer, flag);
    }
    
    /**
     * Display a message buffer in the message panel.
     * @param src Source buffer.
     */
    public static final void pushMessage(StringBuffer src) {
        pushMessage(src, 0);
    }
    
    public static final void pushMessage(StringBuffer src, int flag) {
        if (src == null) {
            return;
        }
        
        // Resetting the count does not erase the old slots; they are overwritten as new messages
        // arrive. Because the count is then 0, the duplicate check below is skipped.
        if ((flag & 1) != 0) {
            /* Clear other slots. */
            messageCount = 0;
        }
        
        if (messageCount > 0 && src.equals(messageBuffers[messageCount - 1])) {
            /* Have duplicate message. */
            return;
        }
        
        // When all five slots are full, slot 0 is dropped and the rest shift down, so index 4
        // becomes free for the new message.
        if (messageCount == 5) {
            /* Remove the oldest message. */
            removeOldestMessage();
        }

        /* Format the source into the buffer slot. */
        messageBuffers[messageCount].setLength(0);
        // wrap formats into the slot; 9999 is the line width given here, so the panel's own line
        // length limits come from drawMessage scrolling.
        TextFormatter.wrap(src, 9999, messageBuffers[messageCount]);
        messageFlags[messageCount] = flag;
        ++messageCount;
        // Only a message that lands in an empty queue starts the timer. Later messages wait until
        // removeOldestMessage moves them to slot 0.
        if (messageCount == 1) {
            updateMessageDuration();
            // With flag bit 0 the queue was just cleared, so this message is always the head. A
            // short one therefore shows for 2400 ms instead of 1200.
            if ((flag & 1) != 0) {
                /* New message, longer display. */
                messageDuration *= 2;
            }
        }
    }
    
    /**
     * Begin to construct message. This function provide a way for
     * the caller to modify the buffer's content. When the work finish, call
     * endMessage(); to display it.
     * @return Construction buffer.
     */
    public static final StringBuffer beginMessage() {
        // Uses flag 0: the message joins the queue without clearing it and is not boxed.
        return beginMessage(0);
    }
    
    /**
     * @param flag Display flag.
     * @return Construction buffer.
     */
    public static final StringBuffer beginMessage(int flag) {
        // Unlike pushMessage, this clear does not double the duration, and no duplicate check is
        // made.
        if ((flag & 1) != 0) {
            /* Clear other slots. */
            messageCount = 0;
        }
        if (messageCount == 5) {
            /* Remove the oldest message. */
            removeOldestMessage();
        }
        
        // The returned slot is not yet counted. endMessage must be called before any other push,
        // because a push would write to the same slot index.
        messageBuffers[messageCount].setLength(0);
        messageFlags[messageCount] = flag;
        return messageBuffers[messageCount];
    }
    
    /**
     * Format the message built in the slot returned by beginMessage()
     * and queue it for display.
     */
    public static final void endMessage() {
        // The slot text is copied to scratchBuffer first, so wrap can read from one buffer while
        // writing into the cleared slot.
        scratchBuffer.setLength(0);
        scratchBuffer.append((Object) messageBuffers[messageCount]);
        /* Format the buffer. */
        messageBuffers[messageCount].setLength(0);
        TextFormatter.wrap(scratchBuffer, 9999, messageBuffers[messageCount]);
        // Counting the slot here makes it visible; the timer starts only if this is now the head
        // message.
        ++messageCount;
        if (messageCount == 1) {
            updateMessageDuration();
        }
    }
    
    /**
     * Draw the screen border images and the marks above and below the view.
     */
    private static final void drawTrackMarkers() {
        /* Draw top border. */
        drawImageClipped(borderImage, -GameScreen.viewRect[0], 0,
                GameScreen.screenRect[2], 20);
        // Side borders are drawn only when the canvas is wider than the game field. Each covers
        // the height between the 20-pixel top strip and the 18-pixel bottom area.
        if (GameScreen.canvasRect[2] != GameScreen.fieldRect[2]) {
            /* Has side borders. */
            drawImageClipped(borderImage, -GameScreen.viewRect[0], 20,
                    GameScreen.viewRect[0], GameScreen.screenRect[3] - 18 - 20);
            drawImageClipped(borderImage, GameScreen.viewRect[2], 20,
                    GameScreen.viewRect[0], GameScreen.screenRect[3] - 18 - 20);
        }

        // The marks appear only when the view is offset downward, meaning there is spare space
        // above and below it.
        if (GameScreen.viewRect[1] > 0) {
            /* Draw marks. */
            GameScreen.setColor(0xff191406);
            // pos is half of the vertical slack left after the view and the 14 reserved pixels. It
            // is both the height of each mark and the horizontal spread of its diagonals.
            int pos = (GameScreen.canvasRect[3] - 14 - GameScreen.viewRect[3]) / 2;
            int cur = -GameScreen.viewRect[0];
            int end = -GameScreen.viewRect[0] - pos;
            // i and cur advance together by 20, so one pair of crossed diagonals is drawn every 20
            // pixels until the canvas width is reached.
            for (int i = cur; i < GameScreen.canvasRect[2]; i += 20) {
                // Each diagonal is drawn twice, one pixel to each side, for a thicker line. The
                // first four calls draw the marks above the view and the last four draw the marks
                // below it.
                GameScreen.drawLine(cur - 1, -GameScreen.viewRect[1] + pos,
                        end - 1, -GameScreen.viewRect[1]);
                GameScreen.drawLine(end - 1, -GameScreen.viewRect[1] + pos,
                        cur - 1, -GameScreen.viewRect[1]);
                GameScreen.drawLine(cur + 1, -GameScreen.viewRect[1] + pos,
                        end + 1, -GameScreen.viewRect[1]);
                GameScreen.drawLine(end + 1, -GameScreen.viewRect[1] + pos,
                        cur + 1, -GameScreen.viewRect[1]);
                GameScreen.drawLine(cur - 1, GameScreen.viewRect[3] + pos - 1,
                        end - 1, GameScreen.viewRect[3] - 1);
                GameScreen.drawLine(end - 1, GameScreen.viewRect[3] + pos - 1,
                        cur - 1, GameScreen.viewRect[3] - 1);
                GameScreen.drawLine(cur + 1, GameScreen.viewRect[3] + pos - 1,
                        end + 1, GameScreen.viewRect[3] - 1);
                GameScreen.drawLine(end + 1, GameScreen.viewRect[3] + pos - 1,
                        cur + 1, GameScreen.viewRect[3] - 1);
                cur += 20;
                end += 20;
            }
        }
    }

    /**
     * Draw clipped image, taking the bottom part of the image.
     */
    public static final void drawImageClipped(Image img, int x, int y, int w, int h) {
        int sy = 0;
        // When the requested height is shorter than the image, the source starts lower, so the
        // bottom rows are shown. For example, a 30-pixel image with h 20 starts at source row 10.
        if (h < img.getHeight()) {
            sy = img.getHeight() - h;
        }
        GameScreen.drawImageRegion(img, 0, sy, w, h, x, y, 5);
    }

    public static final boolean isMessageTimedOut() {
        // Returns true only when the head message is boxed (bit 1) and past its duration. An
        // expired unboxed message still returns false.
        if (messageCount > 0 && App.frameTime - messageStartTime > messageDuration) {
            /* The first message timed out. */
            if ((messageFlags[0] & 2) != 0) {
                return true;
            }
        }
        return false;
    }
    
    /* Draw on-duty messages. */
    private static final void drawMessage() {
        StringBuffer sb = null;
        boolean hidden = false;
        int statusIndex = -1;
        boolean displayBox = false;
        int offset = 0;
        int statX = 4;
        Entity entity = GameState.focusEntity;
        // The health bar of the focused entity is drawn first, except in scene type 12.
        if (GameScreen.sceneType != 12) {
            /* Draw health bar of the focused entity. */
            drawProgressBar();
        }
        
        if (messageCount > 0) {
            // A message is removed 150 ms after its duration ends; during that short gap it is
            // hidden but still occupies slot 0.
            if (App.frameTime - messageStartTime > messageDuration + 150) {
                /* Remove timed-out message. */
                removeOldestMessage();
            }
        }

        // For this entity state, text record 0/90 is drawn as a box on every frame, in addition to
        // whatever the message line shows below.
        if (GameScreen.sceneType != 2 && entity != null &&
                entity.template.kind == 2 && !GameState.inAction &&
                (entity.state.flags & 0xE000) != 0) {
            scratchBuffer.setLength(0);
            GameScreen.loadText((short)0, (short)90, scratchBuffer);
            drawTextBox(scratchBuffer);
        }
        
        if (messageCount > 0) {
            /* Have text message. */
            
            /* Get first message record. */
            sb = messageBuffers[0];
            displayBox = (messageFlags[0] & 2) != 0;
            
            // Between the end of the duration and the removal at +150 ms, nothing is drawn for the
            // message.
            if (App.frameTime - messageStartTime > messageDuration) {
                /* Message timed out, draw nothing. */
                hidden = true;
            } else {
                /* Scroll the message if too long. */
                int n = sb.length() - GameScreen.maxLineChars;
                // n is how many characters the text overflows one line. After a 750 ms pause the
                // start offset advances one character per 100 ms, up to n. For example, with 30
                // characters, 20 per line and 1350 ms elapsed, offset is (1350-750)/100 = 6.
                if (n > 0) {
                    int elapsedTime = App.frameTime - messageStartTime;
                    if (elapsedTime > 750) {
                        offset = (elapsedTime - 750) / 100;
                        if (offset > n) {
                            offset = n;
                        }
                    }
                }
            }
        } else if (queuedBuffer.length() > 0) {
            // The fallback order is the timed queue, then queuedBuffer, then deferredBuffer, and
            // finally a description of the focused entity.
            sb = queuedBuffer;
        } else if (deferredBuffer.length() > 0) {
            /* Have deferred message, display it. */
            sb = deferredBuffer;
        } else {
            /* Display the name or status of the focused entity. */
            if (GameScreen.sceneType != 2 && entity != null
                    && entity.template.kind != 0
                    && (entity.template.kind != 12
                    || (entity.flags & 0x40000) != 0)) {
                // The entity's name is the default text; some of the kind-specific branches below
                // replace it or attach a status icon.
                sb = scratchBuffer;
                sb.setLength(0);
                GameScreen.loadName(entity.id, sb);
                TextFormatter.normalize(sb);
                
                // statusIndex selects an 11-pixel row of statusIcons. For kinds 3, 5 and 14 the
                // icon appears only when the focus point is within GameData.actionRanges[0] of the
                // entity.
                if (entity.template.kind == 3) {
                    if (entity.distanceTo(GameScreen.focusX, GameScreen.focusY)
                            <= GameData.actionRanges[0]) {
                        statusIndex = 1;
                    }
                } else if (entity.template.kind == 2) {
                    // For subtype 2 without flag 0x200000 the name is replaced by record 167. The
                    // same test hides the health bar in drawProgressBar.
                    if (entity.template.subtype == 2 && (entity.flags & 0x200000) == 0) {
                        sb.setLength(0);
                        GameScreen.loadText((short)0, (short)167, sb);
                        TextFormatter.normalize(sb);
                    } else {
                        sb.setLength(0);
                        if ((entity.state.flags & 0x100) != 0) {
                            /* Text record 38 with the entity name as argument. */
                            GameScreen.tempBuffer.setLength(0);
                            GameScreen.loadName(entity.id, GameScreen.tempBuffer);
                            GameScreen.clearTextArgs();
                            GameScreen.addTextArg(GameScreen.tempBuffer);
                            GameScreen.loadText((short)0, (short)38, sb);
                        } else {
                            // When flag 0x80000 is clear and the low 10 bits of the id equal the
                            // template's objectId, the template's name is used, with bit 10 set on
                            // nameId, instead of the entity's own name.
                            if ((entity.flags & 0x80000) == 0
                                && (entity.id & 0x3ff) == entity.template.objectId) {
                                GameScreen.loadName(entity.template.nameId
                                        | 0x400, sb);
                            } else {
                                GameScreen.loadName(entity.id, sb);
                            }
                            statusIndex = 0;
                        }
                        TextFormatter.normalize(sb);
                    }
                } else if (entity.template.kind == 5
                        || entity.template.kind == 14) {
                    if (entity.distanceTo(GameScreen.focusX, GameScreen.focusY)
                            <= GameData.actionRanges[0]) {
                        statusIndex = 2;
                    }
                    if (entity.template.kind == 5 && entity.template.variant == 1) {
                        displayBox = true;
                    }
                } else if (entity.template.kind == 12) {
                    displayBox = true;
                } else if (entity.template.kind == 7
                        && entity.template.subtype == 2) {
                    displayBox = true;
                } else if (entity.template.kind == 7) {
                    // The low 16 bits of the entity flags hold an item number starting at 1. In
                    // its itemInfo word, bits 8-11 give the type and the low byte the id; for
                    // example, 0x0123 gives type 1 and id 35.
                    int itemIndex = (entity.flags & 0xffff) - 1;
                    int itemType = (ItemTable.itemInfo[itemIndex]
                            & 0xf00) >> 8;
                    int itemId = (ItemTable.itemInfo[itemIndex]
                            & 0xff);
                    byte itemModel = entity.template.subtype;
                    if (itemModel == 1) {
                        if (itemType == 0) {
                            statusIndex = 2;
                            // For these ids, or when flag 0x40000 is set, the name stays; other
                            // type-0 items show record 167 instead.
                            if (itemId == 144 || itemId == 142
                                    || (entity.flags & 0x40000) != 0) {
                                /* Keep the name. */
                            } else {
                                sb.setLength(0);
                                GameScreen.loadText((short)0, (short)167, sb);
                                TextFormatter.normalize(sb);
                            }
                        } else {
                            sb.setLength(0);
                            GameScreen.loadText((short)0, (short)168, sb);
                            TextFormatter.normalize(sb);
                        }
                    } else if (itemModel == 3
                            || itemModel == 6
                            || itemModel == 5) {
                        statusIndex = 2;
                    } else {
                        if (itemId == 119 || itemId == 180) {
                            statusIndex = 2;
                        }
                    }
                } else if (entity.template.kind == 10) {
                    statusIndex = 0;
                }
            } else {
                hidden = true;
            }
        }
        
        if (!hidden) {
            // Boxed text is drawn only when there is some; otherwise the text goes on the top
            // line, preceded by the status icon if there is one.
            if (displayBox && sb.length() > 0) {
                /* Message box. */
                drawTextBox(sb);
            } else {
                // The icon is hidden while GameState.inAction is set. When it is shown, the text
                // moves 13 pixels right: 11 for the icon plus a 2-pixel gap.
                if (statusIndex != -1 && !GameState.inAction) {
                    GameScreen.drawImageRegion(statusIcons, 0, statusIndex * 11,
                        11, 11, 4 - GameScreen.viewRect[0], 4, 5);
                    statX += 13;
                }
                
                /* Draw text. */
                int l = sb.length();
                // When the text would not fit at 9 pixels per character, the character count is
                // recomputed from the space left at 7 pixels per character. For example, a
                // 176-pixel screen with statX 4 gives 172/7-1 = 23.
                if (statX + 9 * (l + 1) > GameScreen.screenRect[2]) {
                    l = (GameScreen.screenRect[2] - statX) / 7 - 1;
                }
                
                GameScreen.drawTextRange(sb,
                        statX - GameScreen.viewRect[0], 5, 0, offset, l);
            }
        }
    }
    
    /**
     * Draw text in a text box.
     * @param src Text content.
     */
    private static final void drawTextBox(StringBuffer src) {
        /* Draw a box at the center. */
        GameScreen.tempBuffer.setLength(0);
        // The text is rewrapped to the box line length. Line breaks in the result are '|'
        // characters, which the loop below splits on.
        TextFormatter.wrap(src, GameScreen.boxLineChars, GameScreen.tempBuffer);
        
        int len = GameScreen.tempBuffer.length();
        // The width comes from the total wrapped length and is clamped to the screen: 10
        // characters give 9+63+8 = 80 pixels.
        int w = 9 + (len - 1) * 7 + 8;
        if (w > GameScreen.screenRect[2]) {
            w = GameScreen.screenRect[2];
        }
        int y = 26;
        int centerx = -GameScreen.viewRect[0] + GameScreen.screenRect[2] / 2;
        int lastpos = 0;
        int nlpos;
        // The row count is estimated from length as 1 + len/boxLineChars. For example, 30
        // characters at 14 per line give 3 rows and a box 12*3+3 = 39 pixels tall.
        int row = 1 + (len / GameScreen.boxLineChars);
        String str = GameScreen.tempBuffer.toString();
        
        GameScreen.setColor(0xFF000000);
        GameScreen.fillRect(centerx - w / 2, y, w - 1, 12 * row + 3);
        GameScreen.setColor(0xFFAAAAAA);
        GameScreen.drawRect(centerx - w / 2, y, w - 1, 12 * row + 3);
        y += 3;
        // Each '|' ends a line that is centered at centerx, 12 pixels below the previous one. The
        // text after the last '|', or all of it if there is none, is drawn after the loop.
        do {
            nlpos = str.indexOf('|', lastpos);
            if (nlpos >= 0) {
                GameScreen.drawStringRange(str.substring(lastpos, nlpos),
                    centerx, y, Graphics.HCENTER | Graphics.TOP, 0, nlpos - lastpos);
                y += 12;
                lastpos = nlpos + 1;
            }
        } while (nlpos >= 0);
        GameScreen.drawStringRange(str.substring(lastpos),
                centerx, y, Graphics.HCENTER | Graphics.TOP, 0, str.length() - lastpos);
    }
    
    /* Draw subtitle text. */
    public static final void drawSubtitles() {
        if (headerText.length() > 0) {
            GameScreen.drawText(headerText, GameScreen.centerX, 1, 
                    Graphics.TOP);
        }
        if (subtitleText.length() > 0) {
            String str = subtitleText.toString();
            // Only the first '\n' splits the subtitle. The two lines go 12 pixels apart, with the
            // second ending just above the view bottom; a single line takes the upper position.
            int newlinePos = str.indexOf('\n');
            if (newlinePos == -1) {
                GameScreen.drawString(str, GameScreen.centerX, 
                        GameScreen.viewRect[3] - 24 - 1,
                        Graphics.TOP);
            } else {
                GameScreen.drawString(str.substring(0, newlinePos),
                        GameScreen.centerX,
                        GameScreen.viewRect[3] - 24 - 1,
                        Graphics.TOP);
                GameScreen.drawString(str.substring(newlinePos + 1),
                        GameScreen.centerX,
                        GameScreen.viewRect[3] - 12 - 1,
                        Graphics.TOP);
            }
        }
    }
    
    /* Draw direction arrows. */
    private static final void drawArrow() {
        if (GameScreen.sceneType != 12) {
            // Arrow state is refreshed from game state before drawing, except in scene type 12.
            GameState.updateArrows();
        }
        if (App.frameTime < arrowUntilTime && arrowState >= 0) {
            if (arrowType == 1) {
                GameScreen.drawArrowMark(
                        GameScreen.viewRect[0] + GameScreen.viewRect[2] - 10,
                        GameScreen.viewRect[1]
                        + (GameScreen.viewRect[3] >> 1), 12, 0xff0000, 0);
            } else if (arrowType == 3) {
                GameScreen.drawArrowMark(
                        GameScreen.viewRect[0] + 10,
                        GameScreen.viewRect[1]
                        + (GameScreen.viewRect[3] >> 1), 12, 0xff0000, 2);
            } else if (arrowType != 0) {
                /* Bottom arrow point. */
                GameScreen.drawArrowMark(
                        GameScreen.viewRect[0]
                        + (GameScreen.viewRect[2] >> 1),
                        GameScreen.viewRect[1] + GameScreen.fieldRect[3],
                        12, 0xff0000, 3);
            }
        } else if (arrowUntilTime != 0) {
            // Once the arrow time has passed, the deadline is reset to 0, so this branch runs only
            // once per arrow.
            arrowUntilTime = 0;
        }
    }
    
    /* Draw the gauge at the bottom of the screen. */
    private static final void drawGauge() {
        int x = GameScreen.centerX;
        int y = GameScreen.screenRect[3];
        
        int n = GameState.playerStats.value;
        int p = GameState.playerStats.maxValue;
        int h;
        
        // If the maximum drops below the displayed value, both animation ends are clamped so the
        // bar never exceeds full.
        if (displayedValue > p) {
            lastValue = p;
            displayedValue = p;
        }
        
        // A new target restarts the 250 ms animation from displayedValue. For example, from 80 to
        // 40 at 125 ms, n = 80 - 40*125/250 = 60.
        if (n != lastValue) {
            lastValue = n;
            valueChangeTime = App.frameTime;
        }
        if (App.frameTime - valueChangeTime > 250) {
            displayedValue = n;
        } else {
            n = displayedValue - ((displayedValue - lastValue)
                    * (App.frameTime - valueChangeTime)) / 250;
        }
        // The height is computed in 8.8 fixed point and rounded. For n 50, p 100 and bar height
        // 20: 3276800/25600 = 128 (0.5), times 5120 >> 8 = 2560 (10.0), plus 128 >> 8 = 10 pixels.
        h = ((((n << 16) / (p << 8)) * (barLayout[3] << 8) >> 8) + 128) >> 8; /* 8.8 */
        
        GameScreen.setColor(0xff333333);
        // The dark part fills the top of the bar and the red part the remaining h pixels at the
        // bottom, so the bar empties downward.
        GameScreen.fillRect(x + barLayout[0], y + barLayout[1],
                barLayout[2], barLayout[3] - h);
        GameScreen.setColor(0xffcc0000);
        GameScreen.fillRect(x + barLayout[0],
                y + barLayout[1] + barLayout[3] - h,
                barLayout[2], h);
        GameScreen.setColor(0xffb37a40);
        GameScreen.fillRect(x - barLayout[0] - barLayout[2],
                y + barLayout[1], barLayout[2], barLayout[3]);
        
        /* Gauge background, drawn plain and mirrored. */
        int paddingWidth = (gaugeBackground.getWidth() << 1) - 1;
        GameScreen.graphics.drawRegion(gaugeBackground,
                0, 0, gaugeBackground.getWidth(), gaugeBackground.getHeight(),
                Sprite.TRANS_NONE, 110, GameScreen.screenRect[3] + 1,
                Graphics.LEFT | Graphics.VCENTER);
        GameScreen.graphics.drawRegion(gaugeBackground,
                0, 0, gaugeBackground.getWidth(), gaugeBackground.getHeight(),
                Sprite.TRANS_MIRROR, 110, GameScreen.screenRect[3] + 1,
                Graphics.RIGHT | Graphics.VCENTER);

        // Tiles are drawn only when the screen is wider than the background pair. Left tiles step
        // 22 pixels leftward from the pair's left edge; right tiles step rightward, and the last
        // one is narrowed to fit. For example, a tile at 220 on a 240-pixel screen is 20 wide.
        if (GameScreen.screenRect[2] > paddingWidth) {
            int w;
            /* Left tile. */
            int x0 = GameScreen.viewRect[0]
                    + (x - paddingWidth / 2);
            while (x0 > 0) {
                GameScreen.drawImageRegion(tileImage,
                        0, 0, 22, 19, x0 - GameScreen.viewRect[0], GameScreen.screenRect[3],
                        10);
                x0 -= 22;
            }
            /* Right tile. */
            x0 = x + paddingWidth / 2;
            while (x0 < GameScreen.screenRect[2]) {
                w = 22;
                if (x0 + w > GameScreen.screenRect[2]) {
                    w -= (x0 + w - GameScreen.screenRect[2]);
                }
                GameScreen.drawImageRegion(tileImage, 22, 0, w, 19, x0, GameScreen.screenRect[3],
                        6);
                x0 += w;
            }
        }
        
        GameScreen.drawImage(speedIcon, x + popupLayout[0] + (popupLayout[2] >> 1),
                y + popupLayout[1] + (popupLayout[3] >> 1), 48);
        /* Current value. */
        valueBuffer.setLength(0);
        // n is the animated value, so the number counts toward the target together with the bar.
        valueBuffer.append(n);
        GameScreen.drawText(valueBuffer,
                x + valueLayout[0] + (valueLayout[2] >> 1),
                y + valueLayout[1] + (valueLayout[3] >> 1),
                48);
    
        infoBuffer.setLength(0);
        infoBuffer.append(GameState.statCount);
        GameScreen.drawText(infoBuffer,
                x + labelLayout[0] + (labelLayout[2] >> 1),
                y + labelLayout[1] + (labelLayout[3] >> 1),
                48);

        // statIcons is a column of 13-pixel-high, 10-pixel-wide frames; the index chooses the row.
        int iconId = 13 * GameState.statIconIndex;
        GameScreen.drawImageRegion(statIcons,
                0, iconId, 10, 13,
                x + iconLayout[0] + (iconLayout[2] >> 1),
                y + iconLayout[1] + (iconLayout[3] >> 1),
                48);
        
        if (GameState.hudFlags != 0) {
            /* Current mode. */
            int mode = GameData.modeTable[GameState.playerStats.type * 10 + 5];
            
            labelBuffer.setLength(0);
            if (mode != 0) {
                if (GameState.bonusValues[0] > 0) {
                    // Adding a String and an int concatenates them, so the label becomes the mode
                    // text followed by the bonus. Only the first 2 characters are drawn below.
                    labelBuffer.append(GameState.modeLabels[mode] + GameState.bonusValues[0]);
                } else {
                    labelBuffer.append(GameState.modeLabels[mode]);
                }
            } else {
                labelBuffer.append("--");
            }
            GameScreen.drawTextRange(labelBuffer, x + modeLayout[0] + (modeLayout[2] >> 1),
                    y + modeLayout[1] + (modeLayout[3] >> 1), 48, 0, 2);
            
            // The info icon is chosen by mode first; when the mode is not 1 to 5, it is chosen by
            // the player's stat type.
            if (mode == 1) {
                iconId = 4;
            } else if (mode == 2) {
                iconId = 5;
            } else if (mode == 3 || mode == 4 || mode == 5) {
                iconId = 6;
            } else if (GameState.playerStats.type == 1) {
                iconId = 3;
            } else if (GameState.playerStats.type == 2 || GameState.playerStats.type == 3) {
                iconId = 7;
            } else if (GameState.playerStats.type == 4) {
                iconId = 9;
            } else {
                iconId = 8;
            }
            GameScreen.drawImageRegion(statIcons,
                    0, 13 * iconId, 10, 13,
                    x + infoLayout[0] + (infoLayout[2] >> 1),
                    y + infoLayout[1] + (infoLayout[3] >> 1),
                    48);
        }
        
        // Popups are drawn last so they appear over the gauge.
        drawPopups();
    }
    
    /**
     * Render the panel.
     * @param flag Display flag. A bitwise combination of following values.
     * 1: display message box.
     * 2: display gauge.
     */
    public static final void render(int flag) {
        // Holds the start time until the end of the call, where it becomes the time spent
        // rendering.
        renderElapsed = App.getTime();

        /* Draw borders and marks. */
        drawTrackMarkers();
        
        /* Draw the boundary of game field. */
        GameScreen.setColor(0xff90752d);
        // The field boundary runs along y 19, directly under the 20-pixel top border strip.
        GameScreen.drawLine(-1, 19,
                GameScreen.fieldRect[2], 19);
        
        {
            /* Add side and bottom boundaries. */
            if (GameScreen.canvasRect[2] != GameScreen.fieldRect[2]) {
                // The side lines are drawn only when the canvas is wider than the field, matching
                // the side borders in drawTrackMarkers.
                GameScreen.setColor(0xff685621);
                GameScreen.drawLine(GameScreen.fieldRect[2], 20,
                        GameScreen.fieldRect[2], 20 + GameScreen.fieldRect[3]);
                GameScreen.drawLine(-GameScreen.viewRect[0] + GameScreen.screenRect[2] - 1, 0,
                        -GameScreen.viewRect[0] + GameScreen.screenRect[2] - 1, GameScreen.screenRect[3] - 18);
                GameScreen.setColor(0xff90752d);
                GameScreen.drawLine(-1, 20, -1, 20 + GameScreen.fieldRect[3]);
                GameScreen.drawLine(-GameScreen.viewRect[0], 0, GameScreen.screenRect[2], 0);
                GameScreen.drawLine(-GameScreen.viewRect[0], 0, -GameScreen.viewRect[0], GameScreen.screenRect[3] - 18);
            }
        }
        
        /* Show arrows. */
        drawArrow();
        
        // Bit 0 draws the message line and health bar, and bit 1 draws the gauge and popups; with
        // neither bit set, only borders and arrows are drawn.
        if ((flag & 1) != 0) {
            drawMessage();
        }
        
        if ((flag & 2) != 0) {
            drawGauge();
        }
        
        renderElapsed = App.getTime() - renderElapsed;
    }
    
    /* Display health bar of the focused entity. */
    private static final void drawProgressBar() {
        Entity entity = GameState.focusEntity;
        
        // The bar is shown only for an entity with state, without state flag 0x100, and either not
        // subtype 2 or with flag 0x200000. Otherwise the tracking is cleared.
        if (entity != null && entity.state != null
                && (entity.state.flags & 0x100) == 0
                && (entity.template.subtype != 2
                || (entity.flags & 0x200000) != 0)) {

            /* Draw health bar. */
            int max = entity.state.stats.maxValue;
            int value = entity.state.stats.value;
            int blockLen = 25;
            int blockCount;

            /* Begin to initialize bar if entity has been changed. */
            if (entity != trackedEntity) {
                if (trackedEntity != null) {
                    GameScreen.requestRepaint();
                }
                trackedEntity = entity;
                barFromValue = value;
                barToValue = value;
                barChangeTime = 0;
            } else if (value != barToValue) {
                /* Only update on value changes not every frame. */
                barFromValue = barToValue;
                barToValue = value;
                barChangeTime = App.frameTime;
            }
            // A maximum below the animation start would overfill the bar, so the start value is
            // clamped first.
            if (barFromValue > max) {
                barFromValue = max;
            }
            if (App.frameTime - barChangeTime > 250) {
                barFromValue = value;
            } else {
                /* Fade over time. */
                value = barFromValue - ((barFromValue - barToValue) * (App.frameTime - barChangeTime)) / 250;
            }
            // Bars show 25 blocks by default, 20 for subtype 11, and fewer when the maximum is
            // small. For max 100, subtype 12 gives 6 blocks; for max 40 at or below 200, 12800*51
            // >> 8 = 2550, rounded up gives 10.
            if (entity.template.subtype == 11) {
                blockLen = 20;
            } else if (entity.template.subtype == 12) {
                /* Show small blocks. */
                blockCount = (3072 * ((max << 16) / 51200)) >> 8; /* 8.8 */ 
                blockLen = ((blockCount + 256 - 1) >> 8);
            } else if (max <= 200) {
                /* Show small blocks. */
                blockCount = (12800 * ((max << 16) / 51200)) >> 8; /* 8.8 */ 
                blockLen = ((blockCount + 256 - 1) >> 8);
            }
            // Filled blocks are the value's share of blockLen, rounded up, and any positive value
            // gets at least one block. For value 30, max 100, 25 blocks: 6400*76 >> 8 = 1900, and
            // (1900+255) >> 8 = 8.
            blockCount = (((blockLen << 8) * (((value << 16) / (max << 8)))) >> 8); /* 8.8 */ 
            blockCount = ((blockCount + 256 - 1) >> 8);
            if (blockCount == 0 && value > 0) {
                ++blockCount;
            }
            
            /* Block size scales with the view width and is kept even. */
            int blockSize = 2 * (GameScreen.viewRect[2] << 8) / 128;
            blockSize = blockSize >> 8;
            if ((blockSize & 1) != 0) {
                ++blockSize;
            }
            int w = 2 + blockSize * blockLen;
            int x = GameScreen.centerX - (w >> 1);
            int y = 26;
            
            GameScreen.setColor(0xff000000);
            GameScreen.fillRect(x, y, w, blockSize * 2 + 1);
            GameScreen.setColor(0xffaaaaaa);
            GameScreen.drawRect(x, y, w, blockSize * 2 + 1);
            
            /* Bars. */
            if (blockCount <= (blockLen / 3)) {
                GameScreen.setColor(0xffff0000);
            } else if (blockLen - blockCount <= (blockLen / 3)) {
                GameScreen.setColor(0xff00ff00);
            } else {
                GameScreen.setColor(0xffff8800);
            }
            
            x += 2;
            y = 26 + 2;
            for (int i = 0; i < blockCount; ++i) {
                GameScreen.fillRect(x, y, blockSize - 1, blockSize * 2 - 2);
                x += blockSize;
            }
        } else {
            // The bar is hidden, so a repaint is requested once to erase it, and tracking resets
            // so the next entity starts fresh.
            if (trackedEntity != null) {
                GameScreen.requestRepaint();
            }
            trackedEntity = null;
        }
    }
    
    /* Clear timeout popup. */
    public static final void clearStalePopups() {
        // Only the oldest popup is checked, and at most one is removed per call, 3000 ms after it
        // was pushed.
        if (App.frameTime > popupTimes[0] + 3000) {
            GameScreen.requestRepaint();
            removeOldestPopup();
            updatePopupWidth();
        }
    }
    
    /* Draw popup text. */
    public static final void drawPopups() {
        if (GameScreen.sceneType == 7) {
            return;
        }

        /* Clear stale popups. */
        if (popupCount == 0) {
            return;
        } else {
            // Stale popups are removed before layout, and the count is checked again because the
            // last one may have just expired.
            clearStalePopups();
            if (popupCount == 0) {
                return;
            }
        }
        int layout[];
        
        // Stat type 0 uses the side layout, or popupLayout in scene 12 when hudFlags bit 0 is set;
        // other types use alertLayout while alertActive is set, and popupLayout otherwise.
        if (GameState.playerStats.type == 0) {
            if (GameScreen.sceneType == 4 && GameData.loadedData == null
                    && GameData.loadState != 1) {
                return;
            }
            if (GameScreen.sceneType == 12) {
                if ((GameState.hudFlags & 1) == 0) {
                    return;
                }
                layout = popupLayout;
            } else {
                // The side box is placed so its width, based on the longest popup, ends near the
                // middle of the view.
                sidePopupLayout[0] = GameScreen.viewRect[2] / 2 -
                        (9 + (7 * popupMaxLength));
                layout = sidePopupLayout;
            }
        } else {
            if (alertActive) {
                layout = alertLayout;
            } else {
                layout = popupLayout;
            }
        }

        // y is the baseline row of slot 0; newer popups stack 12 pixels higher each. x is the
        // box's left edge.
        int y = GameScreen.viewRect[3] + layout[1] - 12;
        int x = GameScreen.centerX + layout[0] + (layout[2] >> 1);
        int i;
        
        if (layout == alertLayout) {
            /* Alert is more emphasized. */
            GameScreen.setColor(0xff800000);
        } else {
            GameScreen.setColor(0xff6633cc);
        }
        
        // The box is 7*popupMaxLength+4 pixels wide and 12 pixels per popup plus 2 tall. For 3
        // popups its top is y-26 and its height 38.
        GameScreen.fillRect(x, y - 12 * (popupCount - 1) - 2,
                9 + (7 * (popupMaxLength - 1)) + 2,
                12 * popupCount + 2);
        GameScreen.setColor(0xffffffff);
        GameScreen.drawRect(x, y - 12 * (popupCount - 1) - 2,
                9 + (7 * (popupMaxLength - 1)) + 2,
                12 * popupCount + 2);

        /* Draw the box arrow. */
        if (layout == sidePopupLayout) {
            // The side box's arrow sits under its right end; the popup and alert arrows sit 8
            // pixels in from the left.
            GameScreen.drawImageRegion(arrowImage,
                    0, 0, 10, 6,
                    x + 7 * (popupMaxLength - 1) - 5, y + 12, 
                    5);
        } else if (layout == popupLayout) {
            GameScreen.drawImageRegion(arrowImage,
                    0, 0, 10, 6,
                    x + 8, y + 12,
                    5);
        } else if (layout == alertLayout) {
            GameScreen.drawImageRegion(GameScreen.alertArrowImage,
                    0, 6, 10, 6,
                    x + 8, y + 12,
                    5);
        } else {
            GameScreen.drawImageRegion(arrowImage,
                    0, 6, 10, 6,
                    x + 10, y - 12 * popupCount + 2,
                    5);
        }

        /* Draw popup texts. */
        for (i = 0; i < popupCount; ++i) {
            GameScreen.drawText(popupBuffers[i], x + 1, y,
                    0);
            y -= 12;
        }
    }
    
    /* Remove the oldest popup at slot 0. */
    private static final void removeOldestPopup() {
        // Contents are copied down like the message queue, so each slot keeps its own buffer. The
        // last slot's text is left in place, but it is no longer counted.
        for (int i = 0; i < popupCount - 1; ++i) {
            popupBuffers[i].setLength(0);
            popupBuffers[i].append((Object) popupBuffers[i + 1]);
            popupTimes[i] = popupTimes[i + 1];
        }
        --popupCount;
    }
    
    /* Clear available popup texts. */
    public static final void clearPopups() {
        // Only the count is reset; stale text stays in the slots until new pushes overwrite it.
        popupCount = 0;
        alertActive = false;
    }
    
    /**
     * Push a record into popup buffer.
     * An empty record only empties the popup area.
     */
    public static final void pushPopup(short recIndex) {
        pushPopup((short)0, recIndex);
    }
    
    public static final void pushPopup(short groupIndex, short recIndex) {
        /* Copy records into popup table. */
        GameScreen.tempBuffer.setLength(0);
        // The record is loaded into the shared tempBuffer and copied into a popup slot, so
        // tempBuffer is free again when this returns.
        GameScreen.loadText(groupIndex, recIndex, GameScreen.tempBuffer);
        pushPopup(GameScreen.tempBuffer);
    }
    
    public static final void pushPopup(StringBuffer src) {
        if (src == null) {
            return;
        }
        // An empty source clears every popup and turns the alert off instead of queuing a blank
        // line.
        if (src.length() == 0) {
            clearPopups();
            return;
        }
        // With all three slots in use, the oldest popup is dropped so the new one goes in slot 2.
        if (popupCount == 3) {
            removeOldestPopup();
        }
        
        popupBuffers[popupCount].setLength(0);
        TextFormatter.wrap(src, 9999, popupBuffers[popupCount]);
        // The push time starts this popup's 3000 ms lifetime, checked by clearStalePopups once it
        // reaches slot 0.
        popupTimes[popupCount] = App.frameTime;
        ++popupCount;
        updatePopupWidth();
    }
    
    /* Update the width of popup area. */
    private static final void updatePopupWidth() {
        int wl;
        // The maximum is rebuilt from scratch over the live slots, so removing the longest popup
        // shrinks the box; with no popups it stays 0.
        popupMaxLength = 0;
        for (int i = 0; i < popupCount; ++i) {
            wl = popupBuffers[i].length();
            if (wl > popupMaxLength) {
                popupMaxLength = wl;
            }
        }
    }
}
