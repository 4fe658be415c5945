/*
 * Application-wide lifecycle callbacks that count started activities and call the listener when
 * the count rises from zero, which marks the app coming to the foreground.
 */
package eu.sollatix.sdk.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities and tells the listener each time the count goes from none
 * to one, that is when the app comes to the foreground.
 */
public class ForegroundTransitionDetectingActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface OnApplicationForegroundTransitionListener {
        void onApplicationTransitionedToForeground();
    }

    private final OnApplicationForegroundTransitionListener mListener;
    private int mStartedActivities;

    public ForegroundTransitionDetectingActivityLifecycleCallbacks(OnApplicationForegroundTransitionListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 fires. Starting
        // A while nothing is started calls the listener, and then starting B while A is still
        // started does not.
        if (mStartedActivities++ == 0) {
            mListener.onApplicationTransitionedToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at zero keeps an unmatched stop, such as one for an activity started before
        // these callbacks were registered, from making the count negative and hiding the next
        // transition.
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
