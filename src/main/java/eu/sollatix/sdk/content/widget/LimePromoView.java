/*
 * Widget for a promotional item. It inflates the promo layout, loads the item's image URL with
 * Picasso when one is set, and fills a title and a description, each with its own theme font and
 * color.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimePromoView extends BaseView {

    public static final String TYPE = "lime-widget-promo-image";

    public LimePromoView(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        setContentView(R.layout.lime_view_promo);

        ImageView img = (ImageView)findViewById(R.id.limeImg);
        TextView title = (TextView)findViewById(R.id.limeTitle);
        TextView text = (TextView)findViewById(R.id.limeText);

        // Nothing is loaded for a null or empty URL, so the image view stays as the layout defines
        // it.
        if(!TextUtils.isEmpty(data.getImageUrl())) {
            Picasso.with(getContext()).load(data.getImageUrl()).fit().centerInside().into(img);
        }

        title.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limePromoTitleLabelFont, -1));
        title.setTextColor(styles.getColor(R.styleable.LimeStyles_limePromoTitleLabelColor, Color.BLACK));
        title.setText(data.getTitle());

        text.setTextAppearance(getContext(), styles.getResourceId(R.styleable.LimeStyles_limePromoDescriptionLabelFont, -1));
        text.setTextColor(styles.getColor(R.styleable.LimeStyles_limePromoDescriptionLabelColor, Color.BLACK));
        text.setText(data.getDescription());

        // Only right padding is set; left, top and bottom are zero, so the inflated content sits
        // flush against those edges.
        setPadding(0, 0, getPaddingHorizontal(), 0);
    }
}
