/*
 * Fetches the school's description and image list and pushes them into a SchoolInfoView, then
 * drives the carousel with a repeating five-second handler loop. loadSchoolInfo parses the
 * response, refills the view's shared image list and calls setAdapter. Auto-scroll starts only
 * with two or more images. onDestroy nulls the view, which both the network callback and the
 * scroll runnable check before touching it.
 */
package app.schoolinfo.presenter;

import android.os.Handler;

import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInfoPresenterImpl implements SchoolInfoPresenter
{
    private SchoolInfoView view;

    /**
     * Bound to the looper of the thread that builds the presenter; the scroll runnable runs on it.
     */
    final Handler handler = new Handler();

    public SchoolInfoPresenterImpl(SchoolInfoView view)
    {
        this.view = view;
    }

    final Runnable autoScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (view == null)
            {
                // Drops any queued copy and does not repost, ending the loop once the view is
                // gone.
                handler.removeCallbacks(autoScrollRunnable);
            }
            else
            {
                // Advances one page every 5 seconds, jumping back to the first page after the last
                int currentItem = view.getViewPager().getCurrentItem();
                // With 3 images, item 2 wraps: -1 + 1 gives page 0. An empty list also lands on 0.
                if ( currentItem >= view.getImages().size() - 1 ) currentItem = -1;
                view.getViewPager().setCurrentItem(currentItem + 1);
                handler.postDelayed(autoScrollRunnable, 5000);
            }
        }
    };


    @Override
    public void startAutoScroll()
    {
        handler.postDelayed(autoScrollRunnable, 5000);
    }

    @Override
    public void loadSchoolInfo()
    {
        if ( view == null ) return;

        ApiRequest.getSchoolInfo(view.getHomeScreen(), view.getHomeScreen().userInfo, (success, result) ->
        {
            // The response can arrive after onDestroy, so the view is checked again here.
            if ( view == null ) return;

            if ( success )
            {
                try
                {
                    // Expected shape: a boolean success, then result.about_us and
                    // result.school_images on success, or a messages string otherwise.
                    JSONObject jsonObject = new JSONObject((String) result);
                    if (jsonObject.getBoolean("success"))
                    {
                        jsonObject = jsonObject.getJSONObject("result");
                        view.setDescription(jsonObject.getString("about_us"));

                        // The list is cleared in place so the fragment's field stays the same
                        // object.
                        view.getImages().clear();
                        JSONArray images = jsonObject.getJSONArray("school_images");
                        for ( int i=0; i<images.length(); i++ )
                            view.getImages().add(images.getString(i));

                        view.setAdapter();

                        if ( images.length() > 1 )
                            startAutoScroll();
                    }
                    else
                        MessageUtils.showMessage(view.getRootView(), jsonObject.getString("messages"));
                }
                catch ( JSONException e )
                {
                    // A malformed response is only logged; setAdapter below still runs with
                    // whatever images were added before the failure.
                    e.printStackTrace();
                }

                view.setAdapter();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        view = null;
    }
}
