/*
 * Widget for a button item. It builds a full-width Button styled from the button theme attributes,
 * sends its clicks toward the item's URL, and surrounds it with the shared padding.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeButton extends BaseLinkView {

    public static final String TYPE = "lime-widget-button";

    public LimeButton(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        Button button = new Button(getContext());
        button.setText(data.getText());
        button.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeButtonFont, -1));
        button.setTextColor(styles.getColor(R.styleable.LimeStyles_limeButtonTextColor, Color.BLACK));

        int bgDrawable = styles.getResourceId(R.styleable.LimeStyles_limeButtonBackground, -1);
        if(bgDrawable != -1) {
            button.setBackgroundResource(bgDrawable);
        }

        // Here the click target is the inner Button and not this container, so the padding around
        // the button does not respond to taps.
        setOnClickListener(button, data.getUrl());

        // WRAP_CONTENT is used when the style gives no height.
        int height = styles.getDimension(R.styleable.LimeStyles_limeButtonHeight, LayoutParams.WRAP_CONTENT);
        // The width always fills the parent. A themed height is used as given, and when no height
        // is themed the button wraps its content.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, height);
        button.setLayoutParams(lp);

        setContentView(button);

        setPadding(getPaddingHorizontal(), getPaddingVertical(), getPaddingHorizontal(), getPaddingVertical());
    }

}
