/*
 * Turns a supplied view into a toggle that opens an emoticon picker popup at the bottom of a
 * parent layout, sized to match the soft keyboard. makeButtonTeltevikEmoticonsButton stores the
 * views and inflates the popup content once. It then wires the button's touch and click handlers
 * and installs a layout listener that keeps the keyboard height and visibility current. Each click
 * that opens the picker builds a new PopupWindow around that content, with a category pager, a
 * backspace key and the last remembered category from LastPagesLocation. Picked icons are inserted
 * into the edit text, added to recents and reported, and a static set of open popups lets any
 * caller close or query them.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikBackendClient;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class TeltevikEmoticonsButtonMaker implements TeltevikLockedIconHelper.OnStoreAboutToLaunchListener {

    private static final String TAG = "TeltevikEmoticonsButtonMaker";
    /**
     * Delay between repeated deletes while backspace is held, so a long press removes about ten
     * characters per second.
     */
    private static final long DELETE_DELAY_MILIS = 100L;

    /**
     * Pixel height used for the popup and the placeholder; only values above 100 are ever stored
     * here.
     */
    private int keyboardHeight;
    private boolean isKeyBoardVisible;

    private JsonParser mParser;
    /**
     * Last measured gap between the root view height and the visible frame; the layout listener
     * does nothing until this value changes.
     */
    private int previousHeightDiffrence = 0;

    private EmoticonCategoriesPagerAdapter mPagerAdapter;
    private TabPageIndicator mIndicator;

    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;

    private TeltevikEditText mEditText;
    private ViewGroup mParentLayout;
    private View mButton;

    private View popUpView;
    private PopupWindow popupWindow;
    private Context mContext;
    private LinearLayout emoticonsPlaceholder;
    private Teltevik.OnTeltevikEmoticonsKeyboardListener mStateChangeListener;
    private boolean mUsePadding;


    /**
     * Reset each time the popup opens and sent as the event label when it is dismissed.
     */
    private int mNumberOfEmoticonsPicked = 0;

    /**
     * The two timestamps start at different negative values so the equality test in onClick cannot
     * match before any real touch has been recorded.
     */
    private long mTimeOfLastEventThatClosedThePopup = -3L;
    private long mTimeOfLastDownEventOnEmoticonsButton = -4L;

    /**
     * Set when the popup is shown and used by onDismiss as the start of the time-in-popup
     * measurement.
     */
    protected long mStartUserInPopupTime;

    @SuppressWarnings("deprecation")
    public boolean makeButtonTeltevikEmoticonsButton(View button, LinearLayout teltevikEmoticonsButtonPlaceholder, ViewGroup parentLayout, TeltevikEditText editText, Teltevik.OnTeltevikEmoticonsKeyboardListener listener, boolean usePadding) {
        try {
            Log.i(TAG, "Making Teltevik Emoticons Button");

            if (button == null) {
                Log.w(false, TAG, "There is no button yet in the parent layout, so not setting up anything");
                return false;
            }

            if (editText == null) {
                Log.w(false, TAG, "There is no TeltevikEditText yet to attach to the emoticons on demand button, so icons that are picked will not go anywere..");
            }

            // A null edit text is still stored; the insert, backspace and soft-keyboard paths
            // check it or are only installed when it is non-null.
            mEditText = editText;

            mParentLayout = parentLayout;
            // A null parentLayout fails here, is caught below and the method returns false, before
            // any listener is attached.
            mContext = mParentLayout.getContext();
            mButton = button;
            mStateChangeListener = listener;
            mUsePadding = usePadding;

            emoticonsPlaceholder = teltevikEmoticonsButtonPlaceholder;
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated once per setup; every PopupWindow created later in setupPopUpView wraps
            // this same view.
            popUpView = layoutInflater.inflate(R.layout.teltevik_emoticons_button_popup, null);

            setupEmoticonsButton(button, mParentLayout);

            // Starts from the dimension resource so the popup has a height before the keyboard has
            // ever been measured.
            changeKeyboardHeight((int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height));
            setupKeyboardHeightUpdater(mParentLayout);

            // Returns true only when every argument was supplied, even though setup also runs when
            // the placeholder or edit text is missing.
            return (button != null && teltevikEmoticonsButtonPlaceholder != null && parentLayout != null && editText != null);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caought Exception which making an Teltevik Emoticons Button", ex);
            return false;
        }
    }

    private void setupEmoticonsButton(View button, final ViewGroup parentLayout) {
        setButtonImage(EmoticonsButtonImageType.Smiley);
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Only the down event is recorded, and false is returned so the button's
                    // normal click handling still runs.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.i(TAG, "Time of last event on emoticons button: " + mTimeOfLastDownEventOnEmoticonsButton);
                        mTimeOfLastDownEventOnEmoticonsButton = event.getEventTime();
                    }

                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of Emoticons button", ex);
                }

                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TeltevikBackendClient.requestSyncWithServerIfNecessary();

                    // A second tap while the popup is open closes it instead of opening another
                    // one.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();

                        return;
                    }

                    if (popupWindow != null && popupWindow.isShowing()) {
                        return;
                    }

                    Log.i(TAG, "(Time of event that closed popup" + mTimeOfLastEventThatClosedThePopup + ". Time of last event on emoticons button: " + mTimeOfLastDownEventOnEmoticonsButton);

                    // Equal times mean the touch that just closed the popup from outside was this
                    // button press, so the click is ignored rather than reopening the popup at
                    // once.
                    if(mTimeOfLastEventThatClosedThePopup == mTimeOfLastDownEventOnEmoticonsButton) {
                        Log.i(TAG, "detected click on emoticons button that was the click that closed the popup, so not opening the popup again");

                        return;
                    }

                    // The parser is fetched again on every open so the popup reflects the current
                    // keyword data.
                    mParser = TeltevikPhraseReplacementData.getDataParser();

                    // The saved location is rebuilt when the keyword version changed or when the
                    // user was last on the recents tab, so recents is never restored as a
                    // remembered page.
                    if(mLastPagesLocation == null || !mLastPagesLocation.isInstanceRelevantForParser(mParser) || mLastPagesLocation.isCurrentCategoryTheRecentsCategory()) {
                        mLastPagesLocation = new LastPagesLocation(mParser);
                    }

                    // Content is shown only when the keywords version compares at or above "2.6";
                    // for example "2.5" falls to the toast, while "2.6" or "3.1" opens the popup.
                    if (Utils.compareVersionStrings(mParser.getKeywordsVersion(), "2.6").result >= 0) {
                        long startTime = System.currentTimeMillis();

                        // Icons of phrases already recognized in the typed text; the pager adapter
                        // receives them as the genious list.
                        List<IconData> iconsForGenious = getIconsForGeniousMode();

                        setupPopUpView(iconsForGenious);

                        mNumberOfEmoticonsPicked = 0;
                        mStartUserInPopupTime = System.currentTimeMillis();

                        // The static set is created lazily and shared by all instances, so it
                        // holds popups from every button.
                        if(sOpenedPopups == null) {
                            sOpenedPopups = new HashSet<PopupWindow>();
                        }
                        sOpenedPopups.add(popupWindow);

                        // Shown at the bottom of the parent with no offset, so it sits where the
                        // soft keyboard would be.
                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                        if(mStateChangeListener != null) {
                            mStateChangeListener.onShow();
                        }

                        AnalyticsReporter.ReportTiming(
                                TeltevikConfiguration.Verbosity.Verbose,
                                startTime,
                                "Performance",
                                "Display Emoticons Button",
                                "",
                                TAG,
                                ""
                        );
                    } else {
                        Log.i(TAG, "Not showing Emoticons button content because the keywords version is not 2.6 or above. Version is: " + mParser.getKeywordsVersion());
                        Toast.makeText(mContext, "The button will be available in a few seconds", Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onClick of Emoticons button", ex);
                }

            }
        });
    }

    // Keyboard height set ups
    private void setupKeyboardHeightUpdater(final View parentLayout) {

        // Runs on every layout pass of the parent to detect the soft keyboard opening, closing or
        // changing height.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {

                            Rect r = new Rect();
                            parentLayout.getWindowVisibleDisplayFrame(r);

                            int screenHeight = parentLayout.getRootView().getHeight();

                        /* heightDifference is the height of the keyboard */
                            int heightDifference = screenHeight - r.bottom;

                            if (previousHeightDiffrence != heightDifference) {

                                previousHeightDiffrence = heightDifference;

                                // Gaps of 100 pixels or less, such as a navigation bar, count as
                                // no keyboard.
                                if (heightDifference > 100) {
                                    isKeyBoardVisible = true;
                                    // The keyboard now covers the area, so the placeholder is
                                    // hidden; the button shows the keyboard image if the popup is
                                    // open and the smiley otherwise.
                                    makePlaceholderInvisible(popupWindow != null && popupWindow.isShowing());
                                    changeKeyboardHeight(heightDifference);

                                } else {
                                    isKeyBoardVisible = false;

                                    // With the keyboard gone and the popup still open, space under
                                    // the popup is reserved again.
                                    if (popupWindow != null && popupWindow.isShowing()) {
                                        makePlaceholderVisible();
                                    }

                                }
                            }
                        } catch (Throwable ex) {
                            Log.e(true, TAG, "Caught Exception in OnGlobalLayoutListener", ex);
                        }
                    }
                });

    }

    private void changeKeyboardHeight(int height) {

        // Same 100-pixel threshold as the layout listener, so small or zero heights leave the
        // previous height in place.
        if (height > 100) {
            Log.i(TAG, "Changing keyboard height to: " + height);
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);

            if (emoticonsPlaceholder != null) {
                emoticonsPlaceholder.setLayoutParams(params);
            }
        }
    }

    /**
     * Called on each opening click after mParser and mLastPagesLocation are set, since both are
     * read here.
     */
    private void setupPopUpView(List<IconData> iconsForGenious) {

        if (iconsForGenious==null) {
            iconsForGenious = new ArrayList<IconData>();
        }

        // A new window each time with focusable set to false, so the edit text's window keeps
        // input focus while the picker is open.
        popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight,
                false);

        // A background drawable is set so that touches outside the window dismiss the popup
        // together with the outside-touchable flag.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    // Every touch reaching the popup, including the outside touch that dismisses
                    // it, stores its time for the duplicate-click test in the button's onClick.
                    mTimeOfLastEventThatClosedThePopup = event.getEventTime();
                    Log.i(TAG, "(Time of event that closed popup (in touch interceptor): " + mTimeOfLastEventThatClosedThePopup);

                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of popup window touch interceptor", ex);
                }

                return false;
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                try {

                    Log.i(TAG, "Dismissing Teltevik Emoticons button popup");

                    // Passing false restores the smiley image and removes the reserved placeholder
                    // space or padding.
                    makePlaceholderInvisible(false);

                    if(sOpenedPopups != null) {
                        // Removes the current popupWindow from the shared set so it stops counting
                        // as open.
                        sOpenedPopups.remove(popupWindow);
                    }

                    // On low-memory devices the adapter's bitmaps are freed whenever the popup
                    // closes; they are not freed on other devices.
                    if (mPagerAdapter != null && TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
                        mPagerAdapter.recycleAllBitmaps();
                    }

                    if(mStateChangeListener != null) {
                        mStateChangeListener.onHide();
                    }

                    AnalyticsReporter.ReportTiming(
                            TeltevikConfiguration.Verbosity.Info,
                            mStartUserInPopupTime,
                            "User Action",
                            "Time User Spent In Emoticons Button",
                            Integer.toString(mNumberOfEmoticonsPicked),
                            TAG,
                            "Number of emoticons picked"
                    );
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onDismiss of popup window", ex);
                }
            }
        });

        /* the click listener for the items which contain locked icons. */
        mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {
            @Override
            public void onItemClick(Object iconClickContext) {
                // The helper passes back the context built for the clicked item, so this cast
                // expects an EmoticonsButtonIconClickContext.
                EmoticonsButtonIconClickContext context = (EmoticonsButtonIconClickContext) iconClickContext;
                onEmoticonClicked(context);
            }
        };

        Button creditsBalanceButton = (Button) popUpView.findViewById(R.id.teltevik_ebp_credits_balance);

        // The helper receives this popup and the parent layout along with the parser and the click
        // listener; clicks on locked icons go through it before reaching onEmoticonClicked.
        TeltevikLockedIconHelper lockedIconHelper = new TeltevikLockedIconHelper(mParser,
                mOnItemContainingLockedIconClickListener,
                null,
                creditsBalanceButton,
                popupWindow,
                mParentLayout,
                true,
                mContext,
                "IOD");

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) popUpView.findViewById(R.id.teltevik_ebp_icon_categories_pager);

        // Keeps one page on each side of the current one alive in the pager.
        pager.setOffscreenPageLimit(1);
        mPagerAdapter = new EmoticonCategoriesPagerAdapter(lockedIconHelper, mLastPagesLocation, pager.getContext(), iconsForGenious);
        pager.setAdapter(mPagerAdapter);

        mIndicator = (TabPageIndicator) popUpView.findViewById(R.id.teltevik_ebp_icon_categories_pager_indicator);

        mIndicator.setViewPager(pager);

        mIndicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int tabNumber) {
                try {
                    // Switching tabs records the new category, resets family and table to zero and
                    // reports a screen view when the tab actually changed.
                    mLastPagesLocation.setCategoryPage(tabNumber);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A remembered non-recents category is restored only if it still indexes an existing page,
        // for example page 3 needs at least 4 pages.
        if(!mLastPagesLocation.isCurrentCategoryTheRecentsCategory() && mPagerAdapter.getCount() > mLastPagesLocation.getCategoryPage()) {

            mLastPagesLocation.reportScreenViewEvent();

            mIndicator.setCurrentItem(mLastPagesLocation.getCategoryPage());
        } else {
            // When recents is the first tab but has no recent icons and no genious icons, the
            // picker opens on the second tab instead, which needs at least two pages.
            if(mPagerAdapter.getCount() > 1 && mPagerAdapter.getCategoryName(0).equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT) && TeltevikRecentIconsManager.isEmpty() && iconsForGenious.size()==0) {
                // The recents tab has nothing to show
                mIndicator.setCurrentItem(1); //move instead to the category after the tab
            } else if(mPagerAdapter.getCount() > 0 && mPagerAdapter.getCategoryName(0).equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
                mLastPagesLocation.reportScreenViewEvent();

                mIndicator.setCurrentItem(0);
            }
        }

        // Backspace is wired only with an edit text, because its handlers dispatch key events
        // straight to mEditText.
        if(mEditText != null) {
            final ImageView backSpace = (ImageView) popUpView.findViewById(R.id.teltevik_ebp_backspace_button);
            setupBackspace(backSpace);
        }

        // Height is set again because keyboardHeight may have changed since the window was
        // constructed.
        popupWindow.setHeight(keyboardHeight);

        // With the keyboard up the popup covers it and the placeholder is hidden; otherwise space
        // for the popup is reserved below the content.
        if (isKeyBoardVisible) {
            makePlaceholderInvisible(true);
        } else {
            makePlaceholderVisible();
        }
    }

    /**
     * Popups currently open across all instances; filled when a popup is shown and emptied from
     * onDismiss.
     */
    private static HashSet<PopupWindow> sOpenedPopups;
    public static boolean dismissAllOpenedButtonPopups() {
        boolean closedSomething = false;
        try {
            Log.d(TAG, "dismissing all Emoticon Button popups");
            if(sOpenedPopups != null) {
                Log.d(TAG, "Closing opened popups");
                // Iterates a copy because each dismiss runs onDismiss, which removes that popup
                // from sOpenedPopups during the loop.
                for(PopupWindow popup : new HashSet<PopupWindow>(sOpenedPopups)) {
                    if(popup.isShowing()) {
                        popup.dismiss();
                        closedSomething = true;
                    } else {
                        // A popup still in the set but not showing is only logged and left in the
                        // set.
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(true, TAG, "caught Exception while dismissing all opened emoticons button popups", e);
        }

        return closedSomething;
    }

    /**
     * Returns true if there is at least one of the Emoticons button popups whith is currently showing
     *
     * @return true if there is at least one of the Emoticons button popups whith is currently showing, false otherwise
     */
    public static boolean isEmoticonsButtonShowing() {
        try {
            if(sOpenedPopups != null) {
                // Returns on the first showing popup, so only entries visited before it get the
                // not-showing warning.
                for(PopupWindow popup : sOpenedPopups) {
                    if(popup.isShowing()) {
                        return true;
                    } else {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in isEmoticonsButtonShowing", ex);
        }

        return false;
    }

    private void onEmoticonClicked(EmoticonsButtonIconClickContext context) {
        // Icons without a primary phrase are logged and ignored: nothing is inserted, reported or
        // added to recents.
        Phrase phrase = context.icon.primaryPhrase;
        if(phrase == null) {
            Log.e(true, TAG, "There is no primary phrase for icon path: " + context.icon.getFileName());

            return;
        }
        int selectionStart = 0, selectionEnd = 0;
        if(mEditText != null) {
            selectionStart = mEditText.getSelectionStart();
            selectionEnd = mEditText.getSelectionEnd();
            // Inserts the phrase covered by the icon over the current selection, so selected text
            // is replaced and an empty selection inserts at the cursor.
            mEditText.insetTextCoveredWithIcon(context.icon, selectionStart, selectionEnd , phrase, mParser, true);
        }

        String fileName = context.icon.getFileName();
        // Genious picks are reported by phrase, while tab picks are reported by tab, family and
        // page, joined as "tab--family--page".
        if(context.isGeniousIcon) {
            GoogleAnalyticsReporter.reportEvent(
                    TeltevikConfiguration.Verbosity.Info,
                    "Picked Icon in Emoticons button - genious - android",
                    phrase.getPhraseSubphraseString(),
                    fileName,
                    0L);
        } else {
            GoogleAnalyticsReporter.reportEvent(
                    TeltevikConfiguration.Verbosity.Info,
                    "Picked Icon in Emoticons button - android",
                    context.tabName + "--" + context.familyName + "--" + context.pageNumber,
                    fileName,
                    0L);
        }

        AnalyticsReporter.reportPhrasesEvent(
                AnalyticsReporter.PhrasesEventAction.selected,
                mEditText == null ? null : mEditText.getMessageId(),
                phrase,
                new IconData[] {context.icon},
                TeltevikStoreManager.isIconUnlocked(context.icon),
                null,
                true,
                context.isGeniousIcon,
                context.tabName,
                context.tabNumber,
                context.tabNumber == 0 ? context.icon.family : context.familyName,
                context.familyNumber,
                context.pageNumber,
                context.position,
                context.outOf,
                context.row,
                context.column,
                context.numRows,
                context.numColumns);

        TeltevikRecentIconsManager.addRecentIcon(context.icon.id);

        // A pick from another tab refreshes the adapter so the recents tab includes it; picks made
        // on the recents tab skip the refresh.
        if(!context.isFromRecentsTab) {
            mPagerAdapter.notifyDataSetChanged(); // refresh so that the recents tab shows the picked icon
        }

        mNumberOfEmoticonsPicked++;
    }

    private Runnable mDeleteRunnable;

    private void setupBackspace(final ImageView backSpace) {

        // Keeps deleting while the backspace button stays pressed
        mDeleteRunnable = new NonThrowingRunnable(TAG, "while deleting in long press", "") {

            @Override
            public void innerRun() {
                // Once the button is no longer pressed the runnable neither deletes nor reposts,
                // which ends the loop.
                if(backSpace.isPressed()) {
                    // The flags mark the event as coming from a soft keyboard and keep touch mode.
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    mEditText.dispatchKeyEvent(event); //delete the key
                    backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                }
            }
        };

        backSpace.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                try {
                    // A long press starts the repeat loop one delay later; the first character was
                    // already deleted by the touch listener on the down event.
                    backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caought Exception in long click of backspace", ex);
                }

                // Returning false leaves the click free to be handled after the long click.
                return false;
            }
        });

        backSpace.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if(event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Only the down event is forwarded as a delete key press, so each tap
                        // removes one character.
                        KeyEvent newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DEL, 0);
                        mEditText.dispatchKeyEvent(newEvent); //delete the key
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caought Exception in backspace onTouch", ex);
                }

                // Returning false lets the view keep handling the touch, which keeps isPressed and
                // the long-click detection working for the repeat loop.
                return false;
            }
        });
    }

    private enum EmoticonsButtonImageType {
        Smiley,
        Keyboard,
        Collapse
    }

    /**
     * Shows the collapse image and reserves room under the popup in one of three ways: the
     * placeholder view if one exists, bottom padding of keyboardHeight on the parent when padding
     * mode is on, or otherwise by asking for the soft keyboard.
     */
    private void makePlaceholderVisible() {

        setButtonImage(EmoticonsButtonImageType.Collapse);

        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(View.VISIBLE);
        } else {
            if (mUsePadding) {
                mParentLayout.setPadding(0, 0, 0, keyboardHeight);
            } else {
                showSoftKeyboard();
            }
        }
    }

    /**
     * The flag only chooses the button image: keyboard while the popup stays open, smiley when it
     * is closed.
     */
    private void makePlaceholderInvisible(boolean isButtonOpened) {

        if (isButtonOpened) {
            setButtonImage(EmoticonsButtonImageType.Keyboard);
        } else {
            setButtonImage(EmoticonsButtonImageType.Smiley);
        }

        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(View.GONE);
        } else {
            // Padding is cleared only in padding mode; without a placeholder or padding nothing
            // else is undone here.
            if (mUsePadding) {
                mParentLayout.setPadding(0, 0, 0, 0);
            }
        }
    }

    private void setButtonImage(EmoticonsButtonImageType type) {
        switch(type) {
            case Smiley:
                setButtonResource(R.drawable.teltevik_ebp_icons_button);
                break;
            case Keyboard:
                setButtonResource(R.drawable.teltevik_ebp_keyboard_button);
                break;
            case Collapse:
                setButtonResource(R.drawable.teltevik_ebp_collapse_button);
                break;
            default:
                Log.e(true, TAG, "Illegal button image type: " + type);
        }
    }

    private void setButtonResource(int resource) {
        // Only ImageView buttons change image; any other view keeps its own look.
        if(mButton instanceof ImageView) {
            ((ImageView)mButton).setImageResource(resource);
            ((ImageView)mButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    @Override
    public void onStoreAboutToLaunch() {
    }

    @Override
    public void onStoreClosing() {
    }

    /**
     * Collects the icons of every recognized phrase in the edit text, in phrase order and keeping
     * duplicates; it returns an empty list when there is no edit text or no recognized phrase.
     */
    private List<IconData> getIconsForGeniousMode() {
        ArrayList<IconData> iconsForGenious = new ArrayList<IconData>();

        if(mEditText == null) {
            return iconsForGenious;
        }

        ArrayList<TeltevikEditText.RecognizedPhrase> recognizedPhrases = mEditText.getRecognizedPhrases(false);
        if(recognizedPhrases != null && recognizedPhrases.size()>0) {
            for(TeltevikEditText.RecognizedPhrase rp : recognizedPhrases) {
                IconData[] newIcons = rp.phrase.icons;
                if(newIcons != null && newIcons.length>0) {
                    iconsForGenious.addAll(Arrays.asList(newIcons));
                }
            }
        }

        return iconsForGenious;
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Used only when there is no placeholder and no padding mode, so the keyboard itself holds
        // the space under the popup.
        imm.showSoftInput(mEditText, 0);
    }

    /**
     * Kept across popup openings and rebuilt from onClick when the keyword version changes or the
     * last tab was recents.
     */
    private LastPagesLocation mLastPagesLocation;

    /**
     * Remembers the category, family and table last shown, with changing setters resetting the
     * levels below and reporting a screen view. Example: with three categories and the one
     * matching EmoticonCategoriesPagerAdapter.RECENT at index 0, a new instance has
     * recentsCategoryNumber 0 and categoryPage 0; setCategoryPage(2) then sets family and table to
     * 0 and reports once.
     */
    class LastPagesLocation {
        private int NO_RECENTS_CATEGORY_EXISTS = -1;

        private JsonParser parser;
        private int recentsCategoryNumber;
        private int categoryPage;
        private int familyPage;
        private int tableNumber;

        LastPagesLocation(JsonParser parser) {
            this.parser = parser;
            recentsCategoryNumber = NO_RECENTS_CATEGORY_EXISTS;
            String[] categories = parser.getIconSuperCategoriesInOrder();
            // The first category matching RECENT, ignoring case, is used; later matches are
            // ignored.
            for(int i=0; i<categories.length; i++) {
                String category = categories[i];
                if(category.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
                    recentsCategoryNumber = i;
                    break;
                }
            }

            categoryPage = recentsCategoryNumber; // stays NO_RECENTS_CATEGORY_EXISTS if there is no Recents category
            familyPage = 0;
            tableNumber = 0;
        }

        boolean recentsCategoryExists() {
            if(recentsCategoryNumber != NO_RECENTS_CATEGORY_EXISTS) {
                return true;
            } else {
                return false;
            }
        }

        int getRecentsCategoryNumber() {
            return recentsCategoryNumber;
        }

        boolean isInstanceRelevantForParser(JsonParser parser) {
            // Versions are compared as strings, ignoring case, so any change in the keywords
            // version makes the stored location stale.
            return this.parser.getKeywordsVersion().equalsIgnoreCase(parser.getKeywordsVersion());
        }

        boolean isCurrentCategoryTheRecentsCategory() {
            if(getCategoryPage() == recentsCategoryNumber) {
                return true;
            } else {
                return false;
            }
        }

        int getCategoryPage() {
            return categoryPage;
        }

        void setCategoryPage(int categoryPage) {
            // Setting the same page again does nothing, so reselecting a tab sends no extra screen
            // view.
            if(getCategoryPage() != categoryPage) {
                mLastPagesLocation.categoryPage = categoryPage;
                mLastPagesLocation.familyPage = 0;
                mLastPagesLocation.tableNumber = 0;

                reportScreenViewEvent();
            }
        }

        private void reportScreenViewEvent() {
            AnalyticsReporter.reportIconsOnDemandScreenView(
                    getCurrentCategoryName(),
                    getCategoryPage(),
                    getCurrentFamilyName(),
                    getFamilyPage(),
                    getTableNumber());
        }

        private String getCurrentFamilyName() {
            // The recents category has no family list, so a fixed family name is reported for it.
            if(isCurrentCategoryTheRecentsCategory()) {
                return "default";
            }
            // Looks up the family name by index in the current category's ordered families from
            // mParser.
            return mParser.getFamiliesInOrderForSuperCategory(getCurrentCategoryName()).get(getFamilyPage());
        }

        private String getCurrentCategoryName() {
            return mParser.getIconSuperCategoriesInOrder()[getCategoryPage()];
        }

        int getFamilyPage() {
            return familyPage;
        }

        void setFamilyPage(int familyPage) {
            // A new family always starts at table 0.
            if(getFamilyPage() != familyPage) {
                mLastPagesLocation.familyPage = familyPage;
                mLastPagesLocation.tableNumber = 0;

                reportScreenViewEvent();
            }
        }

        int getTableNumber() {
            return tableNumber;
        }

        void setTableNumber(int tableNumber) {
            // Reports only when the table number actually changes.
            if(getTableNumber() != tableNumber) {
                mLastPagesLocation.tableNumber = tableNumber;

                reportScreenViewEvent();
            }
        }
    }
}
