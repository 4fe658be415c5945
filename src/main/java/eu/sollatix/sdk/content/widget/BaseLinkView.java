/*
 * Base for content widgets that open a link when tapped. setOnClickListener marks a view clickable
 * and focusable and, for a non-empty URL, fires an ACTION_VIEW intent for it.
 */
package eu.sollatix.sdk.content.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import eu.sollatix.sdk.content.LimeContentItem;
import eu.sollatix.sdk.tools.Logger;

abstract class BaseLinkView extends BaseView {

    public BaseLinkView(LimeContentItem data, Context context) {
        super(data, context);
    }

    protected void setOnClickListener(View view, final String url) {
        // These flags are set even for an empty url, which leaves the view clickable but with no
        // listener attached.
        view.setClickable(true);
        view.setFocusable(true);

        if (!TextUtils.isEmpty(url)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Logger.w(getClass().getSimpleName(), "No activity found for " + url);
                    }
                }
            });
        }
    }
}
