/*
 * Builds the LimeServer client: a Retrofit RestAdapter that points at LimeConfig.URL, logs through
 * Logger only when LimeEngage.DEBUG is set, and adds a User-Agent header to each request. The
 * header string is built on first use and cached in a static field, so every adapter this class
 * creates shares it.
 */
package eu.sollatix.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.config.LimeConfig;
import eu.sollatix.sdk.tools.Logger;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ServerUtils {

    private static String sUserAgent;

    /**
     * Each call builds a new adapter and proxy, so callers that want to reuse them must keep the
     * returned instance.
     */
    public static LimeServer server(final Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Logger.v("Retrofit", message);
                    }
                })
                .setLogLevel(LimeEngage.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setEndpoint(LimeConfig.URL)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The interceptor runs for each request, so the package lookup happens
                        // when the first request is sent and not when server() is called.
                        request.addHeader("User-Agent", getUserAgent(context));
                    }
                })
                .build();

        return restAdapter.create(LimeServer.class);
    }

    private static String getUserAgent(Context context) {
        if(sUserAgent == null) {
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch(PackageManager.NameNotFoundException e) {
                // A failed lookup returns null and leaves the cache empty, so each later request
                // tries the lookup again.
                return null;
            }

            // Format is package/versionName (android; release; device; sdkInt), for example
            // com.example.app/1.2 (android; 5.0; Maker Phone; 21).
            sUserAgent = context.getPackageName() + "/" + packageInfo.versionName + " (android; " +
                    Build.VERSION.RELEASE + "; " + getDeviceType() + "; " + Build.VERSION.SDK_INT + ")";
        }
        return sUserAgent;
    }

    private static String getDeviceType() {
        String modelLowercase = Build.MODEL.toLowerCase();
        String manufacturerLowercase = Build.MANUFACTURER.toLowerCase();
        // The test ignores case and drops the maker when the model already starts with it: maker
        // "Foo" with model "FOO X1" gives "FOO X1", and with model "X1" it gives "Foo X1".
        if(modelLowercase.startsWith(manufacturerLowercase)) {
            return Build.MODEL;
        } else {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

}
