/*
 * Stand-in for ImageViewer of the stfalcon "frescoimageviewer" library
 * (com.github.stfalcon:frescoimageviewer), which is not served to this build. It has only what
 * PhotosListActivity calls: a full-screen dialog showing the images in a ViewPager, loaded with
 * the app's Volley ImageLoader (Fresco's native pipeline does not load everywhere), opened at the
 * start position, swiped from image to image, the overlay view on top, and closed
 * by onDismiss() or the back key.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;

import fr.quamedex.patv_mobile.Models.App;

import java.util.List;

public class ImageViewer {

    private final Dialog dialog;

    private ImageViewer(final Builder<?> builder) {
        final ViewPager pager = new ViewPager(builder.context);
        pager.setAdapter(new ImagesAdapter<>(builder));
        pager.setCurrentItem(builder.startPosition);

        ViewerLayout layout = new ViewerLayout(builder.context, pager, builder.overlayView);
        layout.setBackgroundColor(Color.BLACK);

        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
    }

    /**
     * Closes the viewer.
     */
    public void onDismiss() {
        dialog.dismiss();
    }

    /**
     * Gives the address the image of an item is loaded from.
     */
    public interface Formatter<T> {
        String format(T t);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;
        private int startPosition;
        private View overlayView;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder<T> setOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        public ImageViewer show() {
            ImageViewer imageViewer = new ImageViewer(this);
            imageViewer.dialog.show();
            return imageViewer;
        }
    }

    /**
     * One page per image.
     */
    private static class ImagesAdapter<T> extends PagerAdapter {
        private final Builder<T> builder;

        ImagesAdapter(Builder<T> builder) {
            this.builder = builder;
        }

        @Override
        public int getCount() {
            return builder.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            T image = builder.images.get(position);
            NetworkImageView view = new NetworkImageView(container.getContext());
            view.setImageUrl(builder.formatter.format(image), App.getInstance().getImageLoader());
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The pager under the overlay, both filling the screen. Every touch goes to both: the
     * overlay's controls get their taps and the pager still swipes under it.
     */
    private static class ViewerLayout extends FrameLayout {
        private final ViewPager pager;
        private final View overlayView;

        ViewerLayout(Context context, ViewPager pager, View overlayView) {
            super(context);
            this.pager = pager;
            this.overlayView = overlayView;
            addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean handledByOverlay = overlayView.dispatchTouchEvent(event);
            MotionEvent pagerEvent = MotionEvent.obtain(event);
            boolean handledByPager = pager.dispatchTouchEvent(pagerEvent);
            pagerEvent.recycle();
            return handledByOverlay || handledByPager;
        }
    }
}
