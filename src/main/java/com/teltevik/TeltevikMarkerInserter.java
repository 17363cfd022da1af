package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.widget.EditText;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds known phrases in text and marks them with suggestion and marker spans.
 */
class TeltevikMarkerInserter {

	public static final Map<Pattern, String> KEYWORDS = new HashMap<Pattern, String>();
	private static final String TAG = "TeltevikMarkerInserter";
	public static boolean sMapComplete = false;

	/**
	 * Existing suggestion and marker spans are removed first, except those overlapping an icon,
	 * and then the text is scanned again. The return is true when any span was added.
	 */
	static boolean addSuggestionMarkersToText(Spannable text, ISuggestionDisplayer suggestionDisplayer, JsonParser dataParser, Context context) {

		/*
		 * Find the marked words and make TeltevikSuggestionSpans out of them
		 */

		removeAllSpansThatDoNotIntersectImageSpan(text, 0, text.length(), TeltevikSuggestionSpan.class);
		removeAllSpansThatDoNotIntersectImageSpan(text, 0, text.length(), TeltevikWordMarkerSpan.class);


		String spannableTextLowerCase = toLowerCaseKeepingLength(text);
		// Splits at word boundaries and between adjacent non-word characters. Each token is a word
		// run or a single non-word character, and the tokens concatenate back to the text. For
		// example, "hi, you" gives "hi", ",", " ", "you".
		String[] words = spannableTextLowerCase.split("\\b|\\B(?=\\W)");

		boolean didChangeSpannable = false;

		// A phrase of n words spans up to 2n-1 tokens, counting the separators. For n = 3, "a b c"
		// is 5 tokens.
		int maxDepth = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;

		int wordNumber = 0;
		int lengthSoFar = 0;
		int start = 0, end = 0;
		Phrase phrase;

		for (String origWord: words) {
			String word = origWord;
			StringBuilder phraseBuilder = new StringBuilder(word);

			for (int depth = 0; depth < maxDepth; depth++) {

				// start is reset on each depth because a match below shifts it by the part's
				// index.
				start = lengthSoFar; // the offset of the first word of the candidate phrase

				if (depth > 0) {

					// Stop extending once the candidate would run past the last token.
					if (wordNumber + depth < words.length) {
						phraseBuilder.append(words[wordNumber + depth]);
						word = phraseBuilder.toString();
					}
					else {
						break;
					}
				}

				end = lengthSoFar + word.length();

				phrase = dataParser.getPhraseByName(word);
				if (phrase != null) {

					// The span covers only the part to replace, offset inside the matched phrase,
					// not the whole phrase.
					int indexInPhrase = phrase.getIndexOfPartToReplaceInPhrase();

					start += indexInPhrase;
					end = start + phrase.getLengthOfPartToReplace();

					// Make sure we are not in the middle of an teltevik icon
					if (!isRangeIntersectImageSpan(text, start, end)) {

						/* Remove existing spans that lie completely in the range. If a span extends beyond the range,
						 * removeAllSpansIfCompletelyInRange returns true and no new span is created.
						 */
						boolean doesSpanLargerThanRangeExist = removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
						// |= rather than || so marker spans are still removed even when a larger
						// suggestion span was found.
						doesSpanLargerThanRangeExist |= removeAllSpansIfCompletelyInRange(text, start, end, TeltevikWordMarkerSpan.class);						
						
						if (!doesSpanLargerThanRangeExist) {
							TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer);
							didChangeSpannable = true;

							// The suggestion displayer must be an EditText here, or the cast
							// throws.
							TeltevikWordMarkerSpan effect = new TeltevikWordMarkerSpan(context, phrase.getPartToReplace(), ((EditText)suggestionDisplayer).getTextSize());
							// Offsets come from the lowercased string, which keeps the text's
							// length.
							text.setSpan(effect, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							text.setSpan(suggestionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}			

			// Tokens concatenate back to the text, so summing their lengths gives each token's
			// offset.
			lengthSoFar += origWord.length();
			wordNumber++;
		}		

		return didChangeSpannable;

	}

	/**
	 * Autoreplace scan. Unlike the other overload, it does not clear existing spans first.
	 */
	static boolean addSuggestionMarkersToText(Spannable text, HashSet<String> autoreplacePhrases, HashSet<String> autoreplaceIgnoredPhrases, JsonParser dataParser) {


		String spannableTextLowerCase = toLowerCaseKeepingLength(text);
		String[] words = spannableTextLowerCase.split("\\b|\\B(?=\\W)");

		boolean didChangeSpannable = false;

		int maxDepth = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;

		int wordNumber = 0;
		int lengthSoFar = 0;
		int start = 0, end = 0;

		for (String origWord: words) {
			String word = origWord;
			StringBuilder phraseBuilder = new StringBuilder(word);

			for (int depth = 0; depth < maxDepth; depth++) {

				start = lengthSoFar; // the offset of the first word of the candidate phrase

				if (depth > 0) {

					if (wordNumber + depth < words.length) {
						phraseBuilder.append(words[wordNumber + depth]);
						word = phraseBuilder.toString();
					}
					else {
						break;
					}
				}

				end = lengthSoFar + word.length();

				// if the word is member of the autoreplaceIgnoreSet, add a ignore suggestion span to prevent from it getting autoreplaced
				if (autoreplaceIgnoredPhrases.contains(word)) {
					// Make sure we are not in the middle of an teltevik icon
					if (!isRangeIntersectImageSpan(text, start, end)) {
						/* Remove existing suggestion spans that lie completely in the range. If a span extends beyond the range,
						 * removeAllSpansIfCompletelyInRange returns true and no new span is created.
						 */
						boolean doesSpanLargerThanRangeExist = removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
						if (!doesSpanLargerThanRangeExist) {
							// Ignore spans carry no phrase and no displayer. They only block
							// autoreplacing this range.
							final TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpanForAutoreplace(null, null);
							suggestionSpan.isIgnoreSpan = true;
							try {
								text.setSpan(suggestionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								didChangeSpannable = true;
							}
							catch (IndexOutOfBoundsException ex) {
								Log.e(true, TAG, "Error while setting ignore suggestion span. Orig message: " + text + ". to lower: " + spannableTextLowerCase + ". Word: " + word + ". Start: " + start + ". End: " + end + ". Spannable length: " + text.length());
							}
						}
					}
				}
				else {

					// Checked only when the word is not in the ignore set, so the ignore set wins
					// for a word in both.
					if (autoreplacePhrases.contains(word)) {

						Phrase phrase = dataParser.getPhraseByName(word);

						// a keyword in the autoreplace set was not defined in phrases - log a message
						if (phrase == null) {

							if (!dataParser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
								Log.w(true, TAG, "The word is set to be autoreplaced, but is not in the mapping. " + word + ". parser version: " + dataParser.getKeywordsVersion());
							}
						}
						else {

							// Here the offset comes from finding the part inside the matched word,
							// not from the phrase's stored index.
							int indexInPhrase = word.indexOf(phrase.getPartToReplace());

							start += indexInPhrase;
							end = start + phrase.getPartToReplace().length();

							// Make sure we are not in the middle of an teltevik icon
							if (!isRangeIntersectImageSpan(text, start, end)) {

								/* Remove existing suggestion spans that lie completely in the range. If a span extends beyond the range,
								 * removeAllSpansIfCompletelyInRange returns true and no new span is created.
								 */
								boolean doesSpanLargerThanRangeExist = removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
								if (!doesSpanLargerThanRangeExist) {
									TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpanForAutoreplace(phrase, null);
									try {
										text.setSpan(suggestionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										didChangeSpannable = true;
									}
									catch (IndexOutOfBoundsException ex) {
										Log.e(true, TAG, "Error while setting suggestion span. Orig message: " + text + ". to lower: " + spannableTextLowerCase + ". Word: " + word + ". Start: " + start + ". End: " + end + ". Spannable length: " + text.length() + ". Phrase: " + phrase);
									}
								}
							}
						}
					}
				}
			}			

			lengthSoFar += origWord.length();
			wordNumber++;
		}		

		return didChangeSpannable;

	}

	/**
	 * Lowercases char by char, so every offset in the result is the same offset in the text, even
	 * for a char such as U+0130 whose lowercase form as a string is two chars long.
	 */
	private static String toLowerCaseKeepingLength(CharSequence text) {
		char[] chars = text.toString().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return new String(chars);
	}

	/**
	 * Spans overlapping an icon are kept, so markings on icons survive a rescan.
	 */
	private static <T> void removeAllSpansThatDoNotIntersectImageSpan(Spannable text, int start, int end, Class<T> spanClass) {
		for (T span: text.getSpans(start, end, spanClass)) {
			RemoveSpanIfNotIntersectImageSpan(text, span);
		}
	}


	/** Remove all spans from the text which are completely in a range defined by start and end in the text and their class is spanClass
	 * @return true if there is at least one span that is not completely in range and is of the same class 
	 */
	private static <T> boolean removeAllSpansIfCompletelyInRange(Spannable text, int start, int end, Class<T> spanClass) {
		// A larger span of the same class blocks adding a new one, so an existing longer match
		// wins over a shorter one inside it.
		boolean doesSpanLargerThanRangeExist = false;
		for (T span: text.getSpans(start, end, spanClass)) {
			//if the span is completely in the range
			if ((text.getSpanStart(span) >= start) && (text.getSpanEnd(span) <= end)) {
				text.removeSpan(span);
			}
			else {

				//a span extends beyond the range
				doesSpanLargerThanRangeExist = true;
			}
		}
		return doesSpanLargerThanRangeExist;
	}

	private static void RemoveSpanIfNotIntersectImageSpan(Spannable text, Object span) {
		if (!isSpanIntersectImageSpan(text, span)) {
			text.removeSpan(span);
		}		
	}

	private static boolean isSpanIntersectImageSpan(Spannable text, Object span) {
		int spanStart = text.getSpanStart(span);
		int spanEnd = text.getSpanEnd(span);
		return isRangeIntersectImageSpan(text, spanStart, spanEnd);
	}

	/** Determine whether there is an image span that overlaps the given range.
	 * @param text - the text to search in 
	 * @param rangeStart - the start border of the range
	 * @param rangeEnd - the end border of the range
	 * @return true if there is at least one TeltevikImageSpan that overlaps the given range
	 */
	private static boolean isRangeIntersectImageSpan(Spannable text, int rangeStart, int rangeEnd) {
		//Search for image spans in the range (rangeStart, rangeEnd) with class TeltevikImageSpan
		TeltevikImageSpan[] imageSpans = text.getSpans(rangeStart, rangeEnd, TeltevikImageSpan.class);
		boolean spansIntersect = false;

		for (TeltevikImageSpan imageSpan: imageSpans) {
            // The comparisons are strict, so an icon that only touches the range does not count.
            // For example, an icon at [5,6) does not intersect the range [6,9).
            int spanStart = text.getSpanStart(imageSpan);
            int spanEnd = text.getSpanEnd(imageSpan);

            //If the image span overlaps the range, spansIntersect is set to true
			if (spanStart < rangeEnd && spanEnd > rangeStart) {
				spansIntersect = true;
			}
		}
		return spansIntersect;
	}


}
