package com.teltevik.quick.action;

import android.graphics.drawable.Drawable;

import com.teltevik.IconData;

/**
 * One item of a QuickAction: an id, an optional title and icon, a caller's tag, and the icon's data
 * for the lock handling.
 */
public class ActionItem {
	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;
	private final Object mTag;
	private final IconData mIconData;

	public ActionItem(int actionId, String title, Drawable icon, Object tag, IconData iconData) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
		mTag = tag;
		mIconData = iconData;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public Object getTag() {
		return mTag;
	}

	public IconData getIconData() {
		return mIconData;
	}

	/** A sticky item would leave the popup open when picked; no caller makes one, so every pick closes it. */
	public boolean isSticky() {
		return false;
	}
}
