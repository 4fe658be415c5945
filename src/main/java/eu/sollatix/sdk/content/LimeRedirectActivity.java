/*
 * Activity that hands a rule's payload URL to whichever app handles ACTION_VIEW for it and then
 * closes, so it shows no screen of its own.
 */
package eu.sollatix.sdk.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.tools.Logger;

/**
 * Opens the URL of a rule's payload in the app that handles it, and closes.
 */
public class LimeRedirectActivity extends BaseLimeActivity {

    private static final String TAG = LimeRedirectActivity.class.getSimpleName();

    @Override
    protected void onRuleAvailable(Bundle savedInstanceState, LimeRule rule) {
        String url = rule.getContent().getPayload();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the failure is only logged.
            Logger.w(TAG, "No activity found for " + url);
        }
        // Runs whether or not the launch succeeded, so this activity never stays on screen.
        finish();
    }
}
