/*
 * Resolves styled attribute values through a two-level fallback: first the style a theme attribute
 * points to, then a default style, then the value the caller passes. Both style arrays stay open
 * until recycle is called, so each helper should be recycled once its getters are done.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StyleableRes;

public class LimeStylesHelper {
    TypedArray mAttributes;
    TypedArray mDefaultAttributes;

    public LimeStylesHelper(Context context, @StyleableRes int[] limeStyles, @StyleableRes int stylesAttr, int defaultStyles) {
        TypedArray themeAttributes = context.obtainStyledAttributes(limeStyles);
        // If the theme leaves stylesAttr unset, resourceId equals defaultStyles, and both arrays
        // below read the same style.
        int resourceId = themeAttributes.getResourceId(stylesAttr, defaultStyles);

        mAttributes = context.obtainStyledAttributes(resourceId, limeStyles);
        mDefaultAttributes = context.obtainStyledAttributes(defaultStyles, limeStyles);

        themeAttributes.recycle();
    }

    public LimeStylesHelper(TypedArray attributes, TypedArray defaultAttributes) {
        mAttributes = attributes;
        mDefaultAttributes = defaultAttributes;
    }

    public int getColor(@StyleableRes int attr, int defaultColor) {
        return mAttributes.getColor(attr, mDefaultAttributes.getColor(attr, defaultColor));
    }

    public int getResourceId(@StyleableRes int attr, int defaultId) {
        return mAttributes.getResourceId(attr, mDefaultAttributes.getResourceId(attr, defaultId));
    }

    public int getDimension(@StyleableRes int attr, int defaultDimension) {
        return mAttributes.getDimensionPixelOffset(attr, mDefaultAttributes.getDimensionPixelOffset(attr, defaultDimension));
    }

    public void recycle() {
        try {
            mAttributes.recycle();
        } catch (Exception ignored) {
        }
        // Each recycle has its own try block, so an exception from the first does not skip the
        // second.
        try {
            mDefaultAttributes.recycle();
        } catch (Exception ignored) {
        }
    }
}
