/*
 * Base for the SDK's host-side tests. Before each test it clears the SDK's static singletons,
 * registers LimeProvider with Robolectric, builds a BackendServer from the /backend.json test
 * resource and points LimeConfig.URL at it. After each test it stops that server. Subclasses then
 * drive the SDK through helpers: sdk() waits until the SDK's managers have loaded, and
 * enableBluetooth and enableLocation switch shadow system state. advertisement and location build
 * inputs, while nextStartedService, runService and runNext take the intents the SDK queued on the
 * shadow application and run those services synchronously. await is the polling loop shared by
 * sdk() and the subclasses.
 */
package eu.sollatix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import eu.sollatix.sdk.config.LimeConfig;
import eu.sollatix.sdk.data.LimeProvider;

/**
 * Robolectric plays the app and the Android system: a test starts the SDK as the app does, runs
 * the services the SDK starts, delivers Bluetooth and location events, and the backend stand-in
 * serves the data on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

    protected static final String APP_KEY = "demo-app-key";
    /**
     * Beacon UUID the tests advertise and expect back in the fetched regions; advertisement()
     * strips its dashes before converting it to bytes.
     */
    protected static final String UUID = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";

    /**
     * Robolectric's application for the current test, fetched anew in startHost.
     */
    protected Application app;
    /**
     * Created per test in startHost and stopped in stopHost; serverRequests() reads its request
     * log.
     */
    protected BackendServer backend;

    @Before
    public void startHost() throws Exception {
        // The SDK's singletons outlive a test in Robolectric's class loader.
        LimeEngage.instance = null;
        // LimePrefs and User keep their singletons in fields this class cannot assign directly, so
        // they are cleared by reflection.
        setStatic(LimePrefs.class, "instance", null);
        setStatic(User.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers before anything else runs.
        Robolectric.setupContentProvider(LimeProvider.class, "eu.sollatix.sdk.limeprovider");
        // If /backend.json is absent from the test classpath, getResourceAsStream passes null
        // here.
        backend = new BackendServer(0, HostTestCase.class.getResourceAsStream("/backend.json"));
        // LimeConfig.URL is static, so it is reassigned every test to reach this test's server
        // rather than the previous one.
        LimeConfig.URL = backend.url();
    }

    @After
    public void stopHost() {
        // Each test creates its own server in startHost, so each one is stopped here.
        backend.stop();
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, not inherited ones; a renamed
     * field throws NoSuchFieldException and fails setup. The null target works because the field
     * is static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads a private instance field of target's runtime class, not its superclasses. Reflective
     * failures become AssertionError so Callable bodies can call it without handling checked
     * exceptions; a null target throws NullPointerException.
     */
    static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The SDK as the app gets it, with its stored state loaded. */
    protected MainLimeEngage sdk() {
        // The cast holds only while the shadow process list makes this the main process; with a
        // ":remote" process name LimeEngage.with returns RemoteLimeEngage instead.
        final MainLimeEngage sdk = (MainLimeEngage) LimeEngage.with(app);
        // Ready once the beacon manager's visible-beacon set and both rule sets of the content
        // manager are non-null.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object content = field(sdk, "mContentManager");
                return field(field(sdk, "mBeaconManager"), "mVisibleBeacons") != null
                        && field(content, "mCurrentBeaconRules") != null && field(content, "mCurrentGeofenceRules") != null;
            }
        });
        return sdk;
    }

    /**
     * Both steps are needed: the status test shows the feature alone gives DISABLED, and neither
     * gives NOT_SUPPORTED.
     */
    protected void enableBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /**
     * Turns on location and both the GPS and network providers, and returns the manager so a test
     * can feed it locations.
     */
    protected LocationManager enableLocation() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    protected static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** iBeacon advertisement bytes as a scan delivers them: flags, then the manufacturer data. */
    protected static byte[] advertisement(String uuid, int major, int minor, int txPower) {
        // The dashless hex gives 16 bytes, copied to offsets 9 through 24; a shorter UUID makes
        // arraycopy throw.
        byte[] uuidBytes = eu.sollatix.sdk.tools.Tools.hexStringToByteArray(uuid.replace("-", ""));
        // 30 bytes: 9 header bytes, 16 UUID bytes, 2 for major, 2 for minor and 1 for tx power.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(uuidBytes, 0, record, 9, 16);
        // Major and minor are stored big-endian and keep only their low 16 bits: major 1 gives
        // 0x00, 0x01, and 0x1234 gives 0x12, 0x34.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // Stored as a signed byte, so -59 becomes 0xC5.
        record[29] = (byte) txPower;
        return record;
    }

    /**
     * Runs main-looper tasks that are due now without moving the clock; delayed tasks need
     * idleFor, as endCycle does.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the SDK's background threads, running the main looper meanwhile. */
    protected static void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when all 500 passes returned false.
        throw new AssertionError("condition not reached");
    }

    /** Takes the next started service's intent, or null. */
    protected Intent nextStartedService() {
        // Each call removes the intent it returns from the shadow queue.
        return shadowOf(app).getNextStartedService();
    }

    /** Takes started service intents until one of the given class, dropping the others. */
    protected Intent nextStartedService(Class<? extends Service> cls) {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Runs a started service as the system does, then what it posted to the main thread. */
    protected <T extends Service> T runService(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        T service = controller.get();
        if (service instanceof IntentService) {
            try {
                // getDeclaredMethod looks only at cls, so the service class must declare
                // onHandleIntent itself.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
            controller.destroy();
        } else {
            controller.startCommand(0, 1);
            idle();
        }
        return service;
    }

    /** Runs the next started service of that class; fails when none was started. */
    protected <T extends Service> T runNext(Class<T> cls) {
        // Any intents queued ahead of the wanted one are dropped on the way.
        Intent intent = nextStartedService(cls);
        if (intent == null) throw new AssertionError("no " + cls.getSimpleName() + " started");
        return runService(cls, intent);
    }

    protected int count(android.net.Uri uri) {
        // Counts every row, with no selection.
        android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Sorted, so assertions do not depend on the collection's order.
     */
    protected static List<Long> ruleIds(java.util.Collection<? extends eu.sollatix.sdk.data.LimeRule> rules) {
        List<Long> ids = new ArrayList<>();
        for (eu.sollatix.sdk.data.LimeRule rule : rules) ids.add(rule.getId());
        java.util.Collections.sort(ids);
        return ids;
    }

    protected android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Ids of the notifications shown now, sorted. */
    protected List<Integer> notificationIds() {
        List<Integer> ids = new ArrayList<>();
        for (android.service.notification.StatusBarNotification shown : shadowOf(notificationManager()).getActiveNotifications()) {
            ids.add(shown.getId());
        }
        // Sorted so a test can compare against a fixed list.
        java.util.Collections.sort(ids);
        return ids;
    }

    protected List<String> serverRequests() {
        // The copy keeps later requests from changing the list a test holds.
        return new ArrayList<>(backend.requests());
    }
}
