/*
 * Renders a rule whose payload is a JSON array of content items. Gson parses each item into a
 * LimeContentItem, the item's type string picks one widget class, and the widgets are stacked in
 * order in the layout's container with separators between them. The container's background comes
 * from the LimeStyles theme attributes, and the screen title is the content name.
 */
package eu.sollatix.sdk.content;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.widget.LimeBorderlessButton;
import eu.sollatix.sdk.content.widget.LimeButton;
import eu.sollatix.sdk.content.widget.LimeGalleryView;
import eu.sollatix.sdk.content.widget.LimeHeader1;
import eu.sollatix.sdk.content.widget.LimeImageButton;
import eu.sollatix.sdk.content.widget.LimeMultiLineView;
import eu.sollatix.sdk.content.widget.LimePromoView;
import eu.sollatix.sdk.content.widget.LimeSectionHeader;
import eu.sollatix.sdk.content.widget.LimeSeparator;
import eu.sollatix.sdk.content.widget.LimeStylesHelper;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.tools.Logger;

import java.util.List;

public class LimeContentActivity extends BaseLimeActivity {

    /**
     * Public content type constant for this screen; the class itself never reads it.
     */
    public static final String TYPE = "application/vnd.lime-json";

    private static final String TAG = LimeContentActivity.class.getSimpleName();

    @Override
    protected void onRuleAvailable(Bundle savedInstanceState, LimeRule rule) {
        setContentView(R.layout.lime_activity_content);

        ViewGroup container = (ViewGroup) findViewById(R.id.limeContentContainer);
        // Style reader used only for the background color, and it is recycled right after that one
        // read. Each widget opens its own reader in BaseView.
        LimeStylesHelper styles = new LimeStylesHelper(this, R.styleable.LimeStyles, R.styleable.LimeStyles_limeStyles, R.style.LimeStyles);
        container.setBackgroundColor(styles.getColor(R.styleable.LimeStyles_limeBackgroundColor, Color.TRANSPARENT));
        styles.recycle();

        setTitle(rule.getContent().getName());

        Logger.d(TAG, rule.getContent().getPayload() + "");
        // The payload is parsed as a list of items. Malformed JSON makes Gson throw here. A JSON
        // null yields null, which makes the loop below throw.
        List<LimeContentItem> contentItems = new Gson().fromJson(rule.getContent().getPayload(), new TypeToken<List<LimeContentItem>>() {}.getType());
        boolean separatorNeeded = false;
        for(LimeContentItem contentItem : contentItems) {
            View view = null;
            // A switch on a String throws if getType() returns null. A type string that matches no
            // case leaves view null, so that item is skipped without notice.
            switch(contentItem.getType()) {
                case LimeMultiLineView.TYPE:
                    view = new LimeMultiLineView(contentItem, this);
                    break;
                case LimeButton.TYPE:
                    view = new LimeButton(contentItem, this);
                    break;
                case LimeSectionHeader.TYPE:
                    view = new LimeSectionHeader(contentItem, this);
                    break;
                case LimeHeader1.TYPE:
                    view = new LimeHeader1(contentItem, this);
                    break;
                case LimePromoView.TYPE:
                    view = new LimePromoView(contentItem, this);
                    break;
                case LimeBorderlessButton.TYPE:
                    view = new LimeBorderlessButton(contentItem, this);
                    break;
                case LimeImageButton.TYPE:
                    view = new LimeImageButton(contentItem, this);
                    break;
                case LimeGalleryView.TYPE:
                    view = new LimeGalleryView(contentItem, this);
                    break;
            }
            if(view != null) {
                // A separator goes before every added widget except the first, so n widgets get
                // n-1 separators. Skipped items never set the flag, so the types A, unknown, B
                // give A, separator, B.
                if(separatorNeeded) {
                    container.addView(new LimeSeparator(this));
                }
                separatorNeeded = true;
                container.addView(view);
            }
        }
    }
}
