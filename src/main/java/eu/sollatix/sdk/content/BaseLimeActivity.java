/*
 * Base screen for one delivered content rule. It reads the rule from a Bundle nested under the
 * intent extra, closes itself when the rule, its content or its payload is missing, and logs an
 * opened event. Only after those checks does it pass the rule to the subclass through
 * onRuleAvailable.
 */
package eu.sollatix.sdk.content;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.data.LimeRule;

abstract class BaseLimeActivity extends ActionBarActivity {

    public static final String EXTRA_CONTENT_RULE = "DATA";
    protected LimeRule mRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!getIntent().hasExtra(EXTRA_CONTENT_RULE)) {
            finish();
            return;
        }

        // The rule is a Parcelable inside a Bundle stored under the same key, so senders must wrap
        // it that way.
        LimeRule rule = getIntent().getBundleExtra(EXTRA_CONTENT_RULE).getParcelable(EXTRA_CONTENT_RULE);
        if(rule == null || rule.getContent() == null || rule.getContent().getPayload() == null) {
            finish();
            return;
        }

        // This runs only on a first creation, so recreating the screen after a rotation does not
        // log the open again.
        if(savedInstanceState == null) {
            new LimeAnalyticsUtils(this).logNotificationOpenedForContentRule(rule);
        }

        mRule = rule;
        onRuleAvailable(savedInstanceState, rule);
    }

    protected abstract void onRuleAvailable(Bundle savedInstanceState, LimeRule rule);

}
