/*
 * Builds pager pages in two steps so that bitmaps can be loaded only for the page the user sees.
 * instantiateItem has the subclass inflate a page view, adds it to the pager and wraps it in an
 * InstantiatedViewHolder, which the pager then uses as the page's key object. On devices not
 * flagged low-memory, the holder is filled at once. Otherwise filling waits until setPrimaryItem
 * picks the page while every ancestor adapter shows this adapter as its primary child, and the
 * other pages' bitmaps are recycled. Filled holders are kept by position in viewHolders, which the
 * regenerate and recycle passes walk.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;
import teltevik.android.support.v4.view.PagerAdapter;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
* For low memory devices: only the "primary" page will be fully instantiated in every Pager adapter (primary child page if it is adapter of a family tab)
* */

abstract class EmoticonsOnDemandPagerAdapterBase extends PagerAdapter {
	private String mName;
	/**
	 * Holds only holders that have been filled, keyed by page position; it stays null until the
	 * first finishInstantiateItemInternal call.
	 */
	private HashMap<Integer, InstantiatedViewHolder> viewHolders;

	/**
	 * Stays -1 until setPrimaryItem runs; regeneratePrimaryItem does nothing while it is negative.
	 */
	private int mPrimaryPosition = -1;
	private AdapterType mAdapterType;

	private int mTabNumber;

	private EmoticonsOnDemandPagerAdapterBase mParent;

	private int mFamilyNumber;

	enum AdapterType {
		Category, Family, Table
	}

	/**
	 * tabNumber and familyNumber identify this adapter inside its parent's pages; a null parent
	 * makes setPrimaryItem skip the visibility check.
	 */
	EmoticonsOnDemandPagerAdapterBase(String name, AdapterType adapterType, int tabNumber, int familyNumber, EmoticonsOnDemandPagerAdapterBase parent) {
		mName = name;
		mAdapterType = adapterType;
		mTabNumber = tabNumber;
		mFamilyNumber = familyNumber;
		mParent = parent;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		try {
			Log.i(mName, "Instatiating item to be in position: " + position);
			// Exceptions from the subclass or from the cast below reach the catch, which returns
			// null; later methods treat a null holder as absent.
			View view = instantiateItem(collection);

			((TeltevikDirectionalViewPager) collection).addView(view);

			InstantiatedViewHolder holder = new InstantiatedViewHolder(position, view);
			onHolderCreated(holder);
			// The holder, not the view, is the object later passed back to setPrimaryItem,
			// destroyItem and isViewFromObject.
			return holder;

		} catch (Throwable ex) {
			Log.e(true, mName, "Caught Exception in instantiateItem", ex);
			return null;
		}
	}

	/**
	 * On low-memory devices the holder stays unfilled until it becomes primary.
	 */
	protected void onHolderCreated(InstantiatedViewHolder holder) {
		if (!TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			instantiateItemInternal(holder);
			finishInstantiateItemInternal(holder);
			holder.instantiated = true;
		}
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {

		try {
			Log.i(mName, "Setting primary item to be in position: " + position);

			// This is recorded before the visibility check, so a hidden adapter still answers
			// isChildVisible correctly for its children.
			mPrimaryPosition = position;

			// Example: a Table adapter with tabNumber 3 under a Category whose primary page is 2
			// returns here, so no page is filled while its tab is off screen.
			if (mParent != null && !mParent.isChildVisible(mFamilyNumber, mTabNumber)) {
				Log.i(mName, "ignored..");
				return;
			}

			if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
				recycleImagesInOtherPositions(position);
			}

			InstantiatedViewHolder holder = (InstantiatedViewHolder) object;

			if (holder == null) {
				return;
			}

			// The first time a page is primary it is filled; on later turns it is regenerated,
			// which restores icons that a recycle pass blanked.
			if (!holder.instantiated) {
				instantiateItemInternal(holder);
				finishInstantiateItemInternal(holder);
				holder.instantiated = true;
			}

			else {
				regeneratePrimaryItem();
			}

		} catch (Throwable ex) {
			Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
		}

	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
		try {
			Log.i(mName, "destroying item number: " + position);
			InstantiatedViewHolder holder = (InstantiatedViewHolder) object;

			if (holder == null) {
				Log.e(true, mName, "destroying a null holder: " + object + " in position: " + position);
				return;
			}
			((TeltevikDirectionalViewPager) collection).removeView(holder.view);
			// Dropping the entry keeps the recycle passes away from a view that has left the
			// pager.
			viewHolders.remove(position);
			if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice() && holder.instantiated) {
				recycleBitmapsInPosition(holder);
			}

		} catch (Throwable ex) {
			Log.e(true, mName, "Caught Exception in destroyItem", ex);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		try {
			if (object == null) {
				return false;
			}
			if (view == ((InstantiatedViewHolder) object).view) {
				return true;
			} else {
				return false;
			}
		}

		catch (Throwable ex) {
			Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
			return false;
		}
	}

