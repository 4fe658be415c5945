/*
 * Widget for a text link item. It inflates a text layout, styles the label from the text-link
 * theme attributes, and makes the whole row clickable toward the item's URL, with a minimum touch
 * height and vertical centering.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeBorderlessButton extends BaseLinkView {

    public static final String TYPE = "lime-widget-link-text";

    public LimeBorderlessButton(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        setContentView(R.layout.lime_view_text_button);

        TextView textView = (TextView)findViewById(R.id.limeText);
        textView.setText(data.getText());
        textView.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeTextLinkLabelFont, -1));
        textView.setTextColor(styles.getColor(R.styleable.LimeStyles_limeTextLinkLabelColor, Color.BLACK));

        int bgDrawable = styles.getResourceId(R.styleable.LimeStyles_limeTextLinkBackground, -1);
        // The background changes only when the theme supplies one, so the -1 fallback never
        // reaches setBackgroundResource.
        if(bgDrawable != -1) {
            setBackgroundResource(bgDrawable);
        }

        // This view itself is passed as the click target, so a tap anywhere in the row counts, not
        // just a tap on the label.
        setOnClickListener(this, data.getUrl());

        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.limeClickableViewMinHeight));
        setGravity(Gravity.CENTER_VERTICAL);
        // Vertical padding is zero here; the row's height comes from the minimum height set above.
        setPadding(getPaddingHorizontal(), 0, getPaddingHorizontal(), 0);
    }
}
