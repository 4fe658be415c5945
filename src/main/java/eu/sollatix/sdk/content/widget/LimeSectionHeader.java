/*
 * Widget for a section header item: a single TextView with the section-header font and color sits
 * on a background colored from the theme, white when none is set. It uses the same padding as the
 * other text widgets.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeSectionHeader extends BaseView {

    public static final String TYPE = "lime-widget-header";

    public LimeSectionHeader(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        TextView textView = new TextView(getContext());
        textView.setText(data.getText());
        textView.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeSectionHeaderLabelFont, -1));
        textView.setTextColor(styles.getColor(R.styleable.LimeStyles_limeSectionHeaderLabelColor, Color.BLACK));

        // The color is set on this container and not on the TextView, so it also fills the padding
        // area around the text.
        setBackgroundColor(styles.getColor(R.styleable.LimeStyles_limeSectionHeaderBackgroundColor, Color.WHITE));

        setContentView(textView);

        setPadding(getPaddingHorizontal(), getPaddingVertical(), getPaddingHorizontal(), getPaddingVertical());
    }
}
