/*
 * Common base for content widgets. The constructor stores the item, opens a LimeStyles reader,
 * calls the subclass's onCreate with both, and then recycles the reader. Subclasses build their UI
 * in onCreate, either by inflating a layout into this RelativeLayout or by adding a single view.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.RelativeLayout;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

abstract class BaseView extends RelativeLayout {

    protected int getPaddingHorizontal() {
        return getResources().getDimensionPixelSize(R.dimen.limePaddingHorizontal);
    }

    protected int getPaddingVertical() {
        return getResources().getDimensionPixelSize(R.dimen.limePaddingVertical);
    }

    private LimeContentItem mData;

    protected LimeContentItem getData() {
        return mData;
    }

    public BaseView(LimeContentItem data, Context context) {
        super(context);
        this.mData = data;
        LimeStylesHelper styles = new LimeStylesHelper(context, R.styleable.LimeStyles, R.styleable.LimeStyles_limeStyles, R.style.LimeStyles);
        // onCreate runs inside the superclass constructor, before the subclass's own field
        // initializers, so overrides must not depend on subclass fields. The styles object must
        // not be kept after this call returns.
        onCreate(data, styles);
        styles.recycle();
    }

    protected abstract void onCreate(LimeContentItem data, LimeStylesHelper styles);

    protected void setContentView(@LayoutRes int layoutResId) {
        inflate(getContext(), layoutResId, this);
    }

    protected void setContentView(View view) {
        addView(view);
    }

}
