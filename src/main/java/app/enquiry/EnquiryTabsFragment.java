/*
 * Builds the enquiry screen's tabs. onViewAdded fetches the enquiry lead categories and
 * onTabsLoaded turns them into one EnquiryFragment page each, keyed by its "leads_type". The
 * tabsLoaded flag makes a response that arrives after onDestroyView do nothing. Activity results
 * are forwarded to the page on screen, which TabsAdapter looks up in its SparseArray.
 */
package app.enquiry;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.KeyValue;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class EnquiryTabsFragment extends BaseFragment {
    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    // Set once the view is destroyed so a late response is ignored
    private boolean tabsLoaded=false;

    /**
     * Ignores failed responses, responses after onDestroyView, and any arriving while the fragment
     * is being removed or is detached. Keys are read as "1", "2" and so on up to the object's
     * length, so {"1":"New","2":"Open"} gives two tabs keyed "1" and "2". A gap in the numbering
     * makes getString throw, which is logged and leaves no tabs.
     */
    private void onTabsLoaded(View rootView,boolean status,Object response){
        if(status && !tabsLoaded){
            if(!isRemoving() && !isDetached())
                try{
                    JSONObject json = new JSONObject((String) response);
                    JSONObject enquiry = json.getJSONObject("enquiryLeads");
                    ArrayList<KeyValue> items = new ArrayList<>();
                    for (int i = 0; i < enquiry.length(); i++) {
                        items.add(new KeyValue("" + (i + 1), enquiry.getString("" + (i + 1))));
                    }
                    TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
                    // Linked before the adapter is set; the TabLayout then picks up the adapter
                    // change and fills its tabs from getPageTitle.
                    tabLayout.setupWithViewPager(viewPager);
                    // The child fragment manager makes the pages belong to this fragment.
                    tabsAdapter=new TabsAdapter(getChildFragmentManager(),items);
                    viewPager.setAdapter(tabsAdapter);
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,@Nullable Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the current page, and are dropped when the tabs have not loaded or
        // that position has no entry in the map.
        if (tabsAdapter!=null){
            Fragment fragment=tabsAdapter.getFragmentAt(viewPager.getCurrentItem());
            if (fragment!=null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The tab layout is inflated only when UserPreferences reports the app active; otherwise
        // an empty layout is used.
        return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive()?R.layout.fragment_reception:R.layout.empty_layout,container,false);
    }

    @Override
    public void onDestroyView() {
        tabsLoaded=true;
        super.onDestroyView();
    }

    @Override
    public void onViewAdded(View rootView, @Nullable Bundle savedInstanceState){
        viewPager=rootView.findViewById(R.id.mViewPager);
        tabsLoaded=false;
        // The request uses the school code from the host's userInfo, so mContext must be a
        // HomeScreen.
        ApiRequest.getEnquiryPurposeAndType(mContext,((HomeScreen) mContext).userInfo.getSchoolCode(),(boolean status, Object response)-> onTabsLoaded(rootView,status,response));
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen; the others stay
     * started.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {

        private ArrayList<KeyValue> keyValues;
        /**
         * Maps each position to the page getItem made there, for getFragmentAt; it holds only
         * pages created by getItem and entries are never removed.
         */
        private SparseArray<EnquiryFragment> fragments=new SparseArray<>();

        public TabsAdapter(FragmentManager fm,ArrayList<KeyValue> items) {
            super(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.keyValues=items;
        }

        private Fragment getFragmentAt(int pos){
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return keyValues.size();
        }

        @Override
        public Fragment getItem(int pos) {
            EnquiryFragment fragment=new EnquiryFragment();
            Bundle args=new Bundle();
            // The category key becomes the page's leads_type; the page keyed "3" is the one that
            // shows the date filter.
            args.putString("leads_type",keyValues.get(pos).key);
            fragment.setArguments(args);
            fragments.put(pos,fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return keyValues.get(pos).value;
        }
    }
}
