package eu.sollatix.sdk.notification;

import eu.sollatix.sdk.data.LimeRule;

/**
 * Lets the app decide whether the notification of a fired rule is shown.
 */
public interface NotificationDelegate {

    boolean shouldDisplayNotification(LimeRule rule);

    void onNotificationSurpressed(LimeRule rule);

    void onNotificationDisplayed(LimeRule rule);
}
