import java.io.InputStream;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet class from the classpath inside MicroEmulator 2.0.4 with no window
 * (works with java.awt.headless=true). One MIDlet at a time; the emulator is static, like MicroEmulator.
 */
public final class MidletHarness {
    private static Emu emu;
    private static NoUiDisplayComponent screen;
    private static MIDlet midlet;
    private static volatile boolean destroyed;
    private static volatile boolean exited; // the MIDlet has called notifyDestroyed
    private static final Map<String, String> props = new HashMap<String, String>();
    private static Set<Thread> threadsBefore = Collections.emptySet();
    private static volatile Throwable failure; // first uncaught exception in any thread (event-thread, game thread)

    private MidletHarness() {}

    /** Common (the MicroEmulator facade) with app properties from a map and a notifyDestroyed that never exits/launches. */
    static final class Emu extends Common {
        Emu(EmulatorContext c) { super(c); }

        public String getAppProperty(String key) {
            String v = props.get(key);
            return v != null ? v : super.getAppProperty(key);
        }

        public void notifyDestroyed(MIDletContext c) {
            // default: destroyApp + start the Launcher MIDlet; System.exit(0) only with --quit.
            // A late call from an earlier run's exit screen does not end the current run.
            exited = true;
            if (c == null || c.getMIDlet() == midlet) destroyed = true;
            try {
                if (c != null && c.getMIDletAccess() != null) c.getMIDletAccess().destroyApp(true);
            } catch (Exception e) { /* MIDletStateChangeException: ignore, it is going away anyway */ }
        }
    }

    /** Device: null = default skin (176x220 full screen); {w,h} = resizable device. First start in a JVM wins (static). */
    private static synchronized void init(int[] size) {
        if (emu != null) return;
        screen = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() { // same as org.microemu.app.Headless
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emu = new Emu(ctx);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (failure == null) failure = e;
            System.err.println("uncaught in " + t.getName() + ": " + e);
        });
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        if (size != null) args.addAll(Arrays.asList("--resizableDevice", "" + size[0], "" + size[1]));
        emu.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    public static MIDlet start(Class<? extends MIDlet> cls, Map<String, String> appProps) throws Exception {
        return start(cls, appProps, null, true);
    }

    /** Instantiates the MIDlet and calls startApp() on the calling thread; exceptions propagate. */
    public static synchronized MIDlet start(Class<? extends MIDlet> cls, Map<String, String> appProps,
                                            int[] size, boolean cleanStore) throws Exception {
        init(size);
        if (midlet != null) shutdown(5000);
        props.clear();
        if (appProps != null) props.putAll(appProps);
        if (cleanStore) emu.setRecordStoreManager(new MemoryRecordStoreManager());
        destroyed = false;
        exited = false;
        failure = null;
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context); // MIDlet() constructor registers its MIDletAccess here
        try {
            midlet = cls.newInstance();
            context.getMIDletAccess().startApp(); // sets MIDletBridge current MIDlet, then MIDlet.startApp()
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        return midlet;
    }

    public static MIDlet midlet() { return midlet; }
    public static boolean isDestroyed() { return destroyed; }
    public static Throwable failure() { return failure; }

    /** Display.setCurrent is asynchronous (queued on "event-thread"): poll with waitUntil. */
    public static Displayable current() {
        return midlet == null || destroyed ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Like a player's key: through J2SEInputMethod (repeat handling, soft keys → commands if not full screen). */
    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) inputMethod().buttonPressed(b, (char) 0);
        else displayAccess().keyPressed(keyCode);
    }

    /** Note: the device has repeat events, so the input method delivers keyReleased ~50 ms later (timer). */
    public static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) inputMethod().buttonReleased(b, (char) 0);
        else displayAccess().keyReleased(keyCode);
    }

    public static void tap(int keyCode) { press(keyCode); release(keyCode); }

    public static DisplayAccess displayAccess() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    private static J2SEInputMethod inputMethod() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
        }
        return null;
    }

    public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (failure != null) throw new AssertionError("while waiting for " + what, failure);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** destroyApp(true) if still running, then waits for the non-daemon threads started since start() to end; returns leftovers. */
    public static synchronized List<Thread> shutdown(long waitMs) throws InterruptedException {
        List<Thread> left = new ArrayList<Thread>();
        if (midlet == null) return left;
        long end = System.currentTimeMillis() + waitMs;
        if (!destroyed) {
            destroyed = true;
            try { MIDletBridge.getMIDletAccess(midlet).destroyApp(true); } catch (Exception e) { /* ignore */ }
            // An exit screen ends the MIDlet later by itself; that call must not reach the next run.
            while (!exited && System.currentTimeMillis() < end) Thread.sleep(5);
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(t) || t.isDaemon() || t == Thread.currentThread()) continue;
            t.join(Math.max(1, end - System.currentTimeMillis()));
            if (t.isAlive()) left.add(t);
        }
        MIDletBridge.setCurrentMIDlet(null);
        midlet = null;
        return left;
    }
}
