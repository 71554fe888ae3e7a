/*
 * Gates a MIDlet's startup behind a subscription check that runs over HTTP. start copies
 * descriptor properties over the built-in defaults and restores state from a record store. It then
 * launches the App, re-shows the last message screen, or starts a worker thread whose run queries
 * the subscription server. A reply of '1' or a successful App authentication stores a new expiry
 * time and launches the App; otherwise the grace period or the remaining retries decide between
 * launching and a full-screen text message. State lives in static fields shared by start, run and
 * commandAction, and is persisted as one record: long expiry, int state, long start time, int
 * retries.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Forced subscription check. After the midlet starts, call
 * SubscriptionScreen.start(this, app), passing the MIDlet and an App object.
 */

public final class SubscriptionScreen extends FullCn implements Runnable, CommandListener {

	// subscription states, also persisted in the record store
	private static final int STATE_NEW = 0;
	private static final int STATE_POLLING = 1;
	private static final int STATE_SUBSCRIBED = 3;
	private static final int STATE_AUTHENTICATED = 4;
	private static final int STATE_UNSUBSCRIBED = 6;
	private static final int STATE_CANCELLED = 7;

	/**
	 * Each failed server check in run lowers retriesLeft and still launches the App; once it is
	 * zero, the next failure shows the error text, so five failures are tolerated and the sixth is
	 * not.
	 */
	private static final int MAX_RETRIES = 5;

	// modes passed to the App
	private static final int MODE_SECURE = 0;
	private static final int MODE_UNSECURE = 1;

  /**
   * A null midlet tells start that this is the first call since loading or since reset, and it
   * sets fresh to match.
   */
  private static MIDlet midlet; // set by start function
	private static App app;

	/**
	 * The last screen passed through showMessage, which start shows again for the unsubscribed and
	 * cancelled states.
	 */
	private static Displayable screen;

	private static int state = STATE_NEW;

	/** starting time for grace period */
	private static long startTime = -1;
	/**
	 * Milliseconds added to the current time to get the expiry after a successful check; 24 h is
	 * 86,400,000 ms, and start overwrites it from the TimeToAdd entry.
	 */
	private static long timeToAdd = 24L * 60L * 60L * 1000L;
  /**
   * A value of -1 means no successful check has been recorded; it also keeps isInGraceTime open.
   */
  private static long expiryTime = -1L;
  private static int retriesLeft = MAX_RETRIES;

	private static SubscriptionScreen instance;
	private static Thread worker;

	private static final Command exitCommand = new Command("Exit", Command.SCREEN,
			1);
	// for confirmation window
	private static final Command yesCommand = new Command("Yes", Command.SCREEN,
			2);
	private static final Command noCommand = new Command("No", Command.SCREEN, 1);

	private static final Command backCommand = new Command("Back", Command.SCREEN,
			1);
	private static String message = "";
	/**
	 * The App mode saved by showConfirm, so the No and Back commands can resume the App in the
	 * same mode.
	 */
	private static int option = -1;

	// these are the name of keys in Java Descriptor
	private static final String[] propertyNames = {
			"CancelConfirm", "Error", "CancellationURL", "Enable", "UnsubMsg", "ServerUrl", "GRACETIME", "TimeToAdd"};

	/**
	 * Indexed in parallel with propertyNames; index 6 is the grace period (12 h = 43,200,000 ms)
	 * and index 7 is the expiry extension.
	 */
	private static String[] defaults = {
			"Are you sure? Make sure browser window opens \"My Accounts\" or call customer care.",
			"Unable to connect.  Please try again later.",
			"http://subs.example/0/0au1",
			"1",
			"You are no longer subscribed.",
			"http://subs.example/prodmgr2/subscription",
      (1000L * 60L * 60L * 12L) + "",
      (24L * 60L * 60L * 1000L) + ""};

	private static RecordStore recordStore;
	private static String storeName = "";
	private static boolean fresh = true;

