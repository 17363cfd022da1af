package com.teltevik.data;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.Log;

/**
 * Shared by the icon lists (suggestions popup, emoticons button): shows which icons are locked
 * and lets a click on an icon through only when the store says the icon may be used. The credits
 * store itself is not part of this build, so its balance views stay as the layouts set them.
 */
public class TeltevikLockedIconHelper {

    private static final String TAG = "TeltevikLockedIconHelper";
    private static final float LOCKED_ICON_ALPHA = 0.5f;

    public interface OnItemContainingLockedIconClickListener {
        void onItemClick(Object iconClickContext);
    }

    public interface OnStoreAboutToLaunchListener {
        void onStoreAboutToLaunch();

        void onStoreClosing();
    }

    private JsonParser mParser;
    private OnItemContainingLockedIconClickListener mItemClickListener;
    private Context mContext;
    private String mSource;

    /**
     * @param source names the list in the logs, e.g. "SP" (suggestions popup) or "IOD" (icons on
     *               demand)
     */
    public TeltevikLockedIconHelper(JsonParser parser, OnItemContainingLockedIconClickListener itemClickListener,
                                    OnStoreAboutToLaunchListener storeListener, TextView creditsBalance, PopupWindow window,
                                    View anchor, boolean showCreditsLabel, Context context, String source) {
        mParser = parser;
        mItemClickListener = itemClickListener;
        mContext = context;
        mSource = source;
    }

    public JsonParser getDataParser() {
        return mParser;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A locked icon that may not be used shows its lock over a dimmed image; any other icon shows
     * no lock. Without an icon the lock is hidden and the image left as it is.
     */
    public void setIconAndLockVisibility(ImageView image, ImageView lock, IconData icon) {
        if (icon == null) {
            lock.setVisibility(View.GONE);
            return;
        }
        boolean locked = !TeltevikStoreManager.isIconUnlocked(icon);
        lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        image.setAlpha(locked ? LOCKED_ICON_ALPHA : 1f);
    }

    /**
     * An icon that may be used goes to the item click listener with the click context. A locked
     * one is not picked: the store that would unlock it is not part of this build.
     */
    public void onIconClicked(ImageView image, ImageView lock, IconData icon, Object iconClickContext) {
        if (TeltevikStoreManager.isIconUnlocked(icon)) {
            setIconAndLockVisibility(image, lock, icon);
            mItemClickListener.onItemClick(iconClickContext);
            return;
        }
        Log.i(TAG, "Icon " + icon + " in " + mSource + " is locked and not paid, and there is no store to unlock it");
    }
}
