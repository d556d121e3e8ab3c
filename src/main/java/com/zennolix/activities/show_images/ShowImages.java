/*
 * Pages through the "gallery" maps full screen with a ViewPager. Each page is an ImageView created
 * when the pager asks for it and removed when the pager drops it. A counter text follows the
 * current page: it is set once for the starting page and then by the page-change listener. The
 * share button sends the current entry's "image_name" as plain text through a chooser.
 */
package com.zennolix.activities.show_images;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyTextView;
import com.zennolix.player.PlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen image pager. The images come as a list of maps under "gallery", each with its
 * address or local path under "image_name"; "position" is the page to open and "allow_sharing"
 * shows the share button.
 */
public class ShowImages extends BaseActivity {

    private ArrayList<HashMap<String, String>> gallery;
    private ViewPager pager;
    private MyTextView counter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_images);
        // Unchecked cast. A missing extra is replaced by an empty list, so the adapter, counter
        // and share button all work with zero pages.
        gallery = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("gallery");
        if (gallery == null)
            gallery = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        counter = findViewById(R.id.tvImageCounter);
        pager = findViewById(R.id.imagesPager);
        // The adapter is set before setCurrentItem, so the starting page can be selected.
        pager.setAdapter(new GalleryPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCounter(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        pager.setCurrentItem(position);
        // The counter is set here as well as in the listener, because the listener reports changes
        // of page rather than the starting page.
        updateCounter(position);

        View share = findViewById(R.id.ivShareImage);
        share.setVisibility(getIntent().getBooleanExtra("allow_sharing", false) ? View.VISIBLE : View.GONE);
        share.setOnClickListener(v -> shareCurrent());
    }

    private void updateCounter(int position) {
        // Example: position 2 in a gallery of 5 shows "3 / 5". An empty gallery shows nothing.
        counter.setText(gallery.isEmpty() ? "" : (position + 1) + " / " + gallery.size());
    }

    /**
     * Shares the address of the image on screen.
     */
    private void shareCurrent() {
        // This check keeps gallery.get from being called when the gallery is empty.
        if (gallery.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, gallery.get(pager.getCurrentItem()).get("image_name"));
        startActivity(Intent.createChooser(intent, getString(R.string.screens_share)));
    }

    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return gallery.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is keyed by the ImageView itself, which is the object instantiateItem
            // returns.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            // FIT_CENTER shows the whole image inside the page, without cropping.
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A video (media type 3) shows the play mark and plays in PlayerActivity on a tap.
            if ("3".equals(gallery.get(position).get("media_type"))) {
                view.setImageResource(R.drawable.video_streaming_icon);
                // The click reads the entry at the page's position, captured when the page was
                // created.
                view.setOnClickListener(v -> PlayerActivity.launchWithPath(ShowImages.this, gallery.get(position).get("image_name")));
            } else
                Glide.with(view.getContext().getApplicationContext())
                        .load(gallery.get(position).get("image_name"))
                        .into(view);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the view pairs with the addView in instantiateItem, so pages the pager
            // drops are taken off the container.
            container.removeView((View) object);
        }
    }
}