	/**
	 *
	 * @param aMidlet MIDlet Your MIDlet implementation
	 * @param app App Your App implementation
	 */
	public static final void start(MIDlet aMidlet, App app) {
		if (midlet == null) {
			fresh = true;

			midlet = aMidlet;
			// read all the properties
			for (int i = 0; i < propertyNames.length; i++) {
        String value =
            midlet.getAppProperty("Subscription_" + propertyNames[i]);
				if (value != null)
					defaults[i] = value;
			}

      // parseLong throws on a non-numeric TimeToAdd value, which ends start before any state is
      // loaded.
      timeToAdd = Long.parseLong(defaults[7]);
			SubscriptionScreen.app = app;

			// Check persistent storage:
			loadState();
      // if MIDlet use RMS check expiry time
			if (usesRms() == true) {
        // For example, an expiry one second in the past, or no expiry at all, forces a fresh
        // server check through STATE_NEW.
        if (expiryTime <= System.currentTimeMillis() || -1L == expiryTime) {
          state = STATE_NEW;
				}
			} else {
        state = STATE_NEW;
			}
		} else {
			fresh = false;
		}

    // startTime stays -1 only when no record was loaded, so the grace period counts from the first
    // start and is saved at once.
    if (startTime == -1) {
			startTime = System.currentTimeMillis();
			// save the state right away
      saveState(expiryTime, state, startTime, retriesLeft);
		}

    // subscription is only enabled if the Subscription_Enable property is "1"
    if (isEnabled() == true) {
			// STATE_POLLING matches no case, so calling start again while the worker is running
			// does nothing.
			switch (state) {
        case STATE_NEW: {
          state = STATE_POLLING;
					instance = new SubscriptionScreen();

					instance.addCommand(exitCommand);
					instance.setCommandListener(instance);

					worker = new Thread(instance);
					worker.start();
					break;
        }
				case STATE_SUBSCRIBED:
        case STATE_AUTHENTICATED:
        {
          // The second argument is true when start is re-entered on an existing session.
          SubscriptionScreen.app.begin(state == STATE_SUBSCRIBED ? MODE_SECURE :
                             MODE_UNSECURE, !fresh);
					break;
        }
        case STATE_UNSUBSCRIBED:
        case STATE_CANCELLED: {
					Display.getDisplay(midlet).setCurrent(screen);
					break;
        }
      }
    } else { // when subscription is not enabled.
			// With subscription disabled, the App starts in secure mode, and this state is not
			// saved.
			boolean firstTime = (state == STATE_NEW ? true : false);
      state = STATE_SUBSCRIBED;
			SubscriptionScreen.app.begin(MODE_SECURE, !firstTime);
		}
	}

	/**
	 * Records this screen in screen so that start can show the same message again later.
	 */
	private void showMessage(String s) {
		message = s;
		screen = this;
		Display.getDisplay(midlet).setCurrent(this);
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics g) {
		// clear screen
		g.setColor(0, 0, 0);
    g.fillRect( 0, 0, getWidth(), getHeight() );
		// draw text
		g.setColor( 255, 255, 255 );
		String s = message;
		int line = 0;
    // Greedy word wrap: each pass strips leading spaces, measures how many characters fit the
    // width, draws them, and continues with the rest on the next line.
    while (s.length() > 0) {
      if (s.startsWith(" ")) {
            s = s.substring(1);
      continue;
    }

      int width = 0;
      int nextStop = 0;
      int charIndex = 0;
			boolean lastWordFlag = false;

      // Stops at the first character that would overflow the width; nextStop remembers the last
      // space seen so far.
      for (int i = 0;
           (i < s.length()) &&
           (width + g.getFont().charWidth(s.charAt(i)) <= getWidth());
           i++) {

				width += g.getFont().charWidth( s.charAt( i ) );
        if (s.charAt(i) == ' ') {
					nextStop = i;
				}
				charIndex++;
				// when the char index reached the last char
        if (i == s.length() - 1) {
					lastWordFlag = true;
				}
			}

      // If the text did not fit to its end, the break moves back to the last space. For example,
      // 10 characters fit and the space is at index 6, so 6 characters are drawn; with no space,
      // the word is cut mid-word.
      if (nextStop > 0 && lastWordFlag == false) {
        charIndex = nextStop;
			}

      g.drawSubstring(s, 0, charIndex, 0, (line * (g.getFont().getHeight() + 1)),
                      Graphics.LEFT | Graphics.TOP);
      if (charIndex >= s.length() - 1) {
        s = "";
      } else {
        // The rest starts at the break space, which the next pass strips.
        s = s.substring(charIndex, s.length());
      }
      line++;
		}
	}

