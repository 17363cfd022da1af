package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.teltevik.TeltevikTutorialView.onHighlightedEllipseSingleTapConfirmed;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.SuggestionMode;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

/**
 * Watches an TeltevikEditText. It keeps icon image spans from being partly deleted, re-highlights
 * phrases after each change and may show the contextual tutorial popup. State passes between the
 * callbacks: beforeTextChanged records a pending icon deletion, onTextChanged records re-added
 * text to delete again, and afterTextChanged acts on both.
 */
public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher {
    private static final String TAG = "TeltevikEditTextTextWatcher";

    /**
     * The text removed by a deletion that hit an image span, to be put back in afterTextChanged.
     * It is cleared at the start of every beforeTextChanged call.
     */
    private String mTextToReplaceWith = null;
    /**
     * The range afterTextChanged works on. It is set either by beforeTextChanged (the inserted
     * part to replace) or by onTextChanged (the re-added text to delete).
     */
    private int mStart = 0;
    private int mCount = 0;
    /**
     * Reset on every onTextChanged. It is true only when the text just inserted equals
     * mDoNotAddThisText.
     */
    private boolean mNeedToDelete = false;
    /**
     * Text that afterTextChanged restored. If the editor inserts the same text again,
     * onTextChanged flags it for deletion.
     */
    private String mDoNotAddThisText;
    // the following value will be null if the text which has changed was not
    // part of a suggestion span
    private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;
    private TeltevikImageSpan mImageSpanToRemove;
    private TeltevikEditText mMessageEditor;
    /**
     * The Editable from the last afterTextChanged call. beforeTextChanged and
     * calculateMarkedWordRect read spans from it, so it is null until the first afterTextChanged
     * call.
     */
    private Editable mEditable;
    private TeltevikTutorialView mTutorialView;
    private TeltevikTutorialPopupWindow mTutorialWindow;
    /**
     * Screen rect of the highlighted phrase, padded by the ellipse margin. It is recomputed before
     * each showing.
     */
    private Rect mMarkedWordRect;

    /**
     * Inflates the tutorial view once and wires the close button and the tap on the highlighted
     * ellipse. A failure is only logged, so text handling still works but the tutorial members may
     * be left unset.
     */
    public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor) {
        mMessageEditor = messageEditor;
        try {
            LayoutInflater inflater = (LayoutInflater) messageEditor.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTutorialView = (TeltevikTutorialView) inflater.inflate(
                    R.layout.teltevik_contextual_suggestions_tutorial, null);

            Button closeTutorialButton = (Button) mTutorialView
                    .findViewById(R.id.teltevik_tutorial_close_button);
            closeTutorialButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mTutorialWindow.dismiss();
                        // report cancellation of tutorial
                        Phrase phrase = null;
                        // An empty string keeps the event label buildable when no phrase is known.
                        String phraseString = "";
                        if (mTeltevikSuggestionSpanForTutorial != null
                                && mTeltevikSuggestionSpanForTutorial.phrase != null) {
                            phrase = mTeltevikSuggestionSpanForTutorial.phrase;
                            phraseString = phrase.getPhraseSubphraseString();
                        }
                        GoogleAnalyticsReporter
                                .reportEvent(
                                        Verbosity.Info,
                                        "Statistics",
                                        "Tutorial Canceled",
                                        "tutorial display number: "
                                                + TutorialsData.timesShowedEditTextTutorial()
                                                + ", phrase: " + phraseString,
                                        0L);
                        AnalyticsReporter.reportEditTextTutorialEvent(
                                EditTextTutorialAction.cancelled, mMessageEditor.getMessageId(),
                                phrase, TutorialsData.timesShowedEditTextTutorial());
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Caught Exception in onClick", ex);
                    }
                }
            });

            mTutorialView
                    .setOnHighlightedEllipseSingleTapConfirmed(new onHighlightedEllipseSingleTapConfirmed() {
                        @Override
                        public void highlightedEllipseSingleTapConfirmed() {
                            try {
                                // The isShowing check makes a tap after dismissal do nothing.
                                if (mTutorialWindow != null && mTutorialWindow.isShowing()) {
                                    mTutorialWindow.dismiss();

                                    // if the user imdeitelly taps on the word,
                                    // we shouldn't get an NPE - although there
                                    // is race condition without locking,
                                    // there won't be a problem
                                    if (mTeltevikSuggestionSpanForTutorial != null) {
                                        mMessageEditor.displaySuggestions(
                                                mTeltevikSuggestionSpanForTutorial,
                                                TeltevikPhraseReplacementData.getDataParser());
                                        GoogleAnalyticsReporter
                                                .reportEvent(
                                                        Verbosity.Info,
                                                        "Statistics",
                                                        "Tutorial Phrase Clicked",
                                                        "tutorial display number: "
                                                                + TutorialsData
                                                                        .timesShowedEditTextTutorial()
                                                                + ", phrase: "
                                                                + mTeltevikSuggestionSpanForTutorial.phrase
                                                                        .getPhraseSubphraseString(),
                                                        0L);
                                        AnalyticsReporter
                                                .reportEditTextTutorialEvent(
                                                        EditTextTutorialAction.phraseClicked,
                                                        mMessageEditor.getMessageId(),
                                                        mTeltevikSuggestionSpanForTutorial.phrase,
                                                        TutorialsData
                                                                .timesShowedEditTextTutorial());
                                    }
                                }
                            } catch (Throwable ex) {
                                Log.e(true, TAG,
                                        "Caught Exception in highlightedEllipseSingleTapConfirmed",
                                        ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            Log.e(true, TAG,
                    "Caught an Exception while creating edit text text warcher");
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG, "in after text changed");

        try {
            mEditable = s;
            // Cleared on every pass and set again only when a suitable span lies under the
            // selection, so the tutorial and the auto modes never act on a stale span.
            mTeltevikSuggestionSpanForTutorial = null;

            long startTime = System.currentTimeMillis();

            // ATC005: dismiss prev. opened quick actions
            QuickAction.dismissAllOpenedQuickActions();

            // ATC010: remove this text watcher, so no recursion will be done
            ITeltevikTextWatcher watcher = mMessageEditor.removeTheTeltevikTextWatcher();
            assertWatcherIsThis(watcher);

            // Reset so text restored in an earlier pass cannot trigger a deletion later. It is set
            // again only when this pass restores text.
            mDoNotAddThisText = null;

            // This branch only deletes the re-added text. Highlighting and the tutorial are
            // skipped for this pass.
            if (mNeedToDelete) {
                // ATC20: a deleted icon could have come back because of a save
                // span state, so we need to delete it again
                s.delete(mStart, mStart + mCount);
            } else {
                if (mTextToReplaceWith != null) {
                    Log.d(TAG, "ATC deletion of icon detected");

                    // ATC030: there was an attempt to delete a real icon
                    if (mImageSpanToRemove != null) {
                        mEditable.removeSpan(mImageSpanToRemove); // ATC040:
                                                                  // remove the
                                                                  // image span
                                                                  // altogether
                    } else {
                        Log.e(true, TAG, "There is a deletion, but image span is null");
                    }
                    // ATC050: if we changed a partial icon, we weren't really
                    // deleting,
                    // but rather fixing, so it wouldn't be seen as a deletion
                    if (!mImageSpanToRemove.isFromEmoticonsButton) {
                        // Clamp the end, since mStart + mCount can exceed the current length. With
                        // length 5, mStart 3 and mCount 4, end becomes 5.
                        int start = mStart;
                        int end = mStart + mCount;
                        if (end > mEditable.length()) {
                            end = mEditable.length();
                        }
                        mEditable.replace(start, end, mTextToReplaceWith);
                    }
                    // Set even when nothing was written back, as for icons from the emoticons
                    // button.
                    mDoNotAddThisText = mTextToReplaceWith;
                }

                // Empty text skips highlighting and the tutorial, but the watcher is still added
                // back below.
                if (mEditable.length() > 0) {
                    // ATC060: the text/selection has changed, so we need to do
                    // splitting
                    long highlightingStartTime = System.currentTimeMillis();
                    // The same parser is used by the auto display and auto replace modes below.
                    JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
                    TeltevikMarkerInserter.addSuggestionMarkersToText(mEditable, mMessageEditor,
                            parser, mMessageEditor.getContext());
                    AnalyticsReporter.ReportTiming(Verbosity.Statistical, highlightingStartTime,
                            "Performance", "Phrase Highlighting",
                            String.valueOf(mEditable.length()), TAG, "num chars");

                    // ATC070: lets see what's under the selection
                    int selStart = mMessageEditor.getSelectionStart();
                    int selEnd = mMessageEditor.getSelectionEnd();
                    // With a caret (selStart == selEnd), this also returns suggestion spans that
                    // start or end exactly at the caret.
                    TeltevikSuggestionSpan[] teltevikSuggestionSpanCandidatesForTutorial = mEditable
                            .getSpans(selStart, selEnd, TeltevikSuggestionSpan.class);
                    if (teltevikSuggestionSpanCandidatesForTutorial != null
                            && teltevikSuggestionSpanCandidatesForTutorial.length > 0) {
                        for (TeltevikSuggestionSpan suggestionSpan : teltevikSuggestionSpanCandidatesForTutorial) {
                            // iterate through each suggestion span. if there is
                            // an image spans above it, skip it. else, take this
                            // one as the suggestion span to use for the
                            // tutorial. we assume there are at least as many
                            // suggestion spans as image spans, so there will be
                            // a
                            // suggesiton span which doesn't have a word above
                            // it.
                            boolean foundCoveringImageSpan = false;
                            boolean foundCoveredMarkerSpan = false;
                            int spanStart = mEditable.getSpanStart(suggestionSpan);
                            int spanEnd = mEditable.getSpanEnd(suggestionSpan);
                            TeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd,
                                    TeltevikImageSpan.class);
                            if (imageSpans != null && imageSpans.length > 0) {
                                for (TeltevikImageSpan imageSpan : imageSpans) {
                                    int imageStart = mEditable.getSpanStart(imageSpan);
                                    int imageEnd = mEditable.getSpanEnd(imageSpan);
                                    // skip image spans that only touch the
                                    // suggestion span at one of its edges
                                    if (imageStart != spanEnd && imageEnd != spanStart) {
                                        foundCoveringImageSpan = true;
                                        break;
                                    }
                                }
                            }
                            if (!foundCoveringImageSpan) {
                                // see if there is also a marker span under it
                                // (the marker span should not have been removed
                                // when used as a suggestion)
                                TeltevikWordMarkerSpan[] markerSpans = mEditable.getSpans(spanStart,
                                        spanEnd, TeltevikWordMarkerSpan.class);
                                if (markerSpans != null && markerSpans.length > 0) {
                                    for (TeltevikWordMarkerSpan markerSpan : markerSpans) {
                                        int markerStart = mEditable.getSpanStart(markerSpan);
                                        int markerEnd = mEditable.getSpanEnd(markerSpan);
                                        // Only a marker span with exactly the suggestion span's
                                        // bounds counts. The first suggestion span that passes
                                        // both checks is used.
                                        if (markerStart == spanStart && markerEnd == spanEnd) {
                                            foundCoveredMarkerSpan = true;
                                            break;
                                        }
                                    }
                                }
                                if (foundCoveredMarkerSpan) {
                                    mTeltevikSuggestionSpanForTutorial = suggestionSpan;
                                    break;
                                } else {
                                    Log.e(true,
                                            TAG,
                                            "Could not find a marker span underneath a suggestion span without an image above it");
                                }
                            }
                        }
                    }

                    // ATC080: if auto show the suggestions, do it
                    TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                    // Manual mode never acts on its own. The auto modes act only on the span
                    // chosen above.
                    if (config.suggestionMode != SuggestionMode.Manual
                            && mTeltevikSuggestionSpanForTutorial != null) {
                        if (config.suggestionMode == SuggestionMode.AutoDisplaySuggestions) {
                            mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial,
                                    parser);
                        } else if (config.suggestionMode == SuggestionMode.AutoReplacePhrases) {
                            mMessageEditor.replaceSuggestionWithIcon(
                                    mTeltevikSuggestionSpanForTutorial, parser);
                        }
                    }
                    // ATC090: test show tutorial
                    if (config.useEditTextTutorial
                            && !TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing()
                            && mTextToReplaceWith == null) {
                        // ATC100: check if we already reached the number of
                        // times to show the tutorial for this app
                        int timesShowedTutorial = TutorialsData.timesShowedEditTextTutorial();
                        if (timesShowedTutorial < config.maxTimesToShowTutorial
                                && mTeltevikSuggestionSpanForTutorial != null) {

                            // ATC110: we now want to see if the tutorial should
                            // be on a new word (saved in the pref)
                            String phrase = mTeltevikSuggestionSpanForTutorial.phrase
                                    .getPartToReplace().trim();
                            if (!Utils.isStringEmpty(phrase)) {
                                ArrayList<String> wordsThatDisplayedTutorial = TutorialsData
                                        .getStringList("words_that_displayed_tutorial");
                                if (!wordsThatDisplayedTutorial.contains(phrase)) {
                                    // ATC120: we show a tutorial if we didn't
                                    // show it yet, or if enough words were
                                    // passed
                                    if (timesShowedTutorial == 0
                                            || (wordsThatDisplayedTutorial.size()
                                                    / timesShowedTutorial) >= config.numberOfWordsRequiredToShowTutorialAgain
                                            && TutorialsData.getTimesUserClickedOnSuggestions() <= timesShowedTutorial) {
                                        // ATC130: as a final check, verify that
                                        // the word's rect is valid before
                                        // showing the tutorial
                                        mMarkedWordRect = calculateMarkedWordRect();
                                        // left < right rejects zero-width or reversed rects, where
                                        // the end position lies left of the start.
                                        if (mMarkedWordRect != null
                                                && mMarkedWordRect.left < mMarkedWordRect.right) {
                                            showTutorialPopupWindow();
                                            TutorialsData
                                                    .reportShowEditTextTutorial(TutorialsData
                                                            .timesShowedEditTextTutorial());
                                            AnalyticsReporter
                                                    .reportEditTextTutorialEvent(
                                                            EditTextTutorialAction.opened,
                                                            mMessageEditor.getMessageId(),
                                                            mTeltevikSuggestionSpanForTutorial == null ? null
                                                                    : mTeltevikSuggestionSpanForTutorial.phrase,
                                                            TutorialsData
                                                                    .timesShowedEditTextTutorial());
                                        } else if (mMarkedWordRect == null) {
                                            Log.w(true, TAG,
                                                    "mMarkedWordRect is null, so not signaling to show tutorial");
                                        }

                                    }
                                    // ATC140: add the phrase to the list, this
                                    // is where we do it, regardless if we
                                    // showed or not, cuase we don't want to
                                    // start tracking too early, and then show it
                                    // after paasing enough words, cuase then the
                                    // user probably understands the contextual
                                    // menus
                                    wordsThatDisplayedTutorial.add(phrase);
                                    TutorialsData.setStringList(
                                            "words_that_displayed_tutorial",
                                            wordsThatDisplayedTutorial);
                                }
                            }
                        }
                    }
                }// if message length > 0
            }

            // ATC150: put the text watcher back in
            watcher = mMessageEditor.addTheTeltevikTextWatcher();
            assertWatcherIsThis(watcher);

            Log.d(TAG, "ATC end");
            AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime,
                    "Performance", "After Text Change Processing",
                    String.valueOf(mEditable.length()), TAG, "num chars");

        } catch (Throwable ex) {
            Log.e(true, TAG,
                    "Caught Exception in Aftet text changed. Message is: " + s, ex);
            // The watcher may have been removed above; without it the editor stops reacting.
            mMessageEditor.addTheTeltevikTextWatcher();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        try {
            long startTime = System.currentTimeMillis();

            // BTC005: restart the value and code of the replace with string
            mTextToReplaceWith = null;
            Log.d(TAG, "B4 text changed - start: " + start + " count: " + count + " after: " + after);

            // this can happen if there is a multicharacter suggestion, where
            // the character positions has changed and the edit text called us.
            // But in the after text we won't be called, cuase nothing in the
            // eidtor's vicinity has changed
            if (after == count) {
                Log.d(TAG, "after == count == " + after);
                return;
            }
            if (count == 4) {
                count = 4;
            }
            // happens when there is no text in the text field and the
            // selection is in it
            if (start == after && after == 0) {
                Log.d(TAG, "after == start == 0");
                return;
            }

            // BTC020: start looking for a deletion
            SpannableStringBuilder spannableText = (SpannableStringBuilder) text;
            if (after < count) {
                // BTC030: a deletion is attempted, lets see if there is an
                // image span, and if so, handle it
                TeltevikImageSpan[] imageSpans = spannableText.getSpans(start + count, start + count,
                        TeltevikImageSpan.class);
                // Example: an icon spans 5..8. Removing 7..8 queries position 8 and finds span
                // start 5, so it is handled as an icon deletion. With the cursor just before the
                // icon at 8, removing 7..8 also queries 8, but the span starts at 8, so nothing is
                // recorded.
                if (imageSpans != null
                        && imageSpans.length > 0
                        && // this is the case as if we're placing a selection
                           // just before an icon and we're pressing delete
                        spannableText.getSpanStart(imageSpans[0]) != start + count) {
                    // BTC040: if we're starting the deletion before the start
                    // of the image span, we call it a modification (replacing
                    // with the same string) and not a deletion, so we need to
                    // make sure we'll put the same this back in
                    mTextToReplaceWith = text.subSequence(start, start + count).toString();
                    mStart = start;
                    // mCount takes the length of the inserted text, not the removed one, because
                    // afterTextChanged replaces the newly inserted range with the saved original
                    // text. A plain backspace over "abc" gives after 0, so the replace becomes an
                    // insert of "abc" at mStart.
                    mCount = after;
                    mImageSpanToRemove = imageSpans[0];

                    // we will not use this result, but we do want the event
                    try {
                        String removedIconPath = mImageSpanToRemove.icon.getFileName();
                        // Positions come from mEditable as it was before this change.
                        int imageStart = mEditable.getSpanStart(mImageSpanToRemove);
                        int imageEnd = mEditable.getSpanEnd(mImageSpanToRemove);
                        // collect all the info we need for the event's log
                        TeltevikSuggestionSpan[] suggestionSpans = mEditable.getSpans(imageStart,
                                imageEnd, TeltevikSuggestionSpan.class);
                        // get the suggestion span
                        TeltevikSuggestionSpan suggestionSpanForTheReplacedImage = null;
                        Phrase phrase = null;
                        String phraseString = null;
                        if (suggestionSpans != null && suggestionSpans.length > 0) {
                            for (TeltevikSuggestionSpan suggestionSpan : suggestionSpans) {
                                int suggestionStart = mEditable.getSpanStart(suggestionSpan);
                                int suggestionEnd = mEditable.getSpanEnd(suggestionSpan);
                                // Only a suggestion span with exactly the icon's bounds is
                                // reported as its phrase.
                                if (suggestionStart == imageStart && suggestionEnd == imageEnd) {
                                    suggestionSpanForTheReplacedImage = suggestionSpan;
                                    break;
                                }
                            }
                        }
                        if (suggestionSpanForTheReplacedImage == null) {
                            Log.e(true, TAG,
                                    "There was no suggestion span for a replaced image span: "
                                            + removedIconPath);
                        } else {
                            phrase = suggestionSpanForTheReplacedImage.phrase;
                            if (phrase == null) {
                                Log.e(true, TAG,
                                        "There is a deleting, but phrase is null: " + removedIconPath);
                            } else {
                                phraseString = Phrase.getPhraseSubphraseString(phrase.getName(),
                                        phrase.getPartToReplace());
                            }
                        }
                        AnalyticsReporter.reportPhrasesEvent(PhrasesEventAction.backspaceDelete,
                                mMessageEditor.getMessageId(), phrase, null,
                                TeltevikStoreManager.isIconUnlocked(mImageSpanToRemove.icon),
                                mImageSpanToRemove.icon,
                                mImageSpanToRemove == null ? false
                                        : mImageSpanToRemove.isFromEmoticonsButton, false, null, 0,
                                null, 0, 0, 0, 0, 0, 0, 0, 0);

                        GoogleAnalyticsReporter.reportEvent(Verbosity.Info,
                                "Deleted Icon", removedIconPath, phraseString, 0L);
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Caught exception while firing icon deleted event",
                                ex);
                    }
                }
            }

            Log.d(TAG, "BTC end");
            AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime,
                    "Performance", "B4 Text Change Processing",
                    String.valueOf(text.length()), TAG, "num chars");
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in beforeTextChanged", ex);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Reset on every change, so a deletion only applies to the change just before
        // afterTextChanged.
        mNeedToDelete = false;

        try {
            // The length check runs first, so subSequence is only built when the lengths match.
            // The compared range start..start+count is the newly inserted text.
            if (mDoNotAddThisText != null
                    && mDoNotAddThisText.length() == count
                    && mDoNotAddThisText.equals(text.subSequence(start, start + count).toString())) {
                // OTC005: here was a text we didn't want to add back using the
                // EditText, so we need to delete it.
                mNeedToDelete = true;
                mStart = start;
                mCount = count;
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in onTextChanged", ex);
        }
    }

    /**
     * The context must be an Activity, since its window and window manager are read.
     */
    private void showTutorialPopupWindow() {
        WindowManager windowManager = (WindowManager) mMessageEditor.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Rect rectgle = new Rect();
        Window window = ((Activity) mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame is used as the status bar height.
        int statusBarHeight = rectgle.top;

        // A null rect returns before anything is shown.
        mMarkedWordRect = calculateMarkedWordRect(); 
        if (mMarkedWordRect == null) {
            Log.w(true, TAG, "mMarkedWordRect is null, so not showing tutorial");
            return;
        }
        mTutorialView.setHighlightEllipseValues(mMarkedWordRect);

        ImageView tapInstructionsImage = (ImageView) mTutorialView
                .findViewById(R.id.teltevik_tutorial_instructions_image);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mMessageEditor.getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // The status bar is taken off the height so the halves match the rect, whose top also has
        // the status bar taken off.
        int[] imageAndMargin = getTapInstructionsImageAndMargin(metrics.widthPixels,
                metrics.heightPixels - statusBarHeight, mMarkedWordRect);
        tapInstructionsImage.setImageResource(imageAndMargin[0]);
        RelativeLayout.LayoutParams tapInstructionsLayoutParams = (RelativeLayout.LayoutParams) tapInstructionsImage
                .getLayoutParams();
        tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
        tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
        tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);

        // The window is created once, then reused and resized to the display on each showing.
        if (mTutorialWindow == null) {
            mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(),
                    display.getHeight(), /* focusable */true);
        } else {
            mTutorialWindow.setWidth(display.getWidth());
            mTutorialWindow.setHeight(display.getHeight());
        }
        // The popup does not interact with the input method and can cover the keyboard.
        mTutorialWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns {drawable id, left margin, top margin}, picking the image by the quadrant of the
     * word's center. A center exactly on a half line counts as left or top. With a width of 720,
     * centerX 360 is left. Right-side images are shifted left by the bitmap width so they end at
     * the word's center. Bottom-half images are raised by the bitmap height so they end at the
     * word's top.
     */
    @SuppressWarnings("deprecation")
    private int[] getTapInstructionsImageAndMargin(int screenWidth, int screenHeight,
            Rect markedWordRect) {

        if (screenWidth / 2 >= markedWordRect.centerX()) {
            // the marked word is located at the left side of the screen
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                // the marked word is located at the top side of the screen
                return new int[] { R.drawable.teltevik_tutorial_bottom_left, markedWordRect.centerX(),
                        markedWordRect.bottom };
            } else {
                // the marked word is located at the bottom side of the screen
                BitmapDrawable drawable = (BitmapDrawable) mMessageEditor.getContext()
                        .getResources().getDrawable(R.drawable.teltevik_tutorial_top_left);
                return new int[] { R.drawable.teltevik_tutorial_top_left, markedWordRect.centerX(),
                        markedWordRect.top - drawable.getBitmap().getHeight() };
            }
        } else {
            // the markd word is located at the right side of the screen
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                // the marked word is located at the top side of the screen
                BitmapDrawable drawable = (BitmapDrawable) mMessageEditor.getContext()
                        .getResources().getDrawable(R.drawable.teltevik_tutorial_bottom_right);
                return new int[] { R.drawable.teltevik_tutorial_bottom_right,
                        markedWordRect.centerX() - drawable.getBitmap().getWidth(),
                        markedWordRect.bottom };
            } else {
                // the marked word is located at the bottom side of the screen
                BitmapDrawable drawable = (BitmapDrawable) mMessageEditor.getContext()
                        .getResources().getDrawable(R.drawable.teltevik_tutorial_top_right);
                return new int[] { R.drawable.teltevik_tutorial_top_right,
                        markedWordRect.centerX() - drawable.getBitmap().getWidth(),
                        markedWordRect.top - drawable.getBitmap().getHeight() };
            }
        }
    }

    /**
     * Needs mEditable and mTeltevikSuggestionSpanForTutorial set. Returns screen coordinates from
     * the line top at the span start to the baseline at its end, with the status bar height taken
     * off, padded by 7dp, or null when either text position has no point.
     */
    private Rect calculateMarkedWordRect() {
        Rect rectgle = new Rect();
        Window window = ((Activity) mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;

        int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
        int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);
        Point upperLeftCorner = mMessageEditor.getPointOfPositionInText(start, true);
        Point lowerRightCorner = mMessageEditor.getPointOfPositionInText(end, false);
        if (upperLeftCorner == null || lowerRightCorner == null) {
            return null;
        }
        int[] location = new int[2];
        mMessageEditor.getLocationOnScreen(location);
        Log.i("DEV", String.valueOf(location[0] + upperLeftCorner.x) + ", "
                + String.valueOf(location[1] + upperLeftCorner.y) + ", "
                + String.valueOf(location[0] + lowerRightCorner.x) + ", "
                + String.valueOf(location[1] + lowerRightCorner.y));
        // 7dp in pixels, truncated by the cast: at density 2.0 this is 14, and at 1.5 it is 10.5,
        // which becomes 10.
        int ellipseMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                mMessageEditor.getContext().getResources().getDisplayMetrics());
        return new Rect(location[0] + upperLeftCorner.x - ellipseMargin, location[1]
                + upperLeftCorner.y - statusBarHeight - ellipseMargin, location[0]
                + lowerRightCorner.x + ellipseMargin, location[1] + mMessageEditor.getHeight()
                - lowerRightCorner.y - statusBarHeight + ellipseMargin);
    }

    /**
     * Only logs on a mismatch and never throws.
     */
    private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {
        if (!this.equals(watcher)) {
            Log.e(true, TAG, "Removed or added a text watcher which is not this");
        }
    }
}
