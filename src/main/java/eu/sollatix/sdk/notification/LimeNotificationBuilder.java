/*
 * Builds the Android notification shown for a LimeRule. prepareNotification sets the icon, the
 * app-name title, the rule's notification text, the category and the sound. createNotification
 * then attaches a tap action taken from getIntent, which picks a content, browser or redirect
 * activity from the type of the rule's content. When getIntent returns null, the app's own launch
 * intent is used instead. The Context given to the constructor is used for every resource, package
 * manager and task stack lookup.
 */
package eu.sollatix.sdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import eu.sollatix.sdk.content.LimeBrowserActivity;
import eu.sollatix.sdk.content.LimeContentActivity;
import eu.sollatix.sdk.content.LimeRedirectActivity;
import eu.sollatix.sdk.data.LimeRule;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class LimeNotificationBuilder {

    /**
     * Held for the builder's lifetime; all three methods read resources and the package manager
     * through it.
     */
    private Context mContext;

    public LimeNotificationBuilder(Context context) {
        mContext = context;
    }

    /**
     * Whether the built notification has a tap action depends on getIntent. A null intent falls
     * back to launching the app, and a resolvable intent opens the Lime activity. An intent that
     * no installed activity resolves leaves the notification with no content intent.
     */
    @SuppressWarnings("deprecation")
    public Notification createNotification(LimeRule rule) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        prepareNotification(builder, rule);

        Intent resultIntent = getIntent(rule);
        if(resultIntent == null) {
            final PackageManager pm = mContext.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addNextIntent(intent);
            // Request code 0 is shared by every fallback notification, so FLAG_UPDATE_CURRENT
            // makes them reuse one PendingIntent, updated with the latest launch intent's extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        } else if (resultIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // create a task stack builder
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            // add intent to task stack builder
            stackBuilder.addParentStack(LimeContentActivity.class);
            // The parents declared for LimeContentActivity in the manifest are pushed first, so
            // Back from the opened activity walks that stack. The request code comes from the rule
            // id, narrowed by the int cast, so notifications for different rules keep separate
            // PendingIntents, each with its own rule extras.
            stackBuilder.addNextIntent(resultIntent);

            // get pending intent from task stack builder
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) rule.getId(), PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
        }

        return builder.build();
    }

    /**
     * Protected so a subclass can change the look. The same text is set both as the collapsed
     * content text and as the BigTextStyle body, so long messages show in full when expanded.
     */
    protected void prepareNotification(NotificationCompat.Builder builder, LimeRule rule) {
        builder.setSmallIcon(mContext.getApplicationInfo().icon);

        CharSequence text = rule.getNotification().getText();
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
        // The title is the application's label resource, matching the application icon used as the
        // small icon above.
        builder.setContentTitle(mContext.getString(mContext.getApplicationInfo().labelRes));

        // "promo" is the value of Notification.CATEGORY_PROMO. Auto-cancel removes the
        // notification once tapped, and only the default sound is requested, not default vibration
        // or lights.
        builder.setCategory("promo");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
    }

    /**
     * Wraps the rule in a Bundle under EXTRA_CONTENT_RULE and puts that Bundle in the intent, also
     * under EXTRA_CONTENT_RULE. Returns null for a missing content or an unlisted type.
     */
    public Intent getIntent(LimeRule rule) {
        Intent i;
        if (rule.getContent() == null) {
            return null;
        }
        Bundle data = new Bundle();
        switch (rule.getContent().getType()) {
            case LimeContentActivity.TYPE:
                i = new Intent(mContext, LimeContentActivity.class);
                data.putParcelable(LimeContentActivity.EXTRA_CONTENT_RULE, rule);
                break;
            case "application/vnd.lime-website":
                i = new Intent(mContext, LimeBrowserActivity.class);
                data.putParcelable(LimeContentActivity.EXTRA_CONTENT_RULE, rule);
                break;
            case "application/vnd.lime-redirect":
                i = new Intent(mContext, LimeRedirectActivity.class);
                data.putParcelable(LimeContentActivity.EXTRA_CONTENT_RULE, rule);
                break;
            default:
                return null;
        }
        i.putExtra(LimeContentActivity.EXTRA_CONTENT_RULE, data);
        return i;
    }
}
