package com.teltevik.quick.action;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.blur.ContextualBubbleFrameLayout;
import com.teltevik.blur.ContextualBubbleView;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Popup window, shows action list as icon and text. Used for the contextual
 * suggestion tray.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    /** How the track (bubble) will animate at opening */
    public static final int ANIM_GROW_FROM_LEFT = 1, ANIM_GROW_FROM_RIGHT = 2, ANIM_GROW_FROM_CENTER = 3, ANIM_AUTO = 4;

    /** Tag to log all instances of this class */
    private static final String TAG = "Quick Action";

    private TeltevikLockedIconHelper mLockedIconHelper;
    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;
    private View mAnchor;
    private TextView mCreditsBalance;

    private LayoutInflater inflater;

    /** Intrinsic popup data and settings */
    private ViewGroup mTrack;

    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
    private boolean mAnimateTrack;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    /**
     * mChildPos is the next insertion index in mTrack. It advances once per addActionItem(),
     * together with mActionItemList, so a captured position also indexes mActionItemList.
     */
    private int mAnimStyle, mChildPos;

    /** Tracks animation for popup window */
    private Animation mTrackAnim;

    /**
     * Listener for item click
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Constructor
     * 
     * @param context Context
     */
    public QuickAction(Context context, View anchor, JsonParser jsonParser, boolean showCreditsLabel) {
        super(context);
        mAnchor = anchor;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.teltevik_rail);

        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                try {
                    // Cubic Bezier easing of the track animation
                    return (float) bezierPoint(0.56, 1.8, 1.0, 1.0, t);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in getInterpolation", ex);
                    // Falls back to linear easing, so a failure never stops the animation.
                    return t;
                }
            }
        });

        // mAnchor must already be assigned, because setRootViewId() hands it to the bubble view as
        // the view drawn behind the popup.
        setRootViewId(R.layout.teltevik_contextual_suggestions_popup);

        mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {

            @Override
            public void onItemClick(Object iconClickContext) {
                // This class only hands QuickActionIconClickContext objects to the helper, which
                // makes the cast hold.
                QuickActionIconClickContext context = (QuickActionIconClickContext) iconClickContext;
                callItemClickListener(context);
            }
        };

        // mCreditsBalance and mWindow are read here, so setRootViewId() above must run first.
        // Otherwise the helper would receive a null balance view.
        mLockedIconHelper = new TeltevikLockedIconHelper(jsonParser, mOnItemContainingLockedIconClickListener, null,
                mCreditsBalance, mWindow, mAnchor, showCreditsLabel, mContext, "SP");

        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = true;
        mChildPos = 0;

        // Registers this object with the underlying window, so every dismissal path goes through
        // onDismiss(). The instance then leaves the open set before the caller's own dismiss
        // listener runs.
        super.setOnDismissListener(this);
    }

    /**
     * Cubic Bezier in one dimension. With the control values used above (0.56, 1.8, 1.0, 1.0), t=0
     * gives 0.56 and t=1 gives 1.0. At t=0.5 it gives 0.07+0.675+0.375+0.125=1.245, so the track
     * starts part way in and overshoots before settling.
     */
    public static double bezierPoint(double p0, double p1, double p2, double p3, double t) {
        return ((1 - t) * (1 - t) * (1 - t) * p0) + (3 * (1 - t) * (1 - t) * t * p1) + (3 * (1 - t) * t * t * p2)
                + (t * t * t * p3);

    }

    private class QuickActionIconClickContext {
        public int actionId;
        public int pos;
        public View clickedOnActionItem;

        public QuickActionIconClickContext(View clickedOnActionItem, int pos, int actionId) {
            super();
            this.actionId = actionId;
            this.pos = pos;
            this.clickedOnActionItem = clickedOnActionItem;
        }
    }

    /**
     * @param index
     * @see java.util.List#get(int)
     */
    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    /**
     * Set root view.
     * 
     * @param id Layout resource id
     */
    public void setRootViewId(int id) {
        mRootView = (ViewGroup) inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.teltevik_quickaction_tracks);
        mCreditsBalance = (TextView) mRootView.findViewById(R.id.teltevik_quickaction_credits_balance);

        ContextualBubbleView bubbleView = (ContextualBubbleView) mRootView
                .findViewById(R.id.teltevik_contextual_popup_blured_linear_layout);
        bubbleView.setViewBehindPopup(mAnchor);

        // The root resizes itself based on its contents
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }

    /**
     * Set animate track
     * 
     * @param mAnimateTrack flag to animate track
     */
    public void mAnimateTrack(boolean mAnimateTrack) {
        this.mAnimateTrack = mAnimateTrack;
    }

    /**
     * Set animation style
     * 
     * @param mAnimStyle animation style, default is set to ANIM_AUTO
     */
    public void setAnimStyle(int mAnimStyle) {
        this.mAnimStyle = mAnimStyle;
    }

    /**
     * Add action item
     * 
     * @param action {@link ActionItem}
     */
    public void addActionItem(ActionItem action) {
        mActionItemList.add(action);

        String title = action.getTitle();

        Drawable icon = action.getIcon();

        View container = inflater.inflate(R.layout.teltevik_contextual_suggestions_popup_emoticon_item, null);

        final ImageView lock = (ImageView) container.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        final ImageView img = (ImageView) container.findViewById(R.id.teltevik_action_item_icon);
        TextView text = (TextView) container.findViewById(R.id.teltevik_action_item_title);

        ViewGroup.LayoutParams lp = img.getLayoutParams();
        lp.width = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth;
        lp.height = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight;
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setLayoutParams(lp);

        // A null icon or title hides that view instead of leaving an empty slot.
        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // The icon sizes set above are already in place when the helper decides the icon and lock
        // state.
        mLockedIconHelper.setIconAndLockVisibility(img, lock, action.getIconData());

        // Captured before the increment below, so each click handler keeps its own item's index.
        final int position = mChildPos;

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedOnActionItem) {
                try {
                    // The item click listener is reached only through the helper's callback set up
                    // in the constructor. This handler never calls it directly.
                    mLockedIconHelper.onIconClicked(img, lock, action.getIconData(), new QuickActionIconClickContext(
                            clickedOnActionItem, position, action.getActionId()));

                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onClick on action item", ex);
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        mTrack.addView(container, mChildPos);

        mChildPos++;
    }

    /**
     * Set listener on action item click
     * 
     * @param listener interface
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Show contextual suggestions popup window. By default, it's aligned with
     * the anchor. The arrow offset parameter defines where the arrow is located
     * inside the popup window. Usually, when xoff and yoff are 0 (if the
     * contextual popup will fit over the anchor), this should be at the center
     * of the anchor. Two points are used for the offset parameter because this
     * may be outside the arrow limits
     * 
     * @param arrowCenterOffsetFromAnchorTopLeft
     *        the offset of the arrow center (X and Y) if the QA window were
     *        aligned to the anchor. Used to align this arrow center with the
     *        original anchor
     * @param arrowCenterOffsetFromAnchorBottomLeft
     *        the offset of the arrow center used when the popup is shown below
     *        the anchor
     */
    public void show(Point arrowCenterOffsetFromAnchorTopLeft, Point arrowCenterOffsetFromAnchorBottomLeft) {

        // The static set is created lazily on the first show().
        if (sOpenedQuickActions == null) {
            sOpenedQuickActions = new HashSet<QuickAction>();
        }

        // Added before the window is shown, so dismissAllOpenedQuickActions() can find it.
        sOpenedQuickActions.add(this);

        preShow();

        // Calculate the position of the arrow within the popup,
        // by calulating the display frame of the anchor, and hence, of the
        // original (non-moved) rootView
        int[] location = new int[2];

        mAnchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1]
                + mAnchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidthWithMode = mRootView.getMeasuredWidth();
        int rootHeightWithMode = mRootView.getMeasuredHeight();

        // See LinearLayout.measureHorizontal() to see the odd way of defining
        // the mode
        int rootWidth = View.MeasureSpec.getSize(rootWidthWithMode);
        int rootHeight = View.MeasureSpec.getSize(rootHeightWithMode);

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        // Horizontal position of the arrow center on the screen
        int xPosArrowCenter = anchorRect.left + arrowCenterOffsetFromAnchorTopLeft.x;

        int xPos;

        if (rootWidth > screenWidth) {
            xPos = 0; // Wider than the screen
        } else {
            // xPos centres the popup on the arrow, clamped to the screen. With screenWidth 1080
            // and rootWidth 600, an arrow at 200 gives 0. An arrow at 1000 gives 480 (1000+300 >
            // 1080), and an arrow at 540 gives 240.
            int halfWidth = rootWidth / 2;
            if (halfWidth > xPosArrowCenter)
                xPos = 0; // Location to close to left border
            else if (xPosArrowCenter + halfWidth > screenWidth)
                xPos = screenWidth - rootWidth; // Location too close to right
                                                // border
            else
                xPos = xPosArrowCenter - halfWidth; // WARNING: Assuming arrow
                                                    // center!
        }
        // But this refers to the screen coordinates. We need to translate the
        // offset
        // from the anchor!
        int xPosOffsetFromAnchor = xPos - anchorRect.left;

        boolean onTop = true;

        // Let's calculate if the roots wouldnt fit upfront if anchored at the
        // top of the screen (and pointing down)

        Rect rectgle = new Rect();
        mAnchor.getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible display frame is used as the status bar height.
        int statusBarHeight = rectgle.top;

        // The rootTop is the anchor rect top, minus the height of the
        // whole popup rect, plus the arrow's vertical offset, minus the status
        // bar height
        int rootTop = anchorRect.top - rootHeight + arrowCenterOffsetFromAnchorTopLeft.y - statusBarHeight;

        // A negative top means the bubble would reach under the status bar, so it is shown below
        // the anchor instead. Example: anchor top 400, rootHeight 300, arrow y 20 and status bar
        // 60 give 60, so it stays on top. An anchor top of 300 gives -40, so it goes below.
        if (rootTop < 0) {

            onTop = false;
        }

        // Position of the arrow center relative to the popup's left border
        int arrowCenterInRoot = xPosArrowCenter - xPos;

        // Set before showing, so this showing already opens with it.
        setAnimationStyle(screenWidth, xPosArrowCenter, onTop);

        ContextualBubbleFrameLayout bubbleLayout = ((ContextualBubbleFrameLayout) mRootView
                .findViewById(R.id.teltevik_contextual_popup_frame_layout));

        if (onTop) {
            bubbleLayout.setArrowDown(arrowCenterInRoot);
            // This offset has double meaning. It makes the bubble go up, but
            // it also
            // pulls it horizontally so the left border will be aligned to the
            // previously-calculated xPosOffsetFromAnchor
            mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, -rootHeight - anchorRect.height()
                    + arrowCenterOffsetFromAnchorTopLeft.y);
        } else {
            bubbleLayout.setArrowUp(arrowCenterInRoot);
            // A drop-down starts at the anchor's bottom. Pulling it up by the bottom-offset y puts
            // the upward arrow on that point.
            int yOff = -arrowCenterOffsetFromAnchorBottomLeft.y;
            mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, yOff);
        }

        if (mAnimateTrack) {

            // The track animation starts 50 ms before the popup animation time, so it overlaps the
            // end of the window's own animation.
            int offsetBase = mContext.getResources().getInteger(R.integer.teltevikPopupAimationTime) - 50;
            int fadeInOffset = mContext.getResources().getInteger(R.integer.teltevikContextualPopupFadeInAimationOffset);

            mTrackAnim.setStartOffset(offsetBase);
            mTrack.startAnimation(mTrackAnim);

            // Animate in every emoticon
            int numChildren = mTrack.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                // A fresh Animation is loaded per child because the start offset is stored on the
                // instance. A shared one would give every child the same offset.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.teltevik_contextual_fade_in);
                // Child i fades in at offsetBase + i * fadeInOffset. With a base of 250 and an
                // offset of 40, the fourth child (i=3) starts at 370.
                fadeInAnimation.setStartOffset(offsetBase + i * fadeInOffset);

                mTrack.getChildAt(i).startAnimation(fadeInAnimation);
            }
        }
    }

    /**
     * Show contextual suggestions popup window. Then, activate the automatic
     * closing of the window after 'popupDismissDelay' milliseconds
     * 
     * @param arrowCenterOffsetFromAnchorTopLeft see {@link #show(Point, Point)}
     * @param arrowCenterOffsetFromAnchorBottomLeft see {@link #show(Point, Point)}
     */
    public void showAndCloseAfterDelay(Point arrowCenterOffsetFromAnchorTopLeft,
            Point arrowCenterOffsetFromAnchorBottomLeft) {
        // First, show it
        show(arrowCenterOffsetFromAnchorTopLeft, arrowCenterOffsetFromAnchorBottomLeft);
        // The delayed dismiss is posted on the root view, with the delay taken from
        // TeltevikPrivateConfig.
        mRootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();

            }
        }, TeltevikPrivateConfig.getInstance().popupDismissDelay);
    }

    /**
     * Set animation style
     * 
     * @param screenWidth screen width
     * @param requestedX distance from left screen
     * @param onTop flag to indicate where the popup should be displayed.
     *        Set TRUE if displayed on top of anchor and vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // An mAnimStyle outside the four constants leaves the window's animation style unchanged.
        switch (mAnimStyle) {
        case ANIM_GROW_FROM_LEFT:
            mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left
                    : R.style.TeltevikAnimations_PopDownMenu_Left);
            break;

        case ANIM_GROW_FROM_RIGHT:
            mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right
                    : R.style.TeltevikAnimations_PopDownMenu_Right);
            break;

        case ANIM_GROW_FROM_CENTER:
            mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center
                    : R.style.TeltevikAnimations_PopDownMenu_Center);
            break;

        case ANIM_AUTO:
            // requestedX is the arrow centre on screen, not xPos. With screenWidth 1080, x ≤ 270
            // grows from the left, 271 to 809 from the centre, and 810 or more from the right.
            // Note that screenWidth/4 is integer division.
            if (requestedX <= screenWidth / 4) {
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left
                        : R.style.TeltevikAnimations_PopDownMenu_Left);
            } else if (requestedX > screenWidth / 4 && requestedX < 3 * (screenWidth / 4)) {
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center
                        : R.style.TeltevikAnimations_PopDownMenu_Center);
            } else {
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right
                        : R.style.TeltevikAnimations_PopDownMenu_Right);
            }

            break;
        }
    }

    /**
     * Set listener on window dismissed
     */
    public void setOnDismissListener(QuickAction.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {

        if (sOpenedQuickActions != null) {
            Log.d(TAG, "removing quick action from hashset of opened quick actions");
            sOpenedQuickActions.remove(this);
        }

        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    private void callItemClickListener(QuickActionIconClickContext context) {
        // The caller's listener runs before the dismiss is posted, and it may be absent.
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(this, context.pos, context.actionId);
        }

        // Dismiss the quick action, unless the item is sticky.
        if (!getActionItem(context.pos).isSticky()) {
            // Posting it allows the user to see the selection graphics and
            // "feel"(hear) the item was selected - before the dismiss
            context.clickedOnActionItem.post(new NonThrowingRunnable(TAG, "after calling onItemClick", "") {

                @Override
                public void innerRun() {
                    dismiss();

                }
            });
        }

    }

    /**
     * A persistent set of the currently-opened quick actions. This allows
     * us to iterate on these and close them when the user presses the back key
     */

    private static HashSet<QuickAction> sOpenedQuickActions;

    /**
     * If there are opened quick actions, dismiss all of them.
     * 
     * @return true if at least one showing quick action was dismissed
     */

    public static boolean dismissAllOpenedQuickActions() {
        // false when the set was never created, is empty, or holds no showing popup.
        boolean closedSomething = false;
        try {

            Log.d(TAG, "dismissing all quick actions");

            if (sOpenedQuickActions != null) {
                Log.d(TAG, "Closing opened quickactions");

                // Dismissing a QA also modifies this hashset... it throws an
                // exception.
                // So - copy it to a new one

                HashSet<QuickAction> secondary = new HashSet<QuickAction>(sOpenedQuickActions);

                for (QuickAction qa : secondary) {
                    // Only showing instances are dismissed and counted. Entries that are not
                    // showing are left in the set by this loop.
                    if (qa.isShowing()) {
                        qa.dismiss();
                        closedSomething = true;
                    } else {
                        Log.d(TAG, "An opened quickaction is not showing");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. The return value then reflects only the popups closed
            // before it.
            Log.w(true, TAG, "caught Exception while dismissing all opened quick actions", e);
        }

        return closedSomething;
    }

    /**
     * Set a touch interceptor, to receive the done button clicks when we are in
     * customize mode
     * 
     * @param oneTimeOnTouchListener the touch listener
     */
    public void setTouchInterceptor(View.OnTouchListener oneTimeOnTouchListener) {

        mWindow.setTouchInterceptor(oneTimeOnTouchListener);

    }
}
