/*
 * Pager adapter for the innermost level, which shows icons as pages of fixed-size tables. Row and
 * cell counts come from inflating the table layout for the current small-icons setting and are
 * shared through static fields; getCount divides the icon count by cells per page and rounds up.
 * instantiateItemInternal fills a page's cells from the matching slice of mEmoticons, and cells
 * past the last icon are kept invisible. On low-memory devices pages start blank and are blanked
 * again when recycled, and regenerateItem refills them. A click on a cell passes the icon, page,
 * row and column to the locked-icon helper.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;

import java.util.ArrayList;

public class EmoticonsPagerAdapterWithTable extends EmoticonsOnDemandPagerAdapterBase {

	private static final String TAG = "EmoticonsPagerAdapterWithTable";

	/**
	 * Icons in display order; page p shows indices from p * NO_OF_EMOTICONS_PER_PAGE up to the
	 * next page's first index.
	 */
	private IconData[] mEmoticons;
	private TeltevikLockedIconHelper mLockedIconHelper;

	/**
	 * Shared by all instances and measured from the inflated layout; 0 means not yet measured.
	 * They are measured again when the small-icons setting no longer matches the measured layout.
	 */
	private static int NO_OF_ROWS = 0;
	private static int NO_OF_CELLS_IN_ROW = 0;
	private static int NO_OF_EMOTICONS_PER_PAGE = 0;
	private static boolean sMeasuredWithSmallIcons;

	private String mTabName;
	private boolean mIsRecentsTab;

	private String mFamilyName;

	/**
	 * Number of leading icons in the recents tab that the click context marks as genius icons.
	 */
	private int mNumberOfGeniousIcons;

	private int mFamilyNumber;

	private int mTabNumber;

	@SuppressLint("UseSparseArrays")
	public EmoticonsPagerAdapterWithTable(IconData[] emoticons, TeltevikLockedIconHelper lockedIconHelper, String familyName, int familyNumber, String tabName,
			int tabNumber, boolean isRecentsTab, int numberOfGeniousIcons, EmoticonsOnDemandPagerAdapterBase parent) {
		// The name joins tab and family numbers, for example tab 2 and family 1 give a name ending
		// in -2-1, and the base uses it as its log tag.
		super("EmoticonsPagerAdapterWithTable-" + tabNumber + "-" + familyNumber, AdapterType.Table, tabNumber, familyNumber, parent);
		this.mEmoticons = emoticons;
		this.mLockedIconHelper = lockedIconHelper;
		this.mFamilyName = familyName;
		this.mFamilyNumber = familyNumber;
		this.mTabName = tabName;
		this.mTabNumber = tabNumber;
		this.mIsRecentsTab = isRecentsTab;
		this.mNumberOfGeniousIcons = numberOfGeniousIcons;

		boolean useSmallIcons = TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup;
		// The table is measured when nothing has been measured yet or the setting has changed
		// since; the new statics then apply to every instance, including ones built earlier.
		if (NO_OF_ROWS == 0 || sMeasuredWithSmallIcons != useSmallIcons) {
			sMeasuredWithSmallIcons = useSmallIcons;
			LayoutInflater inflater = (LayoutInflater) lockedIconHelper.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout table = (TableLayout) inflater
					.inflate(
							useSmallIcons ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons
									: R.layout.teltevik_emoticons_button_popup_emoticons_table, null);
			NO_OF_ROWS = table.getChildCount();
			// Assumes that every row has as many cells as the first row.
			NO_OF_CELLS_IN_ROW = ((TableRow) table.getChildAt(0)).getChildCount();
			NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
		}

	}

	@Override
	public int getCount() {
		try {
			// Example: 50 icons with 4 rows of 7 cells, so 28 per page, give ceil(50 / 28) = 2
			// pages; a null array gives 0.
			return mEmoticons == null ? 0 : (int) Math.ceil((double) mEmoticons.length / NO_OF_EMOTICONS_PER_PAGE);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in getCount", ex);
			return 0;
		}
	}

	@Override
	protected View instantiateItem(View collection) {
		try {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout that the counts were measured from, so its rows and cells match them.
			TableLayout table = (TableLayout) inflater
					.inflate(
							sMeasuredWithSmallIcons ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons
									: R.layout.teltevik_emoticons_button_popup_emoticons_table, null);

			return table;
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
			return null;
		}
	}

	protected void onHolderCreated(InstantiatedViewHolder holder) {
		if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			// Blanking before super.onHolderCreated leaves iconsCleared true, which
			// instantiateItemInternal needs before it will fill the page later.
			putBlankImagesInAllCells(holder);
		}
		// meant to be called after putting blank images for low-memory devices
		super.onHolderCreated(holder);
	}

	@Override
	protected void instantiateItemInternal(InstantiatedViewHolder holder) {
		// A filled holder is refilled only after putBlankImagesInAllCells has cleared it; a new
		// holder passes because instantiated is still false.
		if (holder.instantiated && !holder.iconsCleared) {
			return;
		}
		TableLayout table = (TableLayout) holder.view;
		// Example: page 1 with 28 per page starts at index 28; with 50 icons it takes indices 28
		// to 49 and pads 6 nulls.
		int initialPosition = holder.position * NO_OF_EMOTICONS_PER_PAGE;
		ArrayList<IconData> emoticonsInAPage = new ArrayList<IconData>();
		if (mEmoticons != null) {
			for (int i = initialPosition; i < initialPosition + NO_OF_EMOTICONS_PER_PAGE && i < mEmoticons.length; i++) {
				emoticonsInAPage.add(mEmoticons[i]);
			}
		}

		// Pad the rest of the page with empty cells
		for (int i = emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++) {
			emoticonsInAPage.add(null);
		}

		// A fresh list for this fill; recycleBitmapsInPosition later recycles exactly these
		// drawables.
		holder.images = new ArrayList<Drawable>();

		for (int i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
				// Cell index in reading order: row 1, cell 3 with 7 cells per row gives 10, which
				// also indexes the page's icon list.
				final int position = i * NO_OF_CELLS_IN_ROW + j;
				setupCell(emoticonsInAPage.get(position), row.getChildAt(j), holder, position, emoticonsInAPage.get(0));
			}
		}

		holder.instantiated = true;
		holder.iconsCleared = false;
	}

	@Override
	protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
		for (Drawable d : holder.images) {
			if (d == null) {
				continue;
			}

			// The cast assumes the cache returns BitmapDrawables; drawables without a bitmap are
			// skipped.
			BitmapDrawable bd = (BitmapDrawable) d;
			Bitmap b = bd.getBitmap();
			if (b == null) {
				continue;
			}
			b.recycle();
			Log.v(TAG, "recycled bitmap");
		}

		holder.images.clear();
		// Blanking sets iconsCleared, so the next regenerateItem fills this page again.
		putBlankImagesInAllCells(holder);
	}

	// Generates all the items IN THAT POSITION
	@Override
	protected void regenerateItem(InstantiatedViewHolder holder) {
		if (holder == null) {
			Log.e(true, TAG, "Trying to regenerate a null holder");
			return;
		}

		// Refills the cells of this page directly, where the base version asks a nested pager's
		// adapter to regenerate.
		instantiateItemInternal(holder);
	}

	private void setupCell(final IconData icon, View cell, final InstantiatedViewHolder holder, final int position, IconData firstIconInTable) {
		final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
		final ImageView image = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
		final JsonParser parser = mLockedIconHelper.getDataParser();
		String path = icon == null ? null : icon.getFileName();

		if (path == null) {
			lock.setVisibility(View.GONE);
			// Empty cells get the image of the first icon, kept invisible
			Drawable d = null;
			String pathOfFirstIconInTable = firstIconInTable == null ? null : firstIconInTable.getFileName();
			if (pathOfFirstIconInTable == null) {
				Log.e(true, TAG, "First icon in table's path is null: " + (firstIconInTable == null ? null : firstIconInTable.id));
			}
			d = getImage(pathOfFirstIconInTable);
			if (d == null) {
				Log.e(true, TAG, "Icon does not exist even though it is in the map. Icon name: " + (icon == null ? null : icon.getFileName()) + ". keywords version: " + parser.getKeywordsVersion());
			}
			image.setImageDrawable(d);
			holder.images.add(d);

			// INVISIBLE rather than GONE keeps the empty cell's space, so the row keeps its
			// layout; empty cells get no click listener here.
			image.setVisibility(View.INVISIBLE);
			return;
		}

		Drawable d = getImage(path);
		if (d == null) {
			Log.e(true, TAG, "Icon does not exist even though it is in the map. Icon name: " + path + ". keywords version: " + parser.getKeywordsVersion());
		}
		image.setImageDrawable(d);
		holder.images.add(d);

		// The helper decides how the image and the lock look for this icon.
		mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);

		cell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Example: page 2, cell 5 with 28 per page is icon 61; in a recents tab with
					// 10 genius icons it is not a genius icon.
					final int iconNumber = NO_OF_EMOTICONS_PER_PAGE * holder.position + position;
					final boolean isGeniousIcon = mIsRecentsTab ? iconNumber < mNumberOfGeniousIcons : false;
					// Row and column are 1-based, as is position + 1 below: cell 10 with 7 cells
					// per row is row 2, column 4.
					int row = (position / NO_OF_CELLS_IN_ROW) + 1;
					int column = (position % NO_OF_CELLS_IN_ROW) + 1;

					mLockedIconHelper.onIconClicked(image, lock, icon, new EmoticonsButtonIconClickContext(icon, mIsRecentsTab, isGeniousIcon, mTabName, mTabNumber,
							mFamilyName, mFamilyNumber, holder.position, position + 1, NO_OF_EMOTICONS_PER_PAGE, row, column, NO_OF_ROWS, NO_OF_CELLS_IN_ROW));
					Log.i(TAG, "Clicked on table item in position: " + position);

				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + position, ex);
				}

			}

		});
	}

	private void putBlankImagesInAllCells(InstantiatedViewHolder holder) {

		// The page is already blank; the flag is set back to false only when
		// instantiateItemInternal fills the page.
		if (holder.iconsCleared) {
			return;
		}
		TableLayout table = (TableLayout) holder.view;

		for (int i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {

				View cell = row.getChildAt(j);
				ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
				ImageView image = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
				lock.setVisibility(View.GONE);
				// Only images and lock visibility are reset; the click listeners stay on the
				// cells.
				image.setImageDrawable(null);
			}
		}
		holder.iconsCleared = true;

	}

	private Drawable getImage(String path) {
		// Loads the icon by file name from the shared drawable cache at wrap-content size.
		return TeltevikDrawablesCache.getDrawable(path, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, "emoticons_grid");
	}

}
