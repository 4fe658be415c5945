/*
 * Widget for a paragraph item: a single TextView shows the item's text with the paragraph font and
 * color from the theme, falling back to black when no color is set. It is added to this layout
 * with the shared horizontal and vertical padding.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeMultiLineView extends BaseView {

    public static final String TYPE = "lime-widget-multiline-text";

    public LimeMultiLineView(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        TextView textView = new TextView(getContext());
        textView.setText(data.getText());
        textView.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeParagraphLabelFont, -1));
        textView.setTextColor(styles.getColor(R.styleable.LimeStyles_limeParagraphLabelColor, Color.BLACK));

        setContentView(textView);

        setPadding(getPaddingHorizontal(), getPaddingVertical(), getPaddingHorizontal(), getPaddingVertical());
    }
}
