// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview), which no registry serves here:
// a full-size ViewPager of the media, one page each, with a scrolling strip of thumbnails under
// it (a tap on one shows its page; hideThumbnails hides the strip). Each page's ImageView and each
// thumbnail is filled by the medium's MediaLoader. With zoom on, a page can be pinched (1x to 4x)
// and double-tapped back to 1x. The pages are plain views, so the FragmentManager is only kept.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {

    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager pager;
    private final HorizontalScrollView thumbnailScroll;
    private final LinearLayout thumbnails;
    private int thumbnailSize;
    private boolean zoom;
    private FragmentManager fragmentManager;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        thumbnailSize = Math.round(50 * context.getResources().getDisplayMetrics().density);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new MediaPagerAdapter());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnailScroll = new HorizontalScrollView(context);
        thumbnailScroll.setHorizontalScrollBarEnabled(false);
        thumbnails = new LinearLayout(context);
        thumbnails.setOrientation(HORIZONTAL);
        thumbnailScroll.addView(thumbnails, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            ViewGroup.LayoutParams params = thumbnails.getChildAt(i).getLayoutParams();
            params.width = size;
            params.height = size;
            thumbnails.getChildAt(i).setLayoutParams(params);
        }
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public ScrollGalleryView hideThumbnails() {
        thumbnailScroll.setVisibility(GONE);
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            media.add(info);
            addThumbnail(media.size() - 1, info);
        }
        pager.getAdapter().notifyDataSetChanged();
        return this;
    }

    public void clearGallery() {
        media.clear();
        thumbnails.removeAllViews();
        pager.getAdapter().notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void setCurrentItem(int position) {
        pager.setCurrentItem(position, false);
    }

    private void addThumbnail(final int position, MediaInfo info) {
        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(thumbnailSize, thumbnailSize);
        int margin = thumbnailSize / 10;
        params.setMargins(margin, margin, margin, margin);
        thumbnails.addView(thumbnail, params);
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position, true);
            }
        });
        // Passes a null callback, as loadMedia in the pager adapter also does; ScrollGalleryView
        // passes a SuccessCallback, so a loader used with this stub must not call its callback
        // unchecked.
        info.getLoader().loadThumbnail(getContext(), thumbnail, null);
    }

    private final class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(Color.BLACK);
            if (zoom) {
                enableZoom(image);
            }
            container.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            media.get(position).getLoader().loadMedia(container.getContext(), image, null);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** Pinch scales the page's image between 1x and 4x; a double tap puts it back to 1x. */
    private static void enableZoom(final ImageView image) {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(image.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = Math.max(1f, Math.min(4f, image.getScaleX() * detector.getScaleFactor()));
                        image.setScaleX(scale);
                        image.setScaleY(scale);
                        return true;
                    }
                });
        final GestureDetector tapDetector = new GestureDetector(image.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        image.setScaleX(1f);
                        image.setScaleY(1f);
                        return true;
                    }
                });
        image.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                tapDetector.onTouchEvent(event);
                // while pinching or zoomed in, keep the pager from taking the gesture as a swipe
                v.getParent().requestDisallowInterceptTouchEvent(
                        scaleDetector.isInProgress() || image.getScaleX() > 1f);
                return true;
            }
        });
    }
}
