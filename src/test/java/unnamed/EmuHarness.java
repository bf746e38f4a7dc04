/*
 * Runs MicroEmulator inside the test JVM with no window and drives a MIDlet from test code. init
 * builds one shared Common over the headless context once, with record stores kept in memory, and
 * starts the do-nothing Idle MIDlet so a current MIDlet exists; start launches further MIDlets
 * through Common's private startMidlet. press and type feed button events to the device's input
 * method, command calls a screen's listener directly, and screen reads the rendered LCD image.
 * Input steps end with a short pause so the app can react before the caller looks, and await polls
 * for state the app reaches asynchronously.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator in-process and headless: starts a MIDlet, presses keys, types, reads the screen. */
public final class EmuHarness {
    /**
     * The one emulator instance for the JVM; null until init runs, and a non-null value makes
     * every later init return at once.
     */
    private static Common common;

    /**
     * Headless context: a no-UI display component plus the J2SE input method, display and fonts.
     * Resources load through the class of whichever MIDlet is current at the time, and
     * platformRequest turns down every URL by returning false.
     */
    private static final EmulatorContext CTX = new EmulatorContext() {
        final DisplayComponent dc = new NoUiDisplayComponent();
        final InputMethod im = new J2SEInputMethod();
        final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        final FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return dc; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    private EmuHarness() {
    }

    /**
     * Synchronized, so concurrent first callers build only one Common. The arguments are appended
     * after "--rms memory" and count only on the first call; later calls ignore them.
     */
    public static synchronized void init(String... cliArgs) {
        if (common != null) {
            return;
        }
        common = new Common(CTX);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
        params.addAll(Arrays.asList(cliArgs));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // start calls init again, which returns at once because common is already set.
        start(Idle.class);
    }

    /**
     * Common's startMidlet is private, so it is reached by reflection; the MIDlet is taken from
     * the context it returns. Any reflection or startup failure is rethrown as
     * IllegalStateException. init runs first, so a MIDlet can be started without an explicit init
     * call.
     */
    public static <T extends MIDlet> T start(Class<T> c) {
        init();
        try {
            Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            m.setAccessible(true);
            return c.cast(((MIDletContext) m.invoke(common, c, MIDletBridge.getMIDletAccess())).getMIDlet());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear search of the device's buttons by name; an unknown name throws
     * IllegalArgumentException carrying that name.
     */
    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Device button names: SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0..9 ASTERISK POUND. */
    public static void press(String name) {
        // the soft keys of what is shown: its paint done, and the commands it dropped gone (callSerially)
        MIDletBridge.getMIDletAccess().getDisplayAccess().serviceRepaints();
        // Counted down by a runnable queued with callSerially; once it runs, serial calls queued
        // before it have run too. The wait gives up after two seconds and the press goes ahead
        // anyway.
        java.util.concurrent.CountDownLatch settled = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(settled::countDown);
        try {
            settled.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the press still happens.
            Thread.currentThread().interrupt();
        }
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(name);
        MIDletBridge.getMIDletAccess().getDisplayAccess().serviceRepaints(); // Talkspot sets its soft keys on paint
        // Press and release carry no character; the 150 ms pause lets the app handle the key
        // before the caller inspects anything.
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        pause(150);
    }

    /**
     * Each character rides on a press and release of button "1", passed as the event's character.
     * There is one pause after the whole string, not one per character.
     */
    public static void type(String s) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton carrier = button("1");
        for (char ch : s.toCharArray()) {
            im.buttonPressed(carrier, ch);
            im.buttonReleased(carrier, ch);
        }
        pause(150);
    }

    /** Opens the Menu (left soft key) and chooses the command labelled so. */
    public static void menu(String label) {
        press("SOFT1");
        // Expects SOFT1 to have opened a List, and the label to be among its items; the scan from
        // index 0 has no other stop.
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
        int at = 0;
        while (!menu.getString(at).equals(label)) {
            at++;
        }
        // Moves down from the current selection, so the selection must start at or above the
        // label; from below it, no DOWN is pressed and SELECT picks the current item.
        for (int i = menu.getSelectedIndex(); i < at; i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    /** Runs the current screen's command with this label, as choosing it from the soft-key menu does. */
    public static void command(String label) {
        // Reads the screen's command vector and listener by reflection and calls commandAction
        // with the first command whose label matches, skipping the soft-key menu entirely. No
        // match ends in an AssertionError naming the label and screen; reflection failures become
        // IllegalStateException.
        try {
            Displayable d = current();
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    pause(150);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static BufferedImage screen() {
        // The pause and repaint make the image show the latest paint rather than an earlier one.
        pause(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().serviceRepaints();
        J2SEMutableImage lcd = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return lcd == null ? null : (BufferedImage) lcd.getImage(); // null before the first paint
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls until the condition holds, or fails after the timeout. */
    public static void await(String what, long timeoutMs, java.util.function.BooleanSupplier condition) {
        // The condition is checked before the deadline, so one already true returns at once even
        // with a zero timeout; checks come every 50 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    /**
     * Empty lifecycle methods: it exists only so the emulator has a current MIDlet before a test
     * starts its own.
     */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
