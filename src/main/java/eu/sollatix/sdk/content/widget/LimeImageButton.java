/*
 * Widget for a link item with an image and a label. It inflates the image-button layout, loads the
 * item's image URL with Picasso when one is set, and styles the label from the image-link theme
 * attributes. The whole row is clickable toward the item's URL.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeImageButton extends BaseLinkView {

    public static final String TYPE = "lime-widget-link-text-image";

    public LimeImageButton(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        setContentView(R.layout.lime_view_image_button);

        ImageView img = (ImageView)findViewById(R.id.limeImg);
        TextView text = (TextView)findViewById(R.id.limeText);

        // With a null or empty URL nothing is loaded and the image view keeps what the layout
        // gives it. Because of fit(), Picasso waits until the target has been measured before it
        // loads.
        if(!TextUtils.isEmpty(data.getImageUrl())) {
            Picasso.with(getContext()).load(data.getImageUrl()).fit().centerInside().into(img);
        }

        text.setText(data.getText());
        text.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limeTextImageLinkLabelFont, -1));
        text.setTextColor(styles.getColor(R.styleable.LimeStyles_limeTextImageLinkLabelColor, Color.BLACK));

        int bgDrawable = styles.getResourceId(R.styleable.LimeStyles_limeTextLinkBackground, -1);
        if(bgDrawable != -1) {
            setBackgroundResource(bgDrawable);
        }

        setOnClickListener(this, data.getUrl());

        // The minimum height and vertical centering match the borderless link row, so both kinds
        // of row line up.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.limeClickableViewMinHeight));
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(getPaddingHorizontal(), 0, getPaddingHorizontal(), 0);

    }
}
