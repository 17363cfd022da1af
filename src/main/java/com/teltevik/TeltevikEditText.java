/*
 * An EditText that hands most touch, key, context-menu, selection and text-watcher calls to a
 * shared helper, and exposes the base EditText behavior through the callSuper* methods. Suggestion
 * spans in the text mark recognized phrases. A single tap on one opens an icon popup
 * (displaySuggestions). Picking an icon turns the phrase part into an image span through
 * replaceWithIcon, and the revert item swaps the image span back for a word marker span. Clearing
 * non-empty text with setText reports the old text as a sent message with its phrases, then starts
 * a new message id that tags later analytics events.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The helper is created only outside the layout editor, so in edit mode the helper field stays
 * null. The input, selection and setText entry points catch any Throwable and log it instead of
 * letting it reach the caller.
 */
public class TeltevikEditText extends EditText implements ISuggestionDisplayer,
		ITeltevikGestureResponder, ITeltevikTextEditor {

	/**
	 * Holds the editing logic shared with a text view and is built with a reference to this view.
	 * It is null in the layout editor, and also until the constructor body has run.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
    /**
     * Passed to every analytics report as the message identifier. The sent-message reports in
     * setText use the old id before it is replaced, and getMessageId exposes it.
     */
    private UUID mMessageId = UUID.randomUUID(); // this is set when view created and when text is set.
    /**
     * Action id of the popup item that reverts an icon to text. It is negative, so it cannot
     * collide with icon items, whose ids count up from 0.
     */
    private static final int REMOVE_ICON_ID = -1;
	/**
	 * Id looked up in the parser to get the picture for the revert item.
	 */
	private static final int REVERT_TO_TEXT = 374;

    private final static String TAG = "Edit Text";

	/**
	 * Passes null attributes to the two-argument constructor, so the helper is set up the same way
	 * there.
	 */
	public TeltevikEditText(Context context) {
		this(context, null);
	}

	public TeltevikEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipping the helper here keeps layout preview from touching Teltevik runtime setup.
		if (!this.isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(
					this);
		}

	}

	public TeltevikEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(
					this);
		}
	}

	/**
	 * On any error the item is reported as handled (true) after logging, so the base menu handling
	 * does not run as a fallback.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
        try {
            return this.mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception onTextContextMenuItem. id is: " + id, ex);
            return true;
        }
	}

	/**
	 * Same pattern as the context menu: the helper decides, and a failure is logged and treated as
	 * consumed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
        try {
            return this.mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in dispatchKeyEventPreIme. Event is: " + event, ex);
            return true;
        }
	}

	/**
	 * A failure is reported as consumed, so the event is not offered to other handlers as if
	 * unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        try {
            return this.mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
            return true;
        }
	}

	/**
	 * Maps the tap to a character offset in the text, where -1 means no character was hit. If any
	 * suggestion span covers that offset, only the first one returned by getSpans is asked to show
	 * its suggestions.
	 */
	public void onSingleTap(MotionEvent event) {
        try {
            int pos = mTeltevikEditTextAndTextViewerCommonPart
                    .getPositionOfTouchEventInText(event);
            Log.d(TAG, "pos of touch event in text: " + pos);
            if (pos != -1) {

                TeltevikSuggestionSpan[] suggestionSpan = getText().getSpans(pos, pos,
                        TeltevikSuggestionSpan.class);

                if (suggestionSpan.length != 0) {
                    // there is a suggestion span in this position
                    long dismissTime = -1;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dismissTime = event.getEventTime();
                    }
                    suggestionSpan[0].onClick(this, dismissTime);// show the
                    // suggestions..
                }

            }
        }
        catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
        }
	}

	/**
	 * The callSuper* methods give callers the plain EditText behavior that the overrides in this
	 * class replace with helper calls.
	 */
	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

    @Override
    public Editable getText() {
        // Teltevik is initialized before any read of the text, except in the layout editor.
        if (!this.isInEditMode()) {
            TeltevikStatics.makeSureTeltevikIsInitialized(false);
        }

        // Every span lookup in this class reads the text through this override, so each one first
        // runs the initialization check.
        return super.getText();
    }

    /**
	 * Sets the text of the edit text. When the text is cleared, the previous
	 * text is reported as a sent message, together with its recognized phrases.
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// In the layout editor the text is set as given, with no Teltevik handling or analytics.
		if (this.isInEditMode()) {
            super.setText(text, type);
			return;
		}

        // Initialization is ensured before the old text is read below for the sent-message
        // reports.
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        try {
            // Null is normalized to empty, so clearing with null also counts as sending the
            // message.
            if (text == null) {
                text = "";
            }

            if (text.length() == 0) {
                // clearing a non empty text is treated as sending the message
                Editable oldText;
                // EditText.getText casts the stored text to Editable, which fails if the stored
                // text is not Editable. In that case the old text is taken as empty and nothing is
                // reported.
                try {
                     oldText = getText();
                } catch (ClassCastException ex) {
                    oldText = Editable.Factory.getInstance().newEditable("");
                    Log.v(TAG, "set text cast exception caught");
                }

                // Reports only when non-empty text is being cleared. Custom dimension 4 receives
                // the keywords version. Then a Message Sent event carries the old text, with
                // text.length() as its value, which is always 0 on this path.
                if (oldText.length() > 0) {
                    GoogleAnalyticsReporter.reportCustomDimention(4,
                            TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion());
                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                            "Statistics", "Message Sent", oldText.toString(),
                            text.length());
                    AnalyticsReporter.reportMessageSentEvent(mMessageId, oldText.toString());

                    // Passing true includes phrases already shown as icons, so every recognized
                    // phrase of the message is reported.
                    ArrayList<RecognizedPhrase> recognizedPhrases = getRecognizedPhrases(true);
                    if (recognizedPhrases != null && recognizedPhrases.size() > 0) {
                        for (RecognizedPhrase rp : recognizedPhrases) {
                            Phrase phrase = rp.phrase;
                            // Label for the phrase: "Not Replaced" when no matching image covers
                            // it, otherwise the icon file name. For example, an image smile.png
                            // inserted from the emoticons button becomes "From button: smile.png".
                            String imageName = "Not Replaced";
                            if (rp.isCoveredByImage()) {
                                imageName = rp.icon.getFileName();
                                if (rp.fromButton) {
                                    imageName = "From button: " + imageName;
                                }
                            }

                            if (phrase == null) {
                                Log.e(true, TAG, "phrase is null");
                            }
                            else {
                                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                                    "Sent Phrase Statistics",
                                    phrase.getPhraseSubphraseString(), imageName, 0);
                                // Every recognized phrase is reported as suggested. A phrase
                                // covered by an image is also reported as sent, with that icon and
                                // whether the store manager treats it as unlocked.
                                AnalyticsReporter.reportPhrasesEvent(
                                        AnalyticsReporter.PhrasesEventAction.suggested,
                                        mMessageId,
                                        phrase,
                                        null,
                                        false,
                                        null,
                                        rp.fromButton,
                                        false,
                                        null,
                                        0,
                                        null,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0);

                                if (rp.isCoveredByImage()) {
                                    AnalyticsReporter.reportPhrasesEvent(
                                            AnalyticsReporter.PhrasesEventAction.sent,
                                            mMessageId,
                                            phrase,
                                            new IconData[] { rp.icon },
                                            TeltevikStoreManager.isIconUnlocked(rp.icon),
                                            null,
                                            rp.fromButton,
                                            false,
                                            null,
                                            0,
                                            null,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0);
                                }
                            }
                        }
                    }
                }
            }

            // A new id is taken for every setText, empty or not, after the reports above have used
            // the old one.
            mMessageId = UUID.randomUUID();
            try {
                super.setText(text, type);

                // onSetText receives the buffer as stored by the base setText, not the argument,
                // and is skipped while the helper is absent.
                if (this.mTeltevikEditTextAndTextViewerCommonPart != null) {
                    this.mTeltevikEditTextAndTextViewerCommonPart
                            .onSetText(getText());
                }

            } catch (IndexOutOfBoundsException ex) {
                Log.e(true, TAG,
                        "Caught IndexOutOfBoundsException in setText. Text is: " + text + " . Type is: " + type.toString(), ex);
            }
        }
        catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
        }
    }

    /**
     * Pairs one suggestion span's phrase with the icon of an image span that has exactly the same
     * range, if any. It also records whether that image came from the emoticons button.
     */
    public class RecognizedPhrase {
        public Phrase phrase;
        IconData icon;
        boolean fromButton;

        RecognizedPhrase(Phrase p) {
            phrase = p;
            icon = null;
            fromButton = false;
        }

        /**
         * True only when getRecognizedPhrases found an image span with identical start and end for
         * this phrase.
         */
        boolean isCoveredByImage() {
            if (icon != null) {
                return true;
            }

            return false;
        }
    }

    /**
     * Builds one entry per suggestion span in the whole text, in the order getSpans returns them.
     * Returns an empty list, never null, when the text or its spans are empty. With
     * includeCoveredByImage false, phrases matched to an image are left out.
     */
    public ArrayList<RecognizedPhrase> getRecognizedPhrases(boolean includeCoveredByImage) {
        Spannable text = getText();
        ArrayList<RecognizedPhrase> result = new ArrayList<RecognizedPhrase>();

        if (text == null || text.length() <= 0) {
            return result;
        }

        TeltevikSuggestionSpan[] suggestionSpans =
                text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
        if (suggestionSpans == null || suggestionSpans.length <= 0) {
            return result;
        }

        for (TeltevikSuggestionSpan ss : suggestionSpans) {
            int start = text.getSpanStart(ss);
            int end = text.getSpanEnd(ss);
            RecognizedPhrase recognizedPhrase = new RecognizedPhrase(ss.phrase);

            // getSpans also returns image spans that only overlap or touch the range. Only an
            // image span with the same start and end marks the phrase as covered, and if several
            // match, the last one wins. For example, with a suggestion at 4..9 and images at 4..9
            // and 5..7, only the 4..9 image counts.
            TeltevikImageSpan[] imageSpans = text.getSpans(start, end, TeltevikImageSpan.class);
            if (imageSpans != null && imageSpans.length > 0) {
                for (TeltevikImageSpan is : imageSpans) {
                    int isStart = text.getSpanStart(is);
                    int isEnd = text.getSpanEnd(is);
                    if (isStart == start && isEnd == end) {
                        recognizedPhrase.icon = is.icon;
                        recognizedPhrase.fromButton = is.isFromEmoticonsButton;
                    }
                }
            }

            if (!recognizedPhrase.isCoveredByImage() || includeCoveredByImage) {
                result.add(recognizedPhrase);
            }
        }

        return result;
    }

	@Override
	public void setSelection(int start, int stop) {
        try {
            // The helper decides the final selection. callSuperSetSelection reaches the base
            // behavior.
            this.mTeltevikEditTextAndTextViewerCommonPart.setSelection(start,
                    stop);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. Start is: " + start + ". stop is: " + stop, ex);
        }
	}

	@Override
	public void setSelection(int index) {
        try {
            // This overload tolerates a missing helper: it is absent in the layout editor and
            // until the constructor body has assigned it.
            if (this.mTeltevikEditTextAndTextViewerCommonPart != null) {
                this.mTeltevikEditTextAndTextViewerCommonPart.setSelection(index);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. index is: " + index, ex);
        }
	}

	@Override
	public void extendSelection(int index) {
        try {
            // Extending the selection is routed through the helper like the other selection calls.
            this.mTeltevikEditTextAndTextViewerCommonPart
                    .extendSelection(index);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in extendSelection. index is: " + index, ex);
        }
	}

	@Override
	public void selectAll() {
        try {
            // Select-all goes through the helper, and errors are logged and dropped.
            this.mTeltevikEditTextAndTextViewerCommonPart.selectAll();
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in selectAll", ex);
        }
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		// Watchers are registered through the helper rather than directly. The callSuper listener
		// methods reach the base watcher list.
		this.mTeltevikEditTextAndTextViewerCommonPart
				.removeTextChangedListener(watcher);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		this.mTeltevikEditTextAndTextViewerCommonPart
				.addTextChangedListener(watcher);
	}

	@Override
	public void callSuperSetSelection(int start, int stop) {
		super.setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		super.setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		super.extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		super.selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	/**
	 * Returns the on-screen point for a character offset, as computed by the helper. fromTop is
	 * passed through unchanged.
	 */
	Point getPointOfPositionInText(int position, boolean fromTop) {
		return this.mTeltevikEditTextAndTextViewerCommonPart
				.getPointOfPositionInText(position, fromTop);
	}

	/**
	 * Shows the icon popup for a suggestion span. It computes anchor points above and below the
	 * span's range, highlights the span's word markers until dismissal, and lists one item per
	 * loadable icon up to the configured maximum. A revert item is added when an image already
	 * covers the range. Picking an item either inserts an icon or restores the text, and reports
	 * the display, tap and choice to analytics.
	 */
	@Override
	public void displaySuggestions(
			TeltevikSuggestionSpan suggestionSpan, final JsonParser parser) {
        long startTime = System.currentTimeMillis();

		final Phrase phrase = suggestionSpan.phrase;
		Spannable text = getText();
		int st = text.getSpanStart(suggestionSpan);
		int en = text.getSpanEnd(suggestionSpan);

		// Start and end go through Utils.setMaxMinStartEnd in a two-element array that it can
		// update in place. The popup uses the values read back from the array.
		int[] startEndArray = new int[] { st, en };
		Utils.setMaxMinStartEnd(startEndArray);
		int start = startEndArray[0];
		int end = startEndArray[1];

		Point[] centerPoints = this.mTeltevikEditTextAndTextViewerCommonPart
				.calculateCenterPointsForAboveAndBelowLine(start, end);
		// Without anchor points nothing is shown and no analytics are sent.
		if (centerPoints == null) {
			Log.w(true, TAG,
					"Not displaying suggestions since "
							+ "cannot calculate center point of text in the control");
			return;
		}

		final IconData[] icons = phrase.icons;
		final QuickAction quickAction = this.mTeltevikEditTextAndTextViewerCommonPart
				.createAndSetNewQuickAction(this, parser, true);

		// The interceptor only records the time of an outside touch on the span. Returning false
		// lets the popup's own touch handling still run.
		quickAction.setTouchInterceptor(new OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// remember when the popup was dismissed by a touch outside it
					long dismissTime = event.getEventTime();
					suggestionSpan.setDismissEventTime(dismissTime);
				}

				return false;
			}
		});

		final TeltevikWordMarkerSpan[] wordMarkerSpans = getText().getSpans(start,
				end, TeltevikWordMarkerSpan.class);
		// show the user he picked the word, until the popup is dismissed
		for (TeltevikWordMarkerSpan wordMarkerSpan : wordMarkerSpans) {
			// Marks the word markers in the range as selected. The dismiss listener below clears
			// the same array of markers.
			wordMarkerSpan.setSelected(this, true);
		}
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

			public void onDismiss() {
				for (TeltevikWordMarkerSpan wordMarkerSpan : wordMarkerSpans) {
					wordMarkerSpan.setSelected(TeltevikEditText.this, false);
				}
			}
		});

        // pos counts the items added. Each icon item's action id is its pos, so ids run 0, 1, 2 in
        // popup order. Icons without a loadable drawable are skipped and take no id. With a limit
        // of 3 and five loadable icons, ids 0..2 are added and the loop breaks.
        int pos = 0;

        final StringBuilder builder = new StringBuilder();
        final List<String> iconNamesList = new ArrayList<String>();
        for (IconData icon : icons) {
            String iconPath = icon.getFileName();
            Drawable d = TeltevikDrawablesCache.getDrawable(iconPath,
                    TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth,
                    TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight, true, "Suggestion popup");
            if (d == null) {
                Log.e(true, TAG, "Icon does not exist even though it is in the map. Icon name: " + iconPath + ". Phrase: " + phrase);
                continue;
            }

            // The IconData is given as the item's tag, and the click handler casts the tag back to
            // IconData for these ids.
            ActionItem item = new ActionItem(pos, null, d, icon, icon);
            builder.append(iconPath);
            iconNamesList.add(iconPath);
            builder.append(", ");
            quickAction.addActionItem(item);
            pos++;
            if (pos >= TeltevikPrivateConfig.getInstance().maxNumberOfIconsInSuggestionPopup) {
                Log.w(true, TAG, "Not taking more icons to suggestion popup because reached limit set in config of: " + pos);
                break;
            }
        }

        // Only the first image span found in the range counts as the current image, and its icon
        // is reported as the previous icon.
        TeltevikImageSpan[] imageSpans = getText().getSpans(start, end, TeltevikImageSpan.class);
        final TeltevikImageSpan previousImageSpan = imageSpans.length > 0 ? imageSpans[0] : null;
        final IconData previousIcon = previousImageSpan == null ? null : previousImageSpan.icon;

        if (previousImageSpan != null) {
            // add 'revert to text' action item
            IconData revertToTextIcon = parser.getIconById(REVERT_TO_TEXT);
            Drawable d = revertToTextIcon == null ? null : TeltevikDrawablesCache.getDrawable(revertToTextIcon.getFileName(),
                    TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth,
                    TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight, true, "Suggestion popup");
            if (d == null) {
                Log.e(true, TAG, "Revert to text icon does not exist. Icon name: " + (revertToTextIcon == null ? null : revertToTextIcon.getFileName()));
            } else {
                // This item's tag is the image span itself, not an IconData, which is why the
                // click handler branches on the action id before casting.
                ActionItem item = new ActionItem(REMOVE_ICON_ID, null, d, imageSpans[0], revertToTextIcon);
                quickAction.addActionItem(item);
                builder.append(revertToTextIcon.getFileName());
                iconNamesList.add(revertToTextIcon.getFileName());
                pos++;
            }
        }

        // Includes the revert item, so a popup that has only the revert item is still shown.
        final int numOfIcons = pos;

            // No items means no popup and no display analytics. The word markers set above are not
            // cleared here.
            if (numOfIcons == 0) {
                Log.e(true, TAG, "Could not load any icon files, although they are in the icon map!. Map version is: " + parser.getKeywordsVersion());
                return;
            }

            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Display Suggestions", phrase.getPhraseSubphraseString(), builder.toString(), 0);
            String[] iconNamesArray = null;
            if (iconNamesList.size() > 0) {
                iconNamesArray = new String[iconNamesList.size()];
                iconNamesList.toArray(iconNamesArray);
            }

            // The tapped event lists all icons of the phrase, including any skipped for a missing
            // drawable or cut by the limit.
            AnalyticsReporter.reportPhrasesEvent(
                    AnalyticsReporter.PhrasesEventAction.tapped,
                    mMessageId,
                    phrase,
                    icons,
                    false,
                    previousIcon,
                    previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton,
                    false,
                    null,
                    0,
                    null,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0);

            // Start point for the time-to-select report in the click handler.
            final long startTimeUserInPopup = System.currentTimeMillis();

            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                            int actionId) {
                        try {
                            Phrase phrase = suggestionSpan.phrase;
                            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, startTimeUserInPopup, "User Action", "Time To Select Icon", phrase.getPhraseSubphraseString() + " " + Integer.toString(numOfIcons) + " images displayed", TAG, "The phrase");

                            // For the revert item this prefix gets the removed icon's file name
                            // appended. For an icon item it is replaced by the chosen icon's file
                            // name.
                            String selectedIconPath = "X_delete - ";
                            ActionItem actionItem = source.getActionItem(pos);
                            // The tag type depends on the action id: REMOVE_ICON_ID carries an
                            // TeltevikImageSpan, and every other id carries an IconData.
                            if (actionItem.getActionId() == REMOVE_ICON_ID) {
                                TeltevikImageSpan imageSpan = (TeltevikImageSpan) actionItem.getTag();
                                // Only the spans change: the image span is swapped for a word
                                // marker span, and the characters stay as they were.
                                removeImageSpan(imageSpan);
                                selectedIconPath += imageSpan.icon.getFileName();
                                AnalyticsReporter.reportPhrasesEvent(
                                        AnalyticsReporter.PhrasesEventAction.popupDelete,
                                        mMessageId,
                                        phrase,
                                        null,
                                        TeltevikStoreManager.isIconUnlocked(previousImageSpan.icon),
                                        previousIcon,
                                        previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton,
                                        false,
                                        null,
                                        0,
                                        null,
                                        0,
                                        0,
                                        pos + 1,
                                        iconNamesList.size(),
                                        0,
                                        0,
                                        0,
                                        0);
                            }
                            else {
                                IconData selectedIcon = (IconData) actionItem.getTag();
                                // Inserts the chosen icon over the phrase part, then adds it to
                                // the recent icons list.
                                onSuggestionSelected(selectedIcon, suggestionSpan, parser);
                                selectedIconPath = selectedIcon.getFileName();

                                TeltevikRecentIconsManager.addRecentIcon(selectedIcon.id);
                                AnalyticsReporter.reportPhrasesEvent(
                                        AnalyticsReporter.PhrasesEventAction.selected,
                                        mMessageId,
                                        phrase,
                                        new IconData[] { selectedIcon },
                                        TeltevikStoreManager.isIconUnlocked(selectedIcon),
                                        previousIcon,
                                        previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton,
                                        false,
                                        null,
                                        0,
                                        null,
                                        0,
                                        0,
                                        pos + 1,
                                        iconNamesList.size(),
                                        0,
                                        0,
                                        0,
                                        0);
                            }

                            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon", phrase.getPhraseSubphraseString(), selectedIconPath, 0);
                            // Switched Icon is reported whenever an image was there before the
                            // popup opened, including when it was reverted to text.
                            if (previousImageSpan != null) {
                                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Switched Icon", phrase.getPhraseSubphraseString(), previousImageSpan.icon.getFileName() + " - " + selectedIconPath, 0);
                            }
                        }
                        catch (Throwable ex) {
                            Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + pos + ". Action id: " + actionId, ex);
                        }
                    }
            });

            // The popup is anchored at the points computed from the span range. Each display
            // increments the tutorial counter of suggestion clicks.
            quickAction.show(centerPoints[0], centerPoints[1]);
            TutorialsData.setTimesUserClickedOnSuggestions(TutorialsData.getTimesUserClickedOnSuggestions() + 1);
            // The timing label counts every icon of the phrase, not only the items actually shown.
            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance", "Display Suggestions Popup", "displayed " + String.valueOf(icons.length) + " images", TAG, "num icons");
	}

	/**
	 * Replaces the suggestion with the first icon of its phrase.
	 */
	void replaceSuggestionWithIcon(TeltevikSuggestionSpan suggestionSpan,
			final JsonParser parser) {
		// No popup is shown here. If the phrase has no icons, the call logs and returns without
		// changing the text.
		Phrase phrase = suggestionSpan.phrase;

		IconData[] icons = phrase.icons;
		if (icons == null || icons.length == 0) {
			Log.w(true, TAG, "No icons for phrase: " + phrase + " . Keywords version is: " + parser.getKeywordsVersion());
			return;
		}

		final IconData icon = icons[0];

		this.onSuggestionSelected(icon, suggestionSpan, parser);

	}

    /**
     * The Teltevik watcher is attached again only at the end, so an exception in between leaves it
     * detached.
     */
    private void replaceWithIcon(final IconData icon, TeltevikSuggestionSpan suggestionSpan,
            final JsonParser parser, boolean isFromEmoticonsButton) {
        // The Teltevik watcher is detached while the icon is inserted, so the inserted icon is not
        // handled as typed text. It is attached again at the end of this method.
        this.mTeltevikEditTextAndTextViewerCommonPart
                .removeTheTeltevikTextWatcher();

        // Read before the icon is inserted, so the range describes the suggestion span as it was.
        // The end is start plus the length of the part to replace: a span at 10 with the part
        // "love" gives 10..14.
        final int startOfReplacementText = getText().getSpanStart(suggestionSpan);
        final int endOfReplacementText = startOfReplacementText + suggestionSpan.phrase.getPartToReplace().length();
        TeltevikIconConverter.insertTeltevikIconToText(this.getContext(), this
                .getText(), suggestionSpan, icon, parser, isFromEmoticonsButton, false);

        // move a selection that overlaps the replaced text to its end
        if (getSelectionStart() < endOfReplacementText && getSelectionEnd() > startOfReplacementText) {
            this.setSelection(endOfReplacementText);
        }

        // if user adds an icon at the end of the text but does not add a space
        if (this.getText().length() == this.getSelectionStart() && this.getSelectionStart() == endOfReplacementText) {
            this.getText().append(" ");

            this.setSelection(endOfReplacementText + 1);
        }


        this.mTeltevikEditTextAndTextViewerCommonPart
                .addTheTeltevikTextWatcher();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // When the config forces it, IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its
        // fullscreen extract editor. Storing it with setImeOptions keeps the flag in the view's
        // own options.
        if (TeltevikPrivateConfig.getInstance().isImeFlagNoExtractUiForced) {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            setImeOptions(outAttrs.imeOptions);
        }

        return super.onCreateInputConnection(outAttrs);
    }

	/*
	 * When the user clicks a suggestion to replace text with an image the icon
	 * should be added to the text in the control.
	 */
    private void onSuggestionSelected(final IconData selectedIcon,
            final TeltevikSuggestionSpan suggestionSpan,
            final JsonParser parser) {

        // Popup selections are always passed as not coming from the emoticons button.
        this.replaceWithIcon(selectedIcon, suggestionSpan, parser, false);
    }

    /**
     * Restores text in place of an icon by replacing the image span with a word marker span over
     * the same range. The marker is built from the phrase's part to replace at the current text
     * size.
     */
    private void removeImageSpan(TeltevikImageSpan span) {
        Editable text = getText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        text.removeSpan(span);
        TeltevikWordMarkerSpan markerSpan = new TeltevikWordMarkerSpan(getContext(),
                span.phrase.getPartToReplace(), getTextSize());
        text.setSpan(markerSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

	/**
	 * Replaces the selection with the phrase's full name, puts the caret after it, and places a
	 * suggestion span over the part to replace. That part is then turned into the icon.
	 */
	public void insetTextCoveredWithIcon(final IconData selectedIcon,
			int selectionStart, int selectionEnd, final Phrase phrase, final JsonParser parser, boolean isFromEmoticonsButton) {
		Log.d(TAG, "in insetTextCoveredWithIcon");
		// The Teltevik watcher is detached before the replacement, so the inserted phrase name is
		// not processed as typing.
		this.mTeltevikEditTextAndTextViewerCommonPart
				.removeTheTeltevikTextWatcher();
		final String phraseName = phrase.getName();
		this.getText().replace(selectionStart, selectionEnd, phraseName,
				0, phraseName.length());

		this.setSelection(selectionStart + phraseName.length());

		int indexOfPartToReplace = selectionStart + phrase.getIndexOfPartToReplaceInPhrase();

		final TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, this);
		this.getText().setSpan(suggestionSpan, indexOfPartToReplace,
				indexOfPartToReplace + phrase.getPartToReplace().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        replaceWithIcon(selectedIcon, suggestionSpan, parser, isFromEmoticonsButton);

		Log.d(TAG, "in insetTextCoveredWithIcon - adding back text changed listener..");
		this.mTeltevikEditTextAndTextViewerCommonPart
				.addTheTeltevikTextWatcher();

	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		// The attach and detach methods simply forward to the helper and return its watcher.
		return this.mTeltevikEditTextAndTextViewerCommonPart
				.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return this.mTeltevikEditTextAndTextViewerCommonPart
				.removeTheTeltevikTextWatcher();
	}

    /**
     * Identifier of the message now being composed, which changes on every setText.
     */
    public UUID getMessageId() {
        return mMessageId;
    }

}
