/*
 * Widget for a level-one heading item: a single TextView shows the item's text with the heading-1
 * font and color from the theme, falling back to black when no color is set. It is added to this
 * layout with the shared horizontal and vertical padding.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeHeader1 extends BaseView {

    public static final String TYPE = "lime-widget-text-header1";

    public LimeHeader1(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        TextView textView = new TextView(getContext());
        textView.setText(data.getText());
        textView.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeHeading1LabelFont, -1));
        textView.setTextColor(styles.getColor(R.styleable.LimeStyles_limeHeading1LabelColor, Color.BLACK));

        setContentView(textView);

        setPadding(getPaddingHorizontal(), getPaddingVertical(), getPaddingHorizontal(), getPaddingVertical());
    }

}
