// Stand-in for the support library's android.support.v4.view.PagerAdapter (repackaged under teltevik.):
// the View-based adapter that TeltevikDirectionalViewPager asks for its pages.
package teltevik.android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;

public abstract class PagerAdapter {

	/** getItemPosition: the item keeps its position. */
	public static final int POSITION_UNCHANGED = -1;
	/** getItemPosition: the item is gone and its page is destroyed (and made again if still in range). */
	public static final int POSITION_NONE = -2;

	private final DataSetObservable mObservable = new DataSetObservable();

	public abstract int getCount();

	/** Adds the page for position to the container and returns its key object. */
	public abstract Object instantiateItem(View container, int position);

	/** Removes the page of the key object from the container. */
	public abstract void destroyItem(View container, int position, Object object);

	/** Tells which page the user now sees. */
	public abstract void setPrimaryItem(View container, int position, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	/** Asked for each page after notifyDataSetChanged: its new position or a POSITION_ constant. */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	/** The page's title; an adapter without titles gives none (null). */
	public CharSequence getPageTitle(int position) {
		return null;
	}

	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
	}

	void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}
