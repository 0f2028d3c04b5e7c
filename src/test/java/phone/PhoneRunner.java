/*
 * The JUnit runner keeps one emulator for the whole JVM. It builds it on first use and gives each
 * test method its own class loader, MIDlet instance and emptied record stores. Work goes through
 * the emulator, its per-test MIDlet context and the shared store before the single method is
 * handed to a standard JUnit runner.
 */
package phone;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs a test class on the phone: MicroEmulator started headless with memory RMS, as
 * org.microemu.app.Headless starts it, and the test class and the game loaded by a MIDlet class
 * loader of the emulator's, as it loads a MIDlet (resource calls included). Each test gets a
 * loader of its own, so the game's statics start fresh as on a phone that starts the MIDlet, and
 * an empty record store.
 */
public class PhoneRunner extends ParentRunner<FrameworkMethod> {
    /** Set when the MIDlet calls notifyDestroyed. */
    public static boolean destroyed;
    /**
     * Created on the first load and never replaced. Record stores live in its memory and survive
     * between tests until runChild deletes them.
     */
    private static Common emulator;

    public PhoneRunner(Class<?> test) throws Exception {
        super(test);
    }

    protected List<FrameworkMethod> getChildren() {
        return getTestClass().getAnnotatedMethods(Test.class);
    }

    protected Description describeChild(FrameworkMethod method) {
        return Description.createTestDescription(getTestClass().getJavaClass(), method.getName());
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        try {
            // The fresh loader gives the test class its own copy of every default-package class,
            // game included.
            Class<?> test = load(getTestClass().getJavaClass());
            ClassLoader loader = test.getClassLoader();
            // Resource calls made by the emulator resolve through this test's loader.
            MIDletResourceLoader.classLoader = loader;
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            // The MIDlet is created through the same loader as the test, so the two share statics,
            // and it is registered before any test code runs.
            MIDletBridge.setCurrentMIDlet((MIDlet) loader.loadClass("GloftAVAT").newInstance());
            destroyed = false;
            // The null check covers a store list that comes back null.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(test);
            // The filter leaves one method, so this loader and MIDlet serve one test only.
            runner.filter(Filter.matchMethodDescription(Description.createTestDescription(test, method.getName())));
            runner.run(notifier);
        } catch (Exception e) {
            // Checked failures from loading and setup leave runChild wrapped in
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The lock keeps runners on several threads from building the emulator twice.
     */
    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (emulator == null) {
            Logger.setLocationEnabled(false);
            emulator = new Common(new Context()) {
                {
                    // The path is relative, so tests must run from the project root after the main
                    // classes are built; the manifest fills the descriptor that the MIDlet reads
                    // its attributes from.
                    InputStream manifest = new java.io.FileInputStream("target/classes/META-INF/MANIFEST.MF");
                    jad.read(manifest);
                    manifest.close();
                }

                public void notifyDestroyed(MIDletContext context) {
                    destroyed = true;
                }

                // Left empty, so the context outlives the MIDlet.
                public void destroyMIDletContext(MIDletContext context) {
                }
            };
            // The "--rms memory" argument keeps record stores in memory, where runChild can clear
            // them.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        MIDletClassLoader loader = new MIDletClassLoader(PhoneRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                // Any name with a dot comes from the parent, including JUnit, the emulator,
                // javax.microedition and phone.*. That makes PhoneRunner.destroyed one field for
                // all tests, while default-package classes load anew for each test.
                return name.indexOf('.') >= 0;
            }
        };
        // Main classes are searched before test classes.
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        return loader.loadClass(test.getName());
    }

    /** The headless emulator's context, as org.microemu.app.Headless builds it. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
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

        public InputStream getResourceAsStream(String name) {
            // The current MIDlet's class belongs to the per-test loader, so resources come from
            // the build output.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Every platform request is refused.
            return false;
        }
    }
}
