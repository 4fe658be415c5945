/*
 * Renders a plain separator line: on creation it paints the whole view in the styled separator
 * color, or black when no style sets it, and takes its minimum height from a dimension resource.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeSeparator extends BaseView {
    public LimeSeparator(Context context) {
        super(null, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        int color = styles.getColor(R.styleable.LimeStyles_limeSeparatorColor, Color.BLACK);

        setBackgroundColor(color);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.limeSeparatorHeight));
    }
}
