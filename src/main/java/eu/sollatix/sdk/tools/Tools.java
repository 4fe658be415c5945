package eu.sollatix.sdk.tools;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Tools {

    /**
     * @return true in the ":remote" process, where the beacon scan service runs
     */
    public static boolean isRemoteProcess(Context context) {
        String name = getProcessName(context, Process.myPid());
        return name != null && name.endsWith(":remote");
    }

    /**
     * @return true when the app's main process (named after the package) is running
     */
    public static boolean isMainProcessRunning(Context context) {
        for (ActivityManager.RunningAppProcessInfo info : getRunningProcesses(context)) {
            if (info.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private static String getProcessName(Context context, int pid) {
        for (ActivityManager.RunningAppProcessInfo info : getRunningProcesses(context)) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    private static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        return processes != null ? processes : Collections.<ActivityManager.RunningAppProcessInfo>emptyList();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The state is kept by the PackageManager, so it outlives the process.
     */
    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Components are enabled in the manifest, so only an explicit disable counts as disabled.
     */
    public static boolean isComponentEnabled(Context context, Class<?> component) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * @return "?,?,?" for 3, the placeholders of an IN (...) selection
     */
    public static String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        return Hash.printHexBinary(bytes).toLowerCase(Locale.US);
    }
}
