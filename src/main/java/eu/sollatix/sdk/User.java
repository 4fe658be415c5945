/*
 * Lazily creates one shared User per process, whose token is set once from the device ID in
 * LimePrefs; later calls return that instance and ignore their context.
 */
package eu.sollatix.sdk;

import android.content.Context;

public class User {

    private static User sInstance;

    public static User getCurrentUser(Context context) {
        if (sInstance == null) {
            sInstance = new User();
            //set user token
            sInstance.setUserToken(LimePrefs.with(context).getDeviceId());
        }
        return sInstance;
    }

    private String user_token;

    public String getUserToken() {
        return user_token;
    }

    protected void setUserToken(String user_token) {
        this.user_token = user_token;
    }

}