	public static final boolean isEnabled() {
		String value = midlet.getAppProperty("Subscription_Enable");

		try {
      // Only the exact value "1" enables the check; a missing property gives null, and equals then
      // returns false.
      if (!("1".equals(value))) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public final void run() {
		InputStream is = null;
		HttpConnection hc = null;

		// show splash screen
		Form f = new Form("Validating License");
		Display.getDisplay(midlet).setCurrent(f);

		try {
			// A missing property is appended as the text "null" by string concatenation.
			String url = defaults[5]
					+ "?sellId="
					+ midlet.getAppProperty("Subscription_SellableEntityId")
					+ "&subNo=" + midlet.getAppProperty("CarrierDeviceId");

			XConnection smsConnection = new XConnection();
      // A URL starting with "sms" uses the XConnection instance instead of Connector.open.
      hc = (HttpConnection) (url.startsWith("sms") ? (Object) smsConnection : Connector.
                             open(url));

			is = hc.openInputStream();

			// Any response code other than 200 or 100 throws here and is handled as a failed
			// attempt in the catch block.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK
					&& hc.getResponseCode() != 100) { // 100 Continue: MIDP has no name for it
        throw new IOException("Invalid http response: " +
                              hc.getResponseCode());
			}

			// Only the first byte of the body is read; an empty body reads -1, which is not '1'.
			char ch = (char) is.read();
			if (ch == '1') {
				state = STATE_SUBSCRIBED;
        retriesLeft = MAX_RETRIES;
        saveState(System.currentTimeMillis() +
                  timeToAdd, state, startTime, retriesLeft);
				app.begin(MODE_SECURE, false);
			} else if (app.authenticate(MODE_UNSECURE) == true) {
        state = STATE_AUTHENTICATED;
        retriesLeft = MAX_RETRIES;
        saveState(System.currentTimeMillis() +
                  timeToAdd, state, startTime, retriesLeft);
				app.begin(MODE_UNSECURE, false);
			} else {
				long currentTime = System.currentTimeMillis();
        // The grace-period launch changes state only in memory, so nothing new is saved.
        if (isInGraceTime()) {
          System.out.println("in grace time ");
          state = STATE_SUBSCRIBED;
					app.begin(MODE_SECURE, false);
				} else {
          System.out.println("outside grace time show unsubscribe");
          state = STATE_UNSUBSCRIBED;
					showMessage(defaults[4]);
				}
			}
		} catch (Exception e) {
			// Any failure in the check lands here; it saves the decremented retry count with the
			// old expiry, so the next start checks again.
			if (retriesLeft > 0) {
        state = STATE_SUBSCRIBED;
        saveState(expiryTime, state, startTime, --retriesLeft);
				app.begin(MODE_SECURE, false);
			} else {
				showMessage(defaults[1]);
			}
		} finally {
			// is is still null if the connection failed to open; the exception this causes on
			// close is swallowed.
			worker = null;
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				if (null != hc) {
					hc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Call the reset method when fresh start of app is needed. */
	public static final void reset() {
    // startTime, expiryTime and retriesLeft keep their values; the next start reloads them only if
    // a record exists.
    state = STATE_NEW;
		instance = null;
		worker = null;
		app = null;
		midlet = null;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
      app.quit();
		} else if (c == noCommand || c == backCommand) {
			instance.removeCommand(backCommand);
			instance.removeCommand(noCommand);
			instance.removeCommand(yesCommand);
      // Any option other than MODE_SECURE resumes as authenticated, and true marks the App as
      // resumed.
      state = option == MODE_SECURE ? STATE_SUBSCRIBED :
              STATE_AUTHENTICATED;
			app.begin(option, true);
		} else if (c == yesCommand) {
			instance.removeCommand(yesCommand);
			instance.removeCommand(noCommand);

			try {
				// If the platform request succeeds the App quits; if it fails, an error message
				// with the URL and a Back command is shown instead.
				midlet.platformRequest(defaults[2]);
        app.quit();
			} catch (ConnectionNotFoundException cnfe) {
				showError("We are unable to open browser.\n Please visit the following link to cancel subscription.");
			} catch (SecurityException se) {
				showError("The application is not signed.");
			} catch (Exception e) {
				showError("Some unknown error occured while launching browser.");
			}

      // Set after either outcome and kept only in memory.
      state = STATE_CANCELLED;
		}
	}

	private void showError(String msg) {
		// Back goes through the same commandAction branch as No, which resumes the App.
		instance.addCommand(backCommand);
    showMessage(msg + "\n " + defaults[2]);
	}

	/**
	 * returns TRUE if Midlet uses RMS or if property is not found in descriptor
	 * returns FALSE if property is found in descriptor and says "no"
	 */
	private static boolean usesRms() {

		try {
			String prop = midlet.getAppProperty("Subscription_USE_RMS");
			if (prop == null) { // property not found
				return true;
			}
			// The check ignores case and surrounding spaces, so " NO " disables use of the record
			// store.
			if ("no".equals(prop.trim().toLowerCase())) { // says NO
				return false;
			}
			return true; // a prop exists and says not no
		} catch (Exception e) {
			return true;
		}

	}

	/**
	 * load the state, expiry time, grace period start time and retries left
	 */
	private static void loadState() {
		storeName = getStoreName();
		// "subs_" alone means MIDlet-Name was missing or blank, and nothing is loaded.
		if ("subs_".equals(storeName)) { // this is a invalid store name
			return;
		}
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (0 == recordStore.getNumRecords()) {
				recordStore.closeRecordStore();
				return;
			}

			try {
				// The fields are read in the same order saveState writes them; a short record
				// leaves the later fields as they were.
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				expiryTime = dis.readLong();
				state = dis.readInt();
				startTime = dis.readLong();
        retriesLeft = dis.readInt();
			} catch (Exception e) {
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreFullException rsfe) {
			return;
		} catch (RecordStoreNotFoundException rsnfe) {
			return;
		} catch (IllegalArgumentException iae) {
			return;
		} catch (RecordStoreException rse) {
			return;
		}
	}

	/**
	 * save the expiry time, current state, grace period start time and retries left
	 */
	private static void saveState(long expTime, int thisState, long startTime,
                                int retries) {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data = null;
			dos.writeLong(expTime);
			dos.writeInt(thisState);
			dos.writeLong(startTime);
      dos.writeInt(retries);
			data = baos.toByteArray();
			// The first save adds the record and later saves overwrite record 1, so the store
			// holds a single record.
			if (0 == recordStore.getNumRecords()) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (IOException ioe) {
			return;
		} catch (RecordStoreFullException rsfe) {
			return;
		} catch (RecordStoreNotFoundException rsnfe) {
			return;
		} catch (IllegalArgumentException iae) {
			return;
		} catch (RecordStoreException rse) {
			return;
		}

	}

	private static String getStoreName() {
		String name = "subs_";
		try {

			// "subs_" plus at most 25 characters stays within the 32-character limit on record
			// store names. For example, "My Game" becomes "subs_my game".
			if (midlet.getAppProperty("MIDlet-Name").trim().length() > 25) {
				name += midlet.getAppProperty("MIDlet-Name").trim().toLowerCase().
						substring(0, 25);
      } else {
				name += midlet.getAppProperty("MIDlet-Name").trim().toLowerCase();
			}

		} catch (Exception e) {
			return name;
		}
		return name;
	}

	public static final void showSubscribePrompt() {
		if (null == instance) {
			instance = new SubscriptionScreen();
		}
		instance.showConfirm();
	}

	private void showConfirm() {
		instance.removeCommand(exitCommand);
		instance.addCommand(yesCommand);
		instance.addCommand(noCommand);
		showMessage(defaults[0]);
		instance.setCommandListener(instance);
		// option is taken before state is overwritten, so any state other than subscribed maps to
		// unsecure mode.
		option = state == STATE_SUBSCRIBED ? MODE_SECURE : MODE_UNSECURE;
		state = STATE_CANCELLED;
	}

  /**
   * True while the grace period since the first start has not passed and no
   * expiry time has been recorded.
   */
	private static boolean isInGraceTime() {
    // For example, with the 12 h default, a first start 10 h ago and no expiry recorded, the App
    // is still in grace time.
    if (System.currentTimeMillis() - startTime <= Long.parseLong(defaults[6]) &&
        expiryTime == -1L) {
      return true;
		} else {
      return false;
		}
	}

}
