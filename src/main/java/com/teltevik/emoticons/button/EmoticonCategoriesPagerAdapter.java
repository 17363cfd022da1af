/*
 * Backs the top-level emoticon pager with one page per super category, taken in order from the
 * data parser of the locked-icon helper. Each page inflates a layout holding a vertical
 * directional pager of icon families, fed by an EmoticonFamiliesPagerAdapter, and a circle
 * indicator. The "Recent" category is built differently: its single "default" family lists the
 * genius icons first, then the recent icon ids resolved through the parser. Tab icons are resolved
 * during construction into a static array indexed like the categories. The shared
 * LastPagesLocation records the selected family page and restores it when the remembered category
 * page is rebuilt.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.JsonParser;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoticonCategoriesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase implements IconPagerAdapter {


    /**
     * Compared case-insensitively against category names, here and in
     * EmoticonFamiliesPagerAdapter, to detect the recents category.
     */
    static final String RECENT = "Recent";

    /**
     * Static, so every instance reads the array built by the latest constructor that found
     * categories; entry i is the tab icon of category i.
     */
    private static Drawable[] ICONS_FOR_TABS = null;
    private static final String TAG = "EmoticonCategoriesPagerAdapter";

    private String[] mSuperCategoriesInOrder;
    private TeltevikLockedIconHelper mLockedIconHelper;
    private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;

    /**
     * Icons shown ahead of the recents on the Recent page; never null after construction, since a
     * null argument becomes an empty list.
     */
    private List<IconData> mIconsForGenious = null;


    public EmoticonCategoriesPagerAdapter(TeltevikLockedIconHelper lockedIconHelper, TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, Context context, List<IconData> iconsForGenious) {
        // Exceptions below are logged and swallowed, so the adapter can exist with only some
        // fields set; getCount reports zero while the category array is null.
        super(TAG, AdapterType.Category, 0, 0, null);
        try {
            mLockedIconHelper = lockedIconHelper;
            mLastPagesLocation = lastPagesLocation;
            mIconsForGenious = iconsForGenious == null? new ArrayList<IconData>() : iconsForGenious;
            mSuperCategoriesInOrder = mLockedIconHelper.getDataParser().getIconSuperCategoriesInOrder();
            // With no categories the tab icons are not rebuilt, leaving any array from an earlier
            // instance in place, and getCount returns 0.
            if (mSuperCategoriesInOrder == null || mSuperCategoriesInOrder.length == 0) {
                Log.e(true, TAG, "No Icon categories in parser");
                return;
            }
            calculateIconsForTabs(lockedIconHelper, context);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in constructor", ex);
        }
    }

    @Override
    public int getCount() {
        if (mSuperCategoriesInOrder == null)
            return 0;
        return mSuperCategoriesInOrder.length;
    }

    /**
     * Out-of-range positions land in the catch and yield "EMPTY", e.g. position 4 when there are
     * four categories.
     */
    public String getCategoryName(int position) {
        try {
            return mSuperCategoriesInOrder[position];
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getCategoryName", ex);
            return "EMPTY";
        }
    }

    @Override
    public Drawable getIconDrawable(int index) {
        // Negative and too-large indexes are both clamped to 0 rather than failing, so with five
        // icons index 7 returns the first tab's icon; null comes back only when no icon array has
        // been built yet.
        if (index < 0) {
            Log.e(true, TAG , "index < 0 - " + index);
            index = 0;
        }
        if (ICONS_FOR_TABS == null) {
            Log.e(true, TAG , "ICONS_FOR_TABS is null. index is: " + index);
            return null;
        }
        if (index >= ICONS_FOR_TABS.length) {
            Log.e(true, TAG , "index >= ICONS_FOR_TABS.length. Index:" + index + " . Length: " + ICONS_FOR_TABS.length);
            index = 0;
        }
        return ICONS_FOR_TABS[index];
    }

    @Override
    public int getItemPosition(Object object) {
        try {
            InstantiatedViewHolder ivh = (InstantiatedViewHolder) object;
            String category = getCategoryName(ivh.position);
            // POSITION_NONE makes the pager drop and rebuild the page, so each rebuild rereads the
            // recent icons instead of keeping a stale list.
            boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
            if (isRecentsCategory) {
                // The recents page is always recreated
                return POSITION_NONE;
            }
            return super.getItemPosition(ivh);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getItemPosition", ex);
            // A holder of the wrong type also fails the cast and leads to a rebuild.
            return POSITION_NONE;
        }
    }


    @Override
    protected View instantiateItem(View collection) {
        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent view; any failure is logged and reported as null.
            View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icon_families_pager, null);
            return layout;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
            return null;
        }
    }

    @Override
    protected void onHolderCreated(InstantiatedViewHolder ivh) {
        // Nothing is needed when a holder is made; all wiring happens in instantiateItemInternal.
        return;
    }

    @Override
    protected void instantiateItemInternal(InstantiatedViewHolder ivh) {
        View layout = ivh.view;
        String category = getCategoryName(ivh.position);
        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager)layout.findViewById(R.id.teltevik_ebp_icon_families_pager);
        // Keeps one neighbouring family page alive on each side.
        pager.setOffscreenPageLimit(1);
        ivh.pager = pager;
        boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
        // Stays empty when there are neither recents nor genius icons, giving the families adapter
        // an empty map and so zero family pages.
        HashMap<String, IconData[]> recentIcons = new HashMap<String, IconData[]>();
        if (isRecentsCategory) {
            // Genius icons go first, so the count passed below equals the number of leading slots
            // they fill; recents follow in the newest-first order getRecentIcons returns.
            if (!TeltevikRecentIconsManager.isEmpty() || mIconsForGenious.size() > 0) {
                ArrayList<IconData> iconsForGenAndRecent = new ArrayList<IconData>();
                iconsForGenAndRecent.addAll(mIconsForGenious);
                String[] recentIconIds = TeltevikRecentIconsManager.getRecentIcons();
                JsonParser parser = mLockedIconHelper.getDataParser();
                for (String id: recentIconIds) {
                    // Ids are stored as decimal strings by TeltevikRecentIconsManager.
                    IconData idata = parser.getIconById(Integer.parseInt(id));
                    if (idata == null) {
                        // Ids the parser no longer knows are skipped, so the list can be shorter
                        // than the recents stack.
                        Log.w(true, TAG, "No icon for id even though it is in the recents list: " + id);
                    } else {
                        iconsForGenAndRecent.add(idata);
                    }
                }
                // All genius and recent icons go into one family keyed "default", so the Recent
                // tab has a single family page.
                recentIcons.put("default", iconsForGenAndRecent.toArray(new IconData[iconsForGenAndRecent.size()]));
            }
        }
        HashMap<String, IconData[]> data = isRecentsCategory? recentIcons : mLockedIconHelper.getDataParser().getIconsByFamilyInSuperCategory(category);
        // The adapter gets this category's position, used to match LastPagesLocation for its own
        // restore, and this adapter as its parent.
        EmoticonFamiliesPagerAdapter adapter = new EmoticonFamiliesPagerAdapter(data, category, ivh.position, mLockedIconHelper, isRecentsCategory, mIconsForGenious.size(), mLastPagesLocation, this);
        pager.setAdapter(adapter);

        pager.setOrientation(LinearLayout.VERTICAL);
        CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icon_families_pager_indicator);
        indicator.setViewPager(pager);
        indicator.setOrientation(LinearLayout.VERTICAL);
        // Each family page the user selects is stored as the remembered family page.
        indicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    mLastPagesLocation.setFamilyPage(position);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }
        });
        // Only the category that was last shown restores its family page; others stay at the
        // pager's default page.
        if (mLastPagesLocation.getCategoryPage() == ivh.position) {
            indicator.setCurrentItem(mLastPagesLocation.getFamilyPage());
        }
        // Marks the holder as fully wired.
        ivh.instantiated = true;
    }

    private void calculateIconsForTabs(TeltevikLockedIconHelper lockedIconHelper, Context context) {
        // Built in a local array and assigned at the end, so the static field is replaced in one
        // step.
        Drawable[] result = new Drawable[mSuperCategoriesInOrder.length];
        int counter = 0;
        for (String cat: mSuperCategoriesInOrder) {
            String tabIconName = lockedIconHelper.getDataParser().getSuperCategoryTabIconName(cat);
            // Three cases fall back to the same fixed drawable: no icon name for the category, no
            // package name, or a name getIdentifier cannot resolve, which it reports as 0; every
            // slot is filled either way.
            if (tabIconName == null) {
                Log.e(true, TAG, "No icon name defined for category: " + cat + " Keywords version: " + lockedIconHelper.getDataParser().getKeywordsVersion());
                result[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
            } else {
                String packageName = context.getPackageName();
                if (packageName == null) {
                    Log.e(true, TAG, "package Name is null");
                    result[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
                } else {
                    // Looks the name up as a drawable resource in the running app's package.
                    int resId = context.getResources().getIdentifier(tabIconName, "drawable", packageName);
                    if (resId == 0) {
                        Log.e(true, TAG, "Could not find resource with name: " + tabIconName + " for tab icon of category: " + cat);
                        result[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
                    } else {
                        result[counter] = context.getResources().getDrawable(resId);
                    }
                }
            }
            // Keeps result aligned with mSuperCategoriesInOrder, so getIconDrawable(i) matches
            // getCategoryName(i).
            counter++;
        }
        ICONS_FOR_TABS = result;
    }

}