	/**
	 * Walks every filled holder; recycleBitmapsInPosition reaches this on a nested pager's
	 * adapter.
	 */
	void recycleAllBitmaps() {
		// We might get here from calling from destroyItem before any call to instantiateItem
		if (viewHolders == null) {
			return;
		}

		for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
			if (entry.getValue().instantiated) {
				recycleBitmapsInPosition(entry.getValue());
			}
		}
	}

	// Recycle bitmap, set all images in that position to null
	protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
		((EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter()).recycleAllBitmaps();
	}

	// Generates all the items IN THAT POSITION
	protected void regenerateItem(InstantiatedViewHolder holder) {
		if (holder == null) {
			Log.e(true, mName, "Trying to regenerate a null holder");
			return;
		}

		// finishInstantiateItemInternal sets adapter only when the holder has a nested pager.
		EmoticonsOnDemandPagerAdapterBase primaryChild = holder.adapter;
		if (primaryChild == null) {
			Log.e(true, mName, "primary child is null");
			return;
		}

		primaryChild.regeneratePrimaryItem();
	}

	protected abstract View instantiateItem(View collection);

	protected abstract void instantiateItemInternal(InstantiatedViewHolder holder);

	private void recycleImagesInOtherPositions(int position) {
		if (viewHolders == null) {
			return;
		}

		for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
			// Example: with primary 1 and filled holders 0, 1 and 2, pages 0 and 2 are recycled.
			if (entry.getKey() != position && entry.getValue().instantiated) {
				recycleBitmapsInPosition(entry.getValue());
			}
		}
	}

	// Regenerates the child in the primary position
	private void regeneratePrimaryItem() {
		if (mPrimaryPosition < 0) {
			return;
		}

		if (viewHolders == null) {
			return;
		}

		regenerateItem(viewHolders.get(mPrimaryPosition));
	}

	@SuppressLint("UseSparseArrays")
	private void finishInstantiateItemInternal(InstantiatedViewHolder holder) {
		if (viewHolders == null) {
			viewHolders = new HashMap<Integer, InstantiatedViewHolder>();
		}

		if (holder.pager != null) {
			holder.adapter = (EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter();
		}

		viewHolders.put(holder.position, holder);

	}

	class InstantiatedViewHolder {
		boolean instantiated = false;
		boolean iconsCleared;
		EmoticonsOnDemandPagerAdapterBase adapter;
		TeltevikDirectionalViewPager pager;
		int position;
		View view;
		ArrayList<Drawable> images;

		public InstantiatedViewHolder(int pos, View v) {
			this.position = pos;
			this.view = v;
		}
	}

	private boolean isChildVisible(int familyNumber, int tabNumber) {

		// A Category finds a child visible when that child's tab is primary. A Family needs its
		// own primary to be that family and its parent to show the tab as well. Any other type
		// answers false.
		switch (mAdapterType) {
		case Category:
			if (tabNumber == mPrimaryPosition) {
				return true;
			}
			return false;

		case Family:
			if (familyNumber == mPrimaryPosition) {
				return mParent.isChildVisible(familyNumber, tabNumber);
			}

			return false;

		default:
			return false;
		}

	}
}
