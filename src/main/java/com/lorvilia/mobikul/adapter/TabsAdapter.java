package com.lorvilia.mobikul.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvilia.mobikul.ui.fragment.DescriptionTabFragment;
import com.lorvilia.mobikul.ui.fragment.FeaturedTabFragment;
import com.lorvilia.mobikul.ui.fragment.ReviewsTabFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsAdapter extends FragmentStatePagerAdapter {
    Context mContext;
    /**
     * When there are two tabs this still needs three titles, because getPageTitle skips index 1.
     */
    CharSequence[] mTitles; // This will Store the Titles of the Tabs which are Going to be passed when TabsAdapter adapter is created
    int mNumOfTabs; // Store the number of tabs, this will also be passed when the TabsAdapter is created
    JSONObject mMainObject;

    public TabsAdapter(FragmentManager fm, Context context, CharSequence mTitles[], JSONObject mainObject, int mNumOfTabs) {
        super(fm);
        mContext = context;
        this.mTitles = mTitles;
        this.mMainObject = mainObject;
        this.mNumOfTabs = mNumOfTabs;

    }

    //This method return the fragment for the every position in the Adapter
    @Override
    public Fragment getItem(int position) {
        // With three tabs the order is description, additional information, reviews. With any
        // other count the second tab is reviews.
        switch (position) {
            case 0:
                try {
                    return new DescriptionTabFragment(mMainObject.getString("description"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            case 1:
                // Only a count of exactly 3 shows the additional-information tab.
                if (mNumOfTabs == 3) {
                    try {
                        return new FeaturedTabFragment(mMainObject.getJSONArray("additionalInformation"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                } else {
                    return new ReviewsTabFragment(mContext, mMainObject);
                }
            case 2:
                return new ReviewsTabFragment(mContext, mMainObject);
            default:
                return new ReviewsTabFragment(mContext, mMainObject);
        }
        // A product without a description or additional-information list gets an empty tab.
        return position == 0 ? new DescriptionTabFragment("") : new FeaturedTabFragment(new JSONArray());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence pageTitle;
        switch (position) {
            case 0:
                pageTitle = mTitles[position];
                break;
            case 1:
                // With two tabs, position 1 shows mTitles[2], which matches the reviews fragment
                // returned by getItem.
                pageTitle = (mNumOfTabs == 3) ? mTitles[position] : mTitles[position + 1];
                break;
            case 2:
                pageTitle = mTitles[position];
                break;
            default:
                pageTitle = mTitles[position];
                break;
        }
        return pageTitle;
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        // This count alone decides how many tabs exist. Positions from 2 upward all map to
        // reviews.
        return mNumOfTabs;
    }
}
