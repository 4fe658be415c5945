/*
 * Tests the notification shown for a fired rule and the activities its intent opens. Rules are
 * fetched from the backend through ServerUtils with the same kind of request the SDK sends for a
 * beacon, so each test handles rule objects as served. Notifications are read from the shadow
 * NotificationManager, and activities are built and set up with Robolectric. awaitAnalytics polls
 * the analytics table because an event may be written after the call that triggers it returns.
 */
package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import eu.sollatix.sdk.api.BeaconRuleListResponse;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.content.LimeBrowserActivity;
import eu.sollatix.sdk.content.LimeContentActivity;
import eu.sollatix.sdk.content.LimeRedirectActivity;
import eu.sollatix.sdk.content.widget.LimeBorderlessButton;
import eu.sollatix.sdk.content.widget.LimeButton;
import eu.sollatix.sdk.content.widget.LimeGalleryView;
import eu.sollatix.sdk.content.widget.LimeHeader1;
import eu.sollatix.sdk.content.widget.LimeImageButton;
import eu.sollatix.sdk.content.widget.LimeMultiLineView;
import eu.sollatix.sdk.content.widget.LimePageIndicator;
import eu.sollatix.sdk.content.widget.LimePromoView;
import eu.sollatix.sdk.content.widget.LimeSectionHeader;
import eu.sollatix.sdk.content.widget.LimeSeparator;
import eu.sollatix.sdk.data.AnalyticsContract;
import eu.sollatix.sdk.data.BeaconLimeRule;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.notification.LimeNotificationBuilder;
import eu.sollatix.sdk.notification.NotificationDelegate;

/**
 * A fired rule's notification, and the screen it opens.
 */
public class NotificationAndContentTest extends HostTestCase {

    /** The rules of a beacon as the server gives them, by id. */
    private LimeRule rule(int minor, long id) {
        // Asks for the rules of one beacon with major 1 and the given minor, in English, for the
        // current user; sdk() also waits for the SDK's state to load.
        BeaconRuleListResponse response = ServerUtils.server(app).beaconRules(Locale.ENGLISH.getLanguage(),
                new eu.sollatix.sdk.api.BeaconRuleListRequest(APP_KEY, sdk().getCurrentUser(), Arrays.asList(new IBeacon(UUID, 1, minor))));
        for (BeaconLimeRule rule : response.getRules()) {
            if (rule.getId() == id) return rule;
        }
        // A rule id the backend does not serve fails the test here.
        throw new AssertionError("no rule " + id);
    }

    private void awaitAnalytics(final String name) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches NAME through a bound argument; true once at least one row exists.
                Cursor c = app.getContentResolver().query(AnalyticsContract.CONTENT_URI, null,
                        AnalyticsContract.NAME + " = ?", new String[]{name}, null);
                boolean found = c.getCount() > 0;
                c.close();
                return found;
            }
        });
    }

    @Test
    public void aFiredRuleShowsANotificationUnlessTheDelegateSuppressesIt() {
        final List<String> delegateCalls = new ArrayList<>();
        LimeRule welcome = rule(1, 11);
        sdk().setNotificationDelegate(new NotificationDelegate() {
            @Override
            public boolean shouldDisplayNotification(LimeRule rule) {
                // Only rule 12 is suppressed.
                return rule.getId() != 12;
            }

            @Override
            public void onNotificationSurpressed(LimeRule rule) {
                delegateCalls.add("suppressed " + rule.getId());
            }

            @Override
            public void onNotificationDisplayed(LimeRule rule) {
                delegateCalls.add("displayed " + rule.getId());
            }
        });

        // Rule 12 goes first, so the recorded order shows the suppression before the display.
        sdk().onNotification(rule(1, 12));
        sdk().onNotification(welcome);

        assertEquals(Arrays.asList("suppressed 12", "displayed 11"), delegateCalls);
        // Only rule 11 is shown, and its notification id equals the rule id.
        assertEquals(Arrays.asList(11), notificationIds());
        Notification notification = shadowOf(notificationManager()).getNotification(11);
        assertEquals("Welcome! See today's offers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Proximity SDK", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's saved intent opens LimeContentActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(LimeContentActivity.class.getName(), opens.getComponent().getClassName());
        awaitAnalytics("notification_shown");
    }

    @Test
    public void contentScreenRendersEveryWidgetWithSeparators() {
        // The same intent the notification would carry for rule 11; setup() runs create, start and
        // resume.
        Intent intent = new LimeNotificationBuilder(app).getIntent(rule(1, 11));
        Activity activity = Robolectric.buildActivity(LimeContentActivity.class, intent).setup().get();

        assertEquals("Store offers", activity.getTitle().toString());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.limeContentContainer);
        List<Class<?>> widgets = Arrays.<Class<?>>asList(LimeHeader1.class, LimeMultiLineView.class, LimeSectionHeader.class,
                LimePromoView.class, LimeButton.class, LimeBorderlessButton.class, LimeImageButton.class, LimeGalleryView.class);
        // n widgets interleaved with n - 1 separators: 8 widgets give 15 children.
        assertEquals(widgets.size() * 2 - 1, container.getChildCount());
        for (int i = 0; i < container.getChildCount(); i++) {
            // An even index holds widget i / 2 and an odd index a separator; i = 14 gives
            // widgets.get(7), the gallery, as the last child.
            Class<?> expected = i % 2 == 0 ? widgets.get(i / 2) : LimeSeparator.class;
            assertEquals(expected, container.getChildAt(i).getClass());
        }
        ViewGroup gallery = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        // The gallery's second child is its page indicator, with three dots; only the first dot,
        // the current page, is enabled.
        LimePageIndicator dots = (LimePageIndicator) gallery.getChildAt(1);
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        awaitAnalytics("notification_opened");
    }

    @Test
    public void websiteAndRedirectScreensOpenThePayloadUrl() {
        // Rule 12 opens the browser, whose WebView is the first child of the content root and has
        // loaded the payload URL.
        Activity browser = Robolectric.buildActivity(LimeBrowserActivity.class,
                new LimeNotificationBuilder(app).getIntent(rule(1, 12))).setup().get();
        assertEquals("Our website", browser.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());

        // Rule 21 belongs to the beacon with minor 2. The redirect screen starts an ACTION_VIEW
        // for its URL and finishes itself.
        Activity redirect = Robolectric.buildActivity(LimeRedirectActivity.class,
                new LimeNotificationBuilder(app).getIntent(rule(2, 21))).setup().get();
        Intent opened = shadowOf(redirect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.example.com/menu"), opened.getData());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void aScreenWithoutARuleCloses() {
        // An intent carrying no rule makes the screen finish without inflating the content
        // container.
        Activity activity = Robolectric.buildActivity(LimeContentActivity.class,
                new Intent(app, LimeContentActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.limeContentContainer));
    }
}
