package com.teltevik.emoticons.button;

import com.teltevik.IconData;

/**
 * Where in the emoticons button popup an icon was picked: the click context that
 * EmoticonsPagerAdapterWithTable hands to the locked icon helper and that comes back to
 * TeltevikEmoticonsButtonMaker for inserting and reporting the pick.
 */
class EmoticonsButtonIconClickContext {
	final IconData icon;
	final boolean isFromRecentsTab;
	final boolean isGeniousIcon;
	final String tabName;
	final int tabNumber;
	final String familyName;
	final int familyNumber;
	/** Page of the table pager. */
	final int pageNumber;
	/** 1-based cell number in the page. */
	final int position;
	/** Cells in a page. */
	final int outOf;
	/** 1-based row and column of the cell. */
	final int row;
	final int column;
	final int numRows;
	final int numColumns;

	EmoticonsButtonIconClickContext(IconData icon, boolean isFromRecentsTab, boolean isGeniousIcon, String tabName, int tabNumber, String familyName,
			int familyNumber, int pageNumber, int position, int outOf, int row, int column, int numRows, int numColumns) {
		this.icon = icon;
		this.isFromRecentsTab = isFromRecentsTab;
		this.isGeniousIcon = isGeniousIcon;
		this.tabName = tabName;
		this.tabNumber = tabNumber;
		this.familyName = familyName;
		this.familyNumber = familyNumber;
		this.pageNumber = pageNumber;
		this.position = position;
		this.outOf = outOf;
		this.row = row;
		this.column = column;
		this.numRows = numRows;
		this.numColumns = numColumns;
	}
}
