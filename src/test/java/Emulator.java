/*
 * Boots the game MIDlet in a headless MicroEmulator inside the test JVM and gives tests ways to
 * watch and drive it. start() writes a temporary JAD copied from the shipped Game.jad, with the
 * server URL and grace time replaced. It then launches the MIDlet and keeps it in app, which
 * current() and await() read. commands() and press() work on whatever displayable is current.
 * store() and stored() write and read the subscription record directly, and subscription() reads
 * private SubscriptionScreen statics by reflection.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the game in MicroEmulator, headless, in the test JVM. */
final class Emulator {
    static final String GRACE = "43200000";
    static App app;
    private static String serverUrl;

    /** The licence stand-in, on a free port of this machine. */
    static String serverUrl() throws Exception {
        if (serverUrl == null) {
            // Port 0 asks for any free port, which is read back from the bound address. The URL is
            // cached, so one server serves every test in the JVM.
            serverUrl = "http://localhost:" + LicenceServer.start(0).getAddress().getPort() + "/subscription";
        }
        return serverUrl;
    }

    /** Starts App with the shipped JAD, its ServerUrl and GRACETIME set. */
    static App start(String url, String graceTime) throws Exception {
        if (app != null) {
            // Statics of the previous run carry over in this JVM, so the check is reset before a
            // new MIDlet starts.
            SubscriptionScreen.reset();
        }
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("Game.jad"))) {
            // Any shipped ServerUrl line is dropped so that the line appended below is the only
            // one.
            if (!line.startsWith("Subscription_ServerUrl")) {
                jad.append(line).append('\n');
            }
        }
        jad.append("Subscription_ServerUrl: ").append(url).append("\nSubscription_GRACETIME: ").append(graceTime).append('\n');
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
        // The system class loader makes the MIDlet's classes the tests' own. This is what lets the
        // tests share statics such as GameScreen.instance and App.frameTime.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "App"});
        app = (App) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /* Not Display.getDisplay(app): made first in two threads at once, one Display would be lost. */
    static Displayable current() {
        // Returns null until the MIDlet has a display.
        DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until a displayable of the type is current. */
    static Displayable await(Class<?> type) throws InterruptedException {
        // Polls every 50 ms for up to 200 tries, about 10 seconds, then fails and names what is
        // shown instead.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError(type.getName() + " is not shown but " + current());
        }
        return current();
    }

    /** Labels of the current displayable's commands. */
    static String commands() {
        StringBuilder labels = new StringBuilder();
        Vector<?> commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        for (Object c : commands) {
            labels.append(((CommandUI) c).getCommand().getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    /** Fires the current displayable's command with this label. */
    static void press(String label) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object c : display.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) c).getCommand().getLabel().equals(label)) {
                display.commandAction(((CommandUI) c).getCommand(), display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands());
    }

    /** SubscriptionScreen's record: expiry time, state, grace start, retries left. */
    static void store(long expiry, int state, long startTime, int retries) throws Exception {
        // The layout is long, int, long, int, 24 bytes in all, in the order the doc comment above
        // gives.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(expiry);
        out.writeInt(state);
        out.writeLong(startTime);
        out.writeInt(retries);
        RecordStore store = RecordStore.openRecordStore("subs_game", true);
        // A new store gets record 1 from addRecord; otherwise record 1 is overwritten. Either way,
        // later reads of record 1 see these values.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    static DataInputStream stored() throws Exception {
        // Opened without create, so this throws if the game has not written the record yet.
        RecordStore store = RecordStore.openRecordStore("subs_game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** A private static of SubscriptionScreen. */
    static Object subscription(String field) throws Exception {
        java.lang.reflect.Field f = SubscriptionScreen.class.getDeclaredField(field);
        // The field is static, so get() takes null. Primitive fields come back boxed, as Integer
        // for an int.
        f.setAccessible(true);
        return f.get(null);
    }
}
