import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A 208x208 phone: MicroEmulator without a window, in this JVM, running the built jar.
 * MicroEmulator loads MidletApp from the jar with its own class loader, so the game's classes
 * are reached only by reflection (field, set, call). Records live in memory, one store per start().
 */
public class Phone {
    /**
     * Key codes as the canvas gets them. Digit keys are sent as their characters '0' to '9', which
     * are MIDP's KEY_NUM0 to KEY_NUM9.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set with -Dphone.jar.
     */
    private static final String JAR = System.getProperty("phone.jar", "target/collapse.jar");
    /**
     * The upper bound of every wait, in ms.
     */
    private static final long TIMEOUT = 20000;

    private Common emulator;
    /**
     * A new class for every start, so started() looks it up again.
     */
    private Class game;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final Object lock = new Object();
    /**
     * Frames painted since the start; read and written only under lock.
     */
    private int frames;
    private final BufferedImage screen = new BufferedImage(208, 208, BufferedImage.TYPE_INT_RGB);
    private String keyEvent;     // keyPressed or keyReleased, for the game's next frame to take
    private int keyCode;
    /**
     * Set by platformRequest; nothing is opened.
     */
    public String requestedUrl;

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        // Resources come from the jar through the MIDlet's own class.
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            requestedUrl = url;
            // false tells the MIDlet it need not end for the request to be served.
            return false;
        }
    };

    /** Switches the phone on with an empty record store and starts the game from the jar. */
    public void start() {
        // Fails at once with the reason, instead of at the first wait.
        if (!new File(JAR).isFile()) {
            throw new AssertionError("no jar at " + JAR + ": run the tests with mvn verify");
        }
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (lock) {
                    // A copy of each frame, for rows().
                    screen.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                    frames++;
                    // A pending key goes in while the game's thread waits for this paint, so it
                    // lands between two frames.
                    Thread thread = keyEvent == null ? null : (Thread) field("gameThread");
                    if (thread != null && thread.getState() == Thread.State.WAITING) {
                        sendKeyEvent();
                    }
                    // Wakes waitFrames, and any keyEvent waiting for its key to go in.
                    lock.notifyAll();
                }
            }
        });
        emulator = new Common(context);
        // Records in memory, a 208x208 screen, and the jar as the MIDlet.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "208", "208", JAR })),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Returns once GameScreen's thread runs and a first frame has been painted.
        waitForGame();
    }

    /** Switches the phone on and goes to the main menu (toMenu). */
    public void startToMenu(boolean sound) {
        start();
        toMenu(sound);
    }

    /**
     * Answers the sound question (yes with the left soft key, no with the right), ends the splash with
     * fire and waits for the main menu.
     */
    public void toMenu(boolean sound) {
        // The sound question.
        waitFor("confirmBoxShown", Boolean.TRUE);
        waitFrames(3);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        // The splash follows the answer, and fire ends it.
        waitFor("splashStarted", Boolean.TRUE);
        waitFrames(3);
        key(FIRE);
        // The menu is ready once its data has loaded.
        waitFor("dataLoaded", Boolean.TRUE);
        waitFrames(3);
    }

    /** Ends the game as the phone does (destroyApp) and starts it again; the records stay. */
    public void restart() {
        stop();
        // The same emulator and the same memory store, so the records stay.
        emulator.initMIDlet(true);
        waitForGame();
    }

    /**
     * Ends the game as the phone does: destroyApp, then the end of its Java VM, which here is the
     * end of the game's thread (a thread waiting for a paint that no longer comes is stopped).
     */
    public void stop() {
        if (!running()) {
            return;
        }
        // Taken before destroyApp, while the game is still the current MIDlet.
        MIDlet midlet = midlet();
        Thread thread = (Thread) field("gameThread");
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            if (thread != null) {
                // Half a second for the thread to end on its own, then an interrupt for a thread
                // that waits or sleeps, then a forced stop.
                thread.join(500);
                thread.interrupt();
                thread.join(1000);
                if (thread.isAlive()) {
                    thread.stop();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases a key (MIDP key code): the canvas's keyPressed and keyReleased, called on
     * MicroEmulator's event thread as the phone does, but during a paint that the game's thread waits
     * for, so that it comes between two of the game's frames. With no paint in half a second (the game
     * sleeps until a key comes), the key is sent from here.
     */
    public void key(int keyCode) {
        keyEvent("keyPressed", keyCode);
        // 100 ms after the press and after the release, like a key that is held.
        sleep(100);
        keyEvent("keyReleased", keyCode);
        sleep(100);
    }

    private void keyEvent(String event, int code) {
        synchronized (lock) {
            keyEvent = event;
            keyCode = code;
            // keyEvent becomes null once the paint listener has sent it.
            long end = System.currentTimeMillis() + 500;
            try {
                while (keyEvent != null && System.currentTimeMillis() < end) {
                    // At least 1 ms, because wait(0) would wait without end.
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // No paint came within the half second, so the key is sent from this thread.
            if (keyEvent != null) {
                sendKeyEvent();
            }
        }
    }

    /**
     * Both callers hold lock.
     */
    private void sendKeyEvent() {
        try {
            Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (canvas instanceof Canvas) { // not once the game has ended
                // a method handle: reflection would make an accessor class in the MIDlet's class loader
                MethodHandles.publicLookup().findVirtual(canvas.getClass(), keyEvent,
                        MethodType.methodType(void.class, int.class)).invoke(canvas, keyCode);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // Cleared even when nothing was sent, so neither the waiting keyEvent nor a later paint
        // sends it again.
        keyEvent = null;
    }

    public void keys(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }

    /** Waits until the display has shown n more frames. */
    public void waitFrames(int n) {
        synchronized (lock) {
            // n is counted from now.
            int until = frames + n;
            long end = System.currentTimeMillis() + TIMEOUT;
            while (frames < until) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // The message says how many of the n frames came.
                    throw new AssertionError("the screen showed " + (n - (until - frames)) + " of " + n + " frames");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Waits until the game's static field holds the value (compared with equals). */
    public void waitFor(String name, Object value) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Compared with equals, so the boxed type must match the field: a Byte for a byte field,
        // an Integer for an int one. Polled every 50 ms.
        while (!value.equals(field(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + field(name) + ", not " + value);
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colours of the pixels in rows top to bottom - 1 of the last frame shown. */
    public int[] rows(int top, int bottom) {
        synchronized (lock) {
            // (bottom - top) rows of 208 pixels, row after row.
            return screen.getRGB(0, top, 208, bottom - top, null, 0, 208);
        }
    }

    /** Record 1 of a record store as the game wrote it, or null when there is none. */
    public byte[] record(String storeName) {
        try {
            RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // A missing store, a missing record 1 or any other failure all give null.
            return null;
        }
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Whether the MIDlet running is the game. */
    public boolean running() {
        MIDlet midlet = midlet();
        // False when there is no current MIDlet or it is another one.
        return midlet != null && midlet.getClass().getName().equals("MidletApp");
    }

    /** The class GameScreen of the last game started (loaded from the jar by MicroEmulator). */
    public Class game() {
        return game;
    }

    /** Reads a static field of GameScreen, private ones too. */
    public Object field(String name) {
        try {
            Field f = game().getDeclaredField(name);
            f.setAccessible(true);
            // null, because the field is static.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void set(String name, Object value) {
        try {
            Field f = game().getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameScreen that takes no arguments. */
    public Object call(String name) {
        try {
            Method m = game().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void waitForGame() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!started()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MicroEmulator did not start MidletApp from " + JAR);
            }
            sleep(50);
        }
        // One frame, so the display has painted.
        waitFrames(1);
    }

    private boolean started() {
        if (!running()) {
            return false;
        }
        try {
            // Looked up through the game's loader without running static initialisers. It is
            // looked up on every start, so it is the class of the game now running.
            game = Class.forName("GameScreen", false, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The game has started once its thread field is set.
        return field("gameThread") != null;
    }
}
