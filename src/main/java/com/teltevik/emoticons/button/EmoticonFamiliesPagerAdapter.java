/*
 * Serves one category page's vertical pager with one page per icon family, taking family names
 * from the keys of the map it is given. Each family page inflates a layout with a pager of icon
 * tables, fed by an EmoticonsPagerAdapterWithTable, and a circle indicator that writes the
 * selected table number into the shared LastPagesLocation. A remembered table page is restored
 * only when both the remembered category and family match this page.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Locale;

public class EmoticonFamiliesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase {
    private static final String TAG = "EmoticonFamiliesPagerAdapter";

    /**
     * Maps family names to the icons each family page shows; the Recent tab passes a single
     * "default" family.
     */
    private HashMap<String, IconData[]> mFamiliesToIcons;
    private TeltevikLockedIconHelper mLockedIconHelper;

    /**
     * Null means no families, which getCount reports as zero; key order follows HashMap iteration,
     * not insertion or sorting.
     */
    private String[] mIconFamilies = null;
    private String mTabName;
    private int mTabNumber;
    private boolean mIsRecentsTab;
    private int mNumberOfGeniousIcons;
    private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;

    public EmoticonFamiliesPagerAdapter(HashMap<String, IconData[]> familiesToIcons, String tabName, int tabNumber, TeltevikLockedIconHelper lockedIconHelper, boolean isRecentsTab, int numberOfGeniousIcons, TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, EmoticonsOnDemandPagerAdapterBase parent) {
        // The tab number is also handed to the base class and appended to the logging tag, e.g.
        // "EmoticonFamiliesPagerAdapter-2".
        super(TAG + "-" + tabNumber, AdapterType.Family, tabNumber, 0 , parent);
        try {
            mTabName = tabName;
            mTabNumber = tabNumber;
            mIsRecentsTab = isRecentsTab;
            mNumberOfGeniousIcons = numberOfGeniousIcons;
            mLockedIconHelper = lockedIconHelper;
            mLastPagesLocation = lastPagesLocation;
            mFamiliesToIcons = familiesToIcons;
            // An empty map is an error only for a regular category; for the Recent tab it yields a
            // zero-length array, which also counts as zero pages. A null map throws here, is
            // logged, and leaves mIconFamilies null.
            if (familiesToIcons.keySet().isEmpty() && ! tabName.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
                Log.e(true, TAG, "No Icon families in category: " + tabName);
                mIconFamilies = null;
            } else {
                mIconFamilies = new String[familiesToIcons.keySet().size()];
                familiesToIcons.keySet().toArray(mIconFamilies);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in constructor", ex);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            if (mIconFamilies == null) 
                return "EMPTY";
            // The modulo wraps large positions, so with three families position 5 shows the third
            // title; a zero-length array divides by zero and falls to "EMPTY" in the catch.
            return mIconFamilies[position % mIconFamilies.length].toUpperCase(Locale.getDefault());
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getPageTitle", ex);
            return "EMPTY";
        }
    }

    @Override
    public int getCount() {
        return mIconFamilies == null? 0 : mIconFamilies.length;
    }

    @Override
    protected View instantiateItem(View collection) {
        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icons_pager, null);
            return layout;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
            return null;
        }
    }

    @Override
    protected void instantiateItemInternal(InstantiatedViewHolder ivh) {
        View layout = ivh.view;
        // Without families the page is still built, with the name "EMPTY" and a null icon array
        // for the table adapter.
        final String iconFamily = mIconFamilies == null ? "EMPTY" : mIconFamilies[ivh.position];
        IconData[] emoticons = null;
        if (mIconFamilies != null) {
            emoticons = mFamiliesToIcons.get(iconFamily);
        }

        final TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager)layout.findViewById(R.id.teltevik_ebp_icons_pager);
        // Keeps one neighbouring table page alive on each side.
        pager.setOffscreenPageLimit(1);
        ivh.pager = pager;
        // Passes through the tab name and number, the recents flag and the genius icon count
        // received from the category adapter.
        EmoticonsPagerAdapterWithTable adapter = new EmoticonsPagerAdapterWithTable(emoticons, mLockedIconHelper, iconFamily, ivh.position, mTabName, mTabNumber, mIsRecentsTab, mNumberOfGeniousIcons, this);
        pager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icons_pager_indicator);
        indicator.setViewPager(pager);

        TeltevikDirectionalViewPager.OnPageChangeListener pageChangeListener = new TeltevikDirectionalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pageNumber) {
                try {
                    mLastPagesLocation.setTableNumber(pageNumber);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }
        };
        indicator.setOnPageChangeListener(pageChangeListener);
        // Both checks are needed because LastPagesLocation holds a single table number, belonging
        // to one category and family.
        if (mLastPagesLocation.getCategoryPage() == mTabNumber && mLastPagesLocation.getFamilyPage() == ivh.position) {
            indicator.setCurrentItem(mLastPagesLocation.getTableNumber());
        }
        ivh.instantiated = true;
    }

}
