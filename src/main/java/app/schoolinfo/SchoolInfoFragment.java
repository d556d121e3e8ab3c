/*
 * Shows the school description and a swipeable image carousel with dot indicators, driven by
 * SchoolInfoPresenterImpl through the SchoolInfoView interface. onViewAdded binds the views and
 * creates the presenter. It then either restores saved images and text, or asks the presenter to
 * load them when the network is available. The images list is shared: the presenter fills it, then
 * calls setAdapter, which rebuilds the pager and bullets from it. onDestroyView detaches the
 * presenter so late callbacks and the scroll loop stop touching views.
 */
package app.schoolinfo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ImagePagerAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.customViews.SlidePageTransformer;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import app.schoolinfo.presenter.SchoolInfoPresenter;
import app.schoolinfo.presenter.SchoolInfoPresenterImpl;
import app.schoolinfo.presenter.SchoolInfoView;
import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

public class SchoolInfoFragment extends BaseFragment implements SchoolInfoView
{
    /**
     * Inflated root handed in by onViewAdded; the presenter uses it as the anchor for messages.
     */
    private View rootView;

    private LinearLayout bulletsLayout;
    private MyTextView description;
    private ViewPager viewPager;
    private SchoolInfoPresenter presenter;

    /**
     * Image URLs shared with the presenter through getImages. A load clears and refills this list
     * in place, while a restore swaps in the saved list. Because getImages returns the field,
     * callers see whichever list is current.
     */
    private ArrayList<String> images = new ArrayList<>();

    @Override
    public void setDescription(String description)
    {
        this.description.setText(description);
    }

    @Override
    public HomeScreen getHomeScreen()
    {
        return ((HomeScreen) getActivity());
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }

    @Override
    public ArrayList<String> getImages()
    {
        return images;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // With the app inactive, an empty layout is inflated instead of the school screen.
        return inflater.inflate(
                UserPreferences.getInstance(mContext).isAppActive() ?
                        R.layout.fragment_school_information : R.layout.empty_layout,
                container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the presenter's view reference; its pending network callback and the auto-scroll
        // runnable both check for null and stop.
        if ( presenter != null ) presenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment can rebuild the pager without a new request; onViewAdded
        // reads both keys back.
        outState.putSerializable("images",images);
        // An empty string is stored when the description view was never bound. Together with an
        // empty image list, this makes the restore check fail, so a fresh load runs.
        outState.putString("description", (description == null) ? "" : description.getText().toString());
    }


    @Override
    public void onViewAdded(View rootView, @Nullable Bundle savedInstanceState)
    {
        this.rootView = rootView;
        // A new presenter is made for each view, so one detached by onDestroyView is not reused.
        presenter = new SchoolInfoPresenterImpl(this);
        setGUI(rootView);

        // A restore of already loaded data skips the network call and replaces the images field
        // with the saved list. Auto-scroll needs at least two images, the same threshold as the bullets.
        if ( savedInstanceState != null
                && ( !savedInstanceState.getStringArrayList("images").isEmpty()
                        || !savedInstanceState.getString("description", "").isEmpty() ) )
        {
            images = savedInstanceState.getStringArrayList("images");
            description.setText(savedInstanceState.getString("description"));
            setAdapter();
            if ( images.size() > 1 )
                presenter.startAutoScroll();
        }
        else
        {
            // Without a connection, only a message is shown and no request is made.
            if (NetworkUtils.isNetworkAvailable(mContext) )
                presenter.loadSchoolInfo();
            else
                MessageUtils.showMessageRes(SchoolInfoFragment.this.rootView, R.string.internet);
        }
    }

    @Override
    public void setAdapter()
    {
        // Resets to the first page before the new adapter is set, matching the bullet that
        // createBullets highlights.
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(new ImagePagerAdapter(this));
        // Bullets are rebuilt from the current images list each time the adapter is replaced.
        createBullets();
        viewPager.setPageTransformer(true, new SlidePageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {}

            @Override
            public void onPageSelected(int position)
            {
                // Keeps the filled dot in step with the page, whether it was swiped or
                // auto-scrolled.
                highlightBullet(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {}
        });
    }

    /**
     * Must run before setAdapter or createBullets, which use these fields.
     */
    public void setGUI(View v)
    {
        viewPager = v.findViewById(R.id.viewpager);
        description = v.findViewById(R.id.description);
        bulletsLayout = v.findViewById(R.id.bulletsLay);
    }

    @Override
    public ViewPager getViewPager()
    {
        return viewPager;
    }

    public void createBullets()
    {
        // Old dots are cleared first, so repeated calls don't stack extra bullets.
        bulletsLayout.removeAllViews();
        // A single image or none gets no indicator; INVISIBLE keeps the layout's space so the
        // screen doesn't shift.
        if ( images.size() < 2 )
        {
            bulletsLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // Each dot is size_10 square, and every dot after the first gets a size_8 left margin; for
        // 3 images that is 3 dots and 2 gaps.
        int size1 = getResources().getDimensionPixelSize(R.dimen.size_10);
        int size2 = getResources().getDimensionPixelSize(R.dimen.size_8);

        for ( int x=0; x<images.size(); x++)
        {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size1, size1);
            if ( x != 0 ) params.leftMargin = size2;
            bulletsLayout.addView(imageView, params);
        }

        highlightBullet(0);
    }

    public void highlightBullet(int index)
    {
        // Both drawables are the same circle tinted differently. The loop expects one child per
        // image, as createBullets builds them.
        Drawable unselected = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        Drawable selected = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.orange);
        for ( int i=0; i<images.size(); i++ )
        {
            ImageView imageView = (ImageView) bulletsLayout.getChildAt(i);
            if ( i == index )
                imageView.setImageDrawable(selected);
            else
                imageView.setImageDrawable(unselected);
        }
    }
}
