/*
 * Horizontal row of dots that marks one position out of a total. setTotal rebuilds one dot per
 * position and setProgress picks the highlighted dot. An enabled dot shows the current drawable
 * and the others show the plain one, with a 300 ms fade between them.
 */
package eu.sollatix.sdk.content.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import eu.sollatix.sdk.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LimePageIndicator extends LinearLayout {

    /**
     * 1-based index of the highlighted dot; 0 or any value outside 1..mTotal highlights no dot.
     */
    private int mProgress;
    private int mTotal;

    private int mEmptyResId;
    private int mFullResId;

    private int mProgressSize;
    private float mItemMargins;

    public LimePageIndicator(Context context) {
        super(context);

        LimeStylesHelper styles = new LimeStylesHelper(getContext(), R.styleable.LimeStyles, R.styleable.LimeStyles_limeStyles, R.style.LimeStyles);
        mEmptyResId = styles.getResourceId(R.styleable.LimeStyles_limePageIndicator, 0);
        mFullResId = styles.getResourceId(R.styleable.LimeStyles_limeCurrentPageIndicator, 0);
        styles.recycle();

        mProgressSize = (int)getResources().getDimension(R.dimen.limePageIndicatorSize);
        mItemMargins = getResources().getDimension(R.dimen.limePageIndicatorMargin);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // mTotal is still 0 at this point, so no dots exist until setTotal is called.
        addChildren();
        updateUi();
    }

    private void addChildren() {
        removeAllViews();
        for(int i = 0; i < mTotal; i++) {
            View img = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mProgressSize, mProgressSize);
            // Half the margin goes on each side, which leaves a full margin between neighbours.
            // For example, an 8px margin gives 4px per side and 8px between dots.
            lp.setMargins((int)mItemMargins / 2, 0, (int)mItemMargins / 2, 0);
            // Each dot gets its own StateListDrawable so that its state follows only that view.
            img.setBackground(generateBackground());
            addView(img, lp);
        }
    }

    private Drawable generateBackground() {
        StateListDrawable drawable = new StateListDrawable();
        // States are matched in order, so the enabled entry must stay before the wildcard, or the
        // current-page drawable would never be shown.
        drawable.addState(new int[]{android.R.attr.state_enabled}, getResources().getDrawable(mFullResId));
        drawable.addState(StateSet.WILD_CARD, getResources().getDrawable(mEmptyResId));
        drawable.setEnterFadeDuration(300);
        drawable.setExitFadeDuration(300);
        return drawable;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        updateUi();
    }

    public void setTotal(int total) {
        this.mTotal = total;
        addChildren();
        updateUi();
    }

    private void updateUi() {
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Only the dot at index mProgress-1 is enabled; for example, progress 2 with a total
            // of 4 enables the second dot.
            v.setEnabled(i == mProgress - 1);
        }

    }

}
