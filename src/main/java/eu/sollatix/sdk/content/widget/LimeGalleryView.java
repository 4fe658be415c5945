/*
 * Shows a content item's images as swipeable pages with a page indicator overlaid at the bottom.
 * onCreate builds a pager whose adapter creates one ImageView per image URL, which Picasso then
 * fills in asynchronously, and the page-change callback keeps the indicator's 1-based position in
 * step. The pager sizes itself to its tallest page and falls back to a height derived from its
 * width while no page has height yet.
 */
package eu.sollatix.sdk.content.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import eu.sollatix.sdk.R;
import eu.sollatix.sdk.content.LimeContentItem;

public class LimeGalleryView extends BaseView implements ViewPager.OnPageChangeListener {

    public static final String TYPE = "lime-widget-galery";

    /**
     * Height-to-width ratio used for the pager's fallback height before any image has loaded.
     */
    public static final float IMAGE_RATIO = 0.746875f;

    private LimePageIndicator mPageIndicator;

    public LimeGalleryView(LimeContentItem data, Context context) {
        super(data, context);
    }

    @Override
    protected void onCreate(LimeContentItem data, LimeStylesHelper styles) {
        ViewPager pager = new WrapContentViewPager(getContext());
        pager.setAdapter(new GalleryAdapter());
        pager.setOnPageChangeListener(this);
        setContentView(pager);

        mPageIndicator = new LimePageIndicator(getContext());
        // The total is 0 when the item has no image array.
        mPageIndicator.setTotal(pager.getAdapter().getCount());
        // The indicator counts from 1, so the first page shows as 1.
        mPageIndicator.setProgress(1);
        // Hidden for zero or one image, where there is nothing to page through.
        mPageIndicator.setVisibility(data.getImages() != null && data.getImages().length > 1 ? VISIBLE : GONE);
        // Centers the indicator horizontally at the bottom, lifted by bottom padding taken from
        // the limePageIndicatorMargin dimension.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_HORIZONTAL);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        mPageIndicator.setPadding(0, 0,
                0, (int) getResources().getDimension(R.dimen.limePageIndicatorMargin));
        addView(mPageIndicator, lp);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Converts the pager's 0-based position into the indicator's 1-based progress.
        mPageIndicator.setProgress(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private static class WrapContentViewPager extends ViewPager {
        public WrapContentViewPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each page report its natural height, constrained only
                // by the pager's width.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }
            if (height == 0) {
                //images aren't loaded yet, so their true height is unknown. For now, derive it from the width.
                height = (int) (IMAGE_RATIO * MeasureSpec.getSize(widthMeasureSpec));
            }

            // An EXACTLY spec makes the ViewPager take this height instead of filling all the
            // space its parent offers.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getData().getImages() == null ? 0 : getData().getImages().length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImageView img = new ImageView(getContext());
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            img.setAdjustViewBounds(true);
            // The view must be added to the container before it is returned, because the pager
            // only tracks views its container holds.
            collection.addView(img, 0);

            // The position indexes the images array directly, and the image appears once Picasso
            // finishes loading it.
            Picasso.with(getContext()).load(getData().getImages()[position]).into(img);

            return img;

        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The object removed is the same ImageView that instantiateItem returned.
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough to match them.
            return view == object;
        }
    }
}
