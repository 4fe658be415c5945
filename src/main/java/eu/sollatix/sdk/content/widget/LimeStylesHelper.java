package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StyleableRes;

public class LimeStylesHelper {
    TypedArray mA;
    TypedArray mDefA;

    /**
     * The style resource is read from stylesAttr in the theme, falling back to defaultStyles when
     * the theme does not set it.
     */
    public LimeStylesHelper(Context context, @StyleableRes int[] limeStyles, @StyleableRes int stylesAttr, int defaultStyles) {
        TypedArray themeAttributes = context.obtainStyledAttributes(limeStyles);
        int resourceId = themeAttributes.getResourceId(stylesAttr, defaultStyles);

        mA = context.obtainStyledAttributes(resourceId, limeStyles);
        mDefA = context.obtainStyledAttributes(defaultStyles, limeStyles);

        themeAttributes.recycle();
    }

    public LimeStylesHelper(TypedArray attributes, TypedArray defaultAttributes) {
        mA = attributes;
        mDefA = defaultAttributes;
    }

    public int getColor(@StyleableRes int attr, int defaultColor) {
        // Lookup order is the selected style, then the default style, then the caller's value.
        return mA.getColor(attr, mDefA.getColor(attr, defaultColor));
    }

    public int getResourceId(@StyleableRes int attr, int defaultId) {
        return mA.getResourceId(attr, mDefA.getResourceId(attr, defaultId));
    }

    public int getDimension(@StyleableRes int attr, int defaultDimension) {
        return mA.getDimensionPixelOffset(attr, mDefA.getDimensionPixelOffset(attr, defaultDimension));
    }

    /**
     * Each recycle has its own guard so that a failure on one array still lets the other be
     * recycled.
     */
    public void recycle() {
        try {
            mA.recycle();
        } catch (Exception ignored) {
        }
        try {
            mDefA.recycle();
        } catch (Exception ignored) {
        }
    }
}
