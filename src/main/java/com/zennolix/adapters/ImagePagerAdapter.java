/*
 * Pages through image URLs from a school-info screen, one full-size ImageView per page created
 * with the screen's home-screen context. The page count and each page's URL are read from the
 * source whenever they are needed.
 */
package com.zennolix.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.schoolinfo.presenter.SchoolInfoView;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * When this is null the pager has zero pages.
     */
    SchoolInfoView source;

    public ImagePagerAdapter(SchoolInfoView source) {
        this.source = source;
    }

    @Override
    public int getCount() {
        if (source == null) return 0;
        return source.getImages().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView view = new ImageView(source.getHomeScreen());
        view.setImageURI(Uri.parse(source.getImages().get(position)));
        // A non-empty URL is loaded by Glide and centre-cropped; an empty one leaves the page with
        // no drawable.
        if (!TextUtils.isEmpty(source.getImages().get(position))) {
            Glide.with(view.getContext().getApplicationContext())
                    .load(source.getImages().get(position))
                    .apply(new RequestOptions()
                            .centerCrop())
                    .into(view);
        } else {
            view.setImageDrawable(null);
        }

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity and destroyItem casts the key back to remove that view.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((ImageView) view);
    }
}
