/*
 * Converts between text whose icons are TeltevikImageSpan spans and plain strings that carry those
 * icons in encoded form, in either of two formats: a trailing block holding a URL whose query
 * lists each icon's position, length, phrase and file name, or invisible codepoint sequences and
 * delimiters placed inline around each phrase. On the way out, encodeMessage can first turn
 * shortcut phrases into image spans, then encodeInternal gathers every image span into a
 * TeltevikDecoderResult, which the chosen encoder writes out as a string. On the way in,
 * decodeMessage picks a decoder, which parses the text into deletes and icon records on a
 * TeltevikDecoderResult; decodeInternal then applies the deletes to the Editable and places image
 * spans through insertTeltevikIconToText. Radix, chunk size, codepoint strings, delimiter and icon
 * sizes are read from the TeltevikPrivateConfig singleton on each call, so sender and receiver
 * must use the same values.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.util.Pair;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.IconEncodingMethod;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.PhraseWithPartToReplace;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Every member is static and the class keeps no state of its own beyond two constants, so each
 * call reads settings from TeltevikPrivateConfig as they are when it runs.
 */
public class TeltevikIconConverter {
	
	private static final String TAG = "TeltevikIconConverter";
	/**
	 * Equals the -1 that String.indexOf returns on no match, so indexOf results are compared
	 * against it directly.
	 */
	private static final int INDEX_NOT_FOUND = -1;
	
	/**
	 * Returns null when the encoding method matches none of the three branches, because result
	 * keeps its initial value. Autoreplacement runs first because it adds image spans to
	 * textWithIcons, and only image spans present when encodeInternal runs end up in the output.
	 */
	static String encodeMessage(final Spannable textWithIcons, Context context, boolean autoreplaceTextWithIcons, IconEncodingMethod enforceIconEncodingMethod){
		long startTime = System.currentTimeMillis();
		String result = null;
		if (autoreplaceTextWithIcons){
			// This changes the caller's Spannable itself, so the caller's text also keeps the
			// image spans added here.
			autoreplaceTextWithIcons(textWithIcons, context);
		}
		// A null argument means "use the configured method"; any non-null value overrides the
		// configuration for this call only.
		if (enforceIconEncodingMethod == null){
			enforceIconEncodingMethod = TeltevikPrivateConfig.getInstance().iconEncodingMethod;
		}
		if (enforceIconEncodingMethod == IconEncodingMethod.Url){
			result =  replaceTeltevikIconsWithTextEncodedInUrl(textWithIcons);
		}
		else if (enforceIconEncodingMethod == IconEncodingMethod.Invisible){
			result =  replaceTeltevikIconsWithTextEncodedAsInvisible(textWithIcons);
		}
		else if (enforceIconEncodingMethod == IconEncodingMethod.ViralLink){
			result = replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(textWithIcons);
		}
		else{
			Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
		}

		// The timing covers autoreplacement as well, and the reported length is taken after
		// autoreplacement has run.
		if (AnalyticsReporter.isInitialized()){
			AnalyticsReporter.ReportTiming(Verbosity.Statistical, startTime, "Performance", "Encode Message - " + TeltevikPrivateConfig.getInstance().iconEncodingMethod, String.valueOf(textWithIcons.length()), TAG, "num chars");
		}
		return result;
	}
	
	/**
	 * Returns without change when the feature is off or no shortcuts are configured. Otherwise
	 * TeltevikMarkerInserter marks matching phrases with autoreplace suggestion spans, and each
	 * marked phrase that is not an ignore span is replaced by the first of its icons that belongs
	 * to the configured default family; the suggestion span is removed afterwards whether or not
	 * an icon was found.
	 */
	private static void autoreplaceTextWithIcons(Spannable textWithIcons, Context context){
		String[] emoticonShortcuts = TeltevikPrivateConfig.getInstance().autoReplaceEmoticonShortcutsInTextView;
		if (!TeltevikPrivateConfig.getInstance().shouldAutoReplaceEmoticonsInTextView || emoticonShortcuts == null || emoticonShortcuts.length <= 0){
			return;
		}
		// Stays an empty set when no ignore words are configured, so the marker inserter always
		// receives a non-null set.
		HashSet<String> ignorePhrases = new HashSet<String>();
		String[] ignorePhrasesArray = TeltevikPrivateConfig.getInstance().autoReplaceIgnoreWords;
		if (ignorePhrasesArray != null && ignorePhrasesArray.length > 0){
			ignorePhrases = new HashSet<String>(Arrays.asList(ignorePhrasesArray));
		}
		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
		TeltevikMarkerInserter.addSuggestionMarkersToText(textWithIcons, new HashSet<String>(Arrays.asList(emoticonShortcuts)), ignorePhrases, parser);
		
		// Only the autoreplace subclass is queried, so suggestion spans of the base class set
		// elsewhere are left untouched here.
		TeltevikSuggestionSpan[] spans = textWithIcons.getSpans(0, textWithIcons.length(), TeltevikSuggestionSpanForAutoreplace.class);
		if (spans != null && spans.length > 0){
			for (TeltevikSuggestionSpan span:spans){
				// Ignore spans are skipped without removal, so they remain on the text after this
				// method.
				if (span.isIgnoreSpan){
					continue;
				}
				int start = textWithIcons.getSpanStart(span);
				Phrase phrase = span.phrase;
				IconData[] potentialIcons = phrase.icons;
				ArrayList<IconData> icons = new ArrayList<IconData>();
				// Example: a phrase whose icons are from families A, B, B, with B as the default
				// family, keeps the two B icons, and the first of them in the phrase's own order
				// is used below.
				for (IconData potentialIcon:potentialIcons){
					if (potentialIcon.family.equals(TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily)){
						icons.add(potentialIcon);
					}
				}
				if (icons == null || icons.isEmpty()){
					// The two branches differ only in the first Log.w argument, chosen by whether
					// the map version string equals "0.0".
					if (parser.getKeywordsVersion().equalsIgnoreCase("0.0")){
						Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
					}
					else{
						Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
					}
					textWithIcons.removeSpan(span);
					continue;
				}
				IconData icon = icons.get(0);
				Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + icon.getFileName());
				// Both displayers are null and adaptToScrollableTextView is false, so only an
				// image span is added and its size comes from the final default branch of
				// insertTeltevikIconToText.
				insertTeltevikIconToText(context, textWithIcons, icon, start, phrase, null, null, parser, false, false, false);
				// start was read before the insert, and the span is removed only afterwards, so
				// the position used for the icon is the span's own start.
				textWithIcons.removeSpan(span);
			}
		}
	}
	
	/**
	 * Decodes in place into message. Edit-text spans are dropped when there is no suggestion
	 * displayer, and icon-info spans when there is no icon-info displayer, so spans from an
	 * earlier role do not stay on the text. The decoder is the enforced one, else the configured
	 * one if the configuration demands it, else detected from the text. The decoder result is not
	 * returned; a failure is only logged.
	 */
	static void decodeMessage(Context context, Editable message, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean isFromSmiliesButton, IconEncodingMethod enforceIconDecodingMethod, boolean adaptToScrollableTextView){
		if (suggestionDisplayer == null){
			removeAllEditTextSpecificSpans(message);
		}
		
		if (iconInfoDisplayer == null){
			removeAllTextViewSpecificSpans(message);
		}
		
		TeltevikDecoderResult result = null;
		if (enforceIconDecodingMethod != null){
			// ViralLink text is decoded by the invisible decoder because
			// replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl writes the viral text as
			// one more invisible sequence.
			if  (enforceIconDecodingMethod == IconEncodingMethod.Invisible || enforceIconDecodingMethod == IconEncodingMethod.ViralLink){
				result = insertTeltevikIconsToTextEncodedAsInvisible(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			}
			else if (enforceIconDecodingMethod == IconEncodingMethod.Url){
				result = insertTeltevikIconsToTextEncodedInUrl(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			}
		}
		else if (TeltevikPrivateConfig.getInstance().useOnlyConfiguredEncodingMethodForDecoding){
			if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == IconEncodingMethod.Invisible){
				result = insertTeltevikIconsToTextEncodedAsInvisible(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			}
			else{
				result = insertTeltevikIconsToTextEncodedInUrl(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			}
		}
		else{
			// A message with the URL block goes to the URL decoder; any other goes to the invisible
			// decoder, and then to the URL decoder only when that reports an error.
			result = message.toString().contains("\uFEFF\uFEFF") ? null : insertTeltevikIconsToTextEncodedAsInvisible(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			// The invisible decoder works on copies and returns before decodeInternal when it sets
			// an error, so the URL decoder that follows still sees message as it arrived.
			if (result == null || result.getError() != null){
				result = insertTeltevikIconsToTextEncodedInUrl(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, adaptToScrollableTextView);
			}
		}
		// A null result here comes from an enforced method that matches neither branch above.
		if (result == null || result.getError() != null){
			Log.w(false, TAG, "Could not decode message: " + message + ". Parser version: " + parser.getKeywordsVersion() + ". Because: " + ((result != null && result.getError() != null) ? result.getError() : "result is null"));
		}
	}
	
	/**
	 * Used when the user picks an icon for an existing suggestion span: the position and displayer
	 * come from that span, and addSuggestionSpan is false because the span is already on the text.
	 */
	static void insertTeltevikIconToText(Context context, Spannable spannable, TeltevikSuggestionSpan suggestionSpan, IconData icon, JsonParser parser, boolean isFromSmiliesButton, boolean adaptToScrollableTextView) {
		int startOfReplacementText = spannable.getSpanStart(suggestionSpan);
		ISuggestionDisplayer suggestionDisplayer = suggestionSpan.suggestionDisplayer;
		insertTeltevikIconToText(context, spannable, icon, startOfReplacementText, suggestionSpan.phrase, suggestionDisplayer, null, parser, isFromSmiliesButton, false, adaptToScrollableTextView);
	}
	
	/**
	 * Covers [startOfReplacementText, startOfReplacementText + phrase length to replace) with an
	 * image span, first adding suggestion and icon-info spans when asked and clearing word-marker
	 * and image spans that overlap the range. If no drawable is found it logs and returns, and the
	 * suggestion and info spans set earlier in this method stay on the text.
	 */
	static void insertTeltevikIconToText(Context context, Spannable spannable, IconData icon, int startOfReplacementText, Phrase phrase, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean isFromSmiliesButton, boolean addSuggestionSpan, boolean adaptToScrollableTextView) {
		// Example: a start of 5 and a part to replace of length 2 give the range [5, 7).
		int end = startOfReplacementText + phrase.getLengthOfPartToReplace();
		if (suggestionDisplayer != null && addSuggestionSpan){
			TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer);
			spannable.setSpan(suggestionSpan, startOfReplacementText, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if (iconInfoDisplayer != null){
			TeltevikIconInfoSpan iconInfoSpan = new TeltevikIconInfoSpan(phrase, icon, iconInfoDisplayer);
			spannable.setSpan(iconInfoSpan, startOfReplacementText, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Both lookups run before the new image span is set, so the span created at the end is
		// never among those removed.
		TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(startOfReplacementText, end, TeltevikWordMarkerSpan.class);
		TeltevikImageSpan[] iss = spannable.getSpans(startOfReplacementText, end, TeltevikImageSpan.class);
		
		if (wordMarkerSpans != null && wordMarkerSpans.length > 0){
			for (TeltevikWordMarkerSpan span:wordMarkerSpans){
				// Spans for which Utils.isSpanAdjacentToRange returns false are removed; the ones
				// it reports as adjacent are kept.
				if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)){
					spannable.removeSpan(span);
				}
			}
		}
		if (iss != null && iss.length > 0){
			for (TeltevikImageSpan span:iss){
				if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)){
					spannable.removeSpan(span);
				}
			}
		}
		
		TeltevikImageSpan is = null;
		Drawable d = null;
		String iconPath = icon.getFileName();
		// The first matching case sets the size: with both displayers present and
		// adaptToScrollableTextView false, the edit-text size is used.
		if (adaptToScrollableTextView){
			d = TeltevikDrawablesCache.getDrawable(iconPath, TeltevikPrivateConfig.getInstance().smallIconTextWidth, TeltevikPrivateConfig.getInstance().smallIconTextHeight, false, "Text view or edit text");
			
		}
		else if (suggestionDisplayer != null){
			d = TeltevikDrawablesCache.getDrawable(iconPath, TeltevikPrivateConfig.getInstance().iconInEditTextWidth, TeltevikPrivateConfig.getInstance().iconInEditTextHeight, false, "Text view or edit text");
		}
		
		else if (iconInfoDisplayer != null){
			d = TeltevikDrawablesCache.getDrawable(iconPath, TeltevikPrivateConfig.getInstance().iconInTextViewWidth, TeltevikPrivateConfig.getInstance().iconInTextViewHeight, false, "Text view or edit text");
			
		}
		else{
			//If no displayer at all, work with the default numbers
			d = TeltevikDrawablesCache.getDrawable(iconPath, TeltevikPrivateConfig.getInstance().iconInEditTextWidth, TeltevikPrivateConfig.getInstance().iconInEditTextHeight, false, "Text view or edit text");
		}
		if (d == null){
			Log.e(true, TAG, "Icon does not exist on the device, so not inserting icon to text. Icon name: " + iconPath + ". Phrase name: " + phrase.getName() + ". Map version: " + parser.getKeywordsVersion());
			return;
		}
		is = new TeltevikImageSpan(d, phrase, icon, isFromSmiliesButton, adaptToScrollableTextView);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the range outside the span.
		spannable.setSpan(is, startOfReplacementText, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Both encoders share encodeInternal and differ only in how the gathered icons are written
	 * into the string.
	 */
	private static String replaceTeltevikIconsWithTextEncodedInUrl(Spannable spannable){
		TeltevikDecoderResult decoderResult = encodeInternal(spannable);
		return encodeTeltevikMessage(decoderResult);
	}
	
	private static String replaceTeltevikIconsWithTextEncodedAsInvisible(Spannable spannable){
		TeltevikDecoderResult decoderResult = encodeInternal(spannable);
		return encodeTeltevikMessageV2(decoderResult);
	}
	
	/**
	 * Returns every TeltevikImageSpan over the whole text, in the order getSpans yields them;
	 * encodeInternal sorts them itself.
	 */
	private static TeltevikImageSpan[] getAllTeltevikContentInMessage(Spannable spannable){
		return spannable.getSpans(0, spannable.length(), TeltevikImageSpan.class);
	}
	
	private static boolean doesMessageContainTeltevikContent(Spannable spannable){
		TeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(spannable);
		if (imageSpans != null && imageSpans.length > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * When the text holds no icons, no viral text is added and the result equals plain invisible
	 * encoding. Otherwise the viral message and URL are appended to a copy, not to the caller's
	 * Spannable, and covered by an image span so that encodeInternal records them as one more
	 * icon.
	 */
	private static String replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(Spannable spannable){
		if (!doesMessageContainTeltevikContent(spannable)){
			return replaceTeltevikIconsWithTextEncodedAsInvisible(spannable);
		}
		//Add viral url (and some text) to the message
		Editable editable = Editable.Factory.getInstance().newEditable(spannable);
		TeltevikPrivateConfig privateConfigInstance = TeltevikPrivateConfig.getInstance();
		// The icon carries viralLinkImageId, the id decodeTeltevikMessageV2 checks in order to
		// delete the appended viral text instead of showing an icon.
		IconData iconData = new IconData(privateConfigInstance.viralLinkImageId, null, false, null, false, null);
		TeltevikImageSpan is = new TeltevikImageSpan(null, new Phrase(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl, iconData), iconData, false, false);
		editable.append(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl);
		// The span starts at the old text length, where the append began, and covers exactly the
		// appended characters.
		editable.setSpan(is, spannable.length(), spannable.length() + (privateConfigInstance.viralMessage + privateConfigInstance.viralUrl).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return replaceTeltevikIconsWithTextEncodedAsInvisible(editable);
	}
	
	/**
	 * Builds the result over a span-free copy of the text, then records each image span with the
	 * start of its full phrase and the covered text. Sorting by span start keeps the records in
	 * text order, which both encoders rely on when they add up offsets from left to right.
	 */
	private static TeltevikDecoderResult encodeInternal(Spannable spannable){
		String origString = spannable.toString();
		final TeltevikDecoderResult decoderResult = new TeltevikDecoderResult(Editable.Factory.getInstance().newEditable(origString));
		TeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(spannable);
		if (imageSpans == null || imageSpans.length == 0){
			return decoderResult;
		}
		Arrays.sort(imageSpans, new SpanStartSorter(spannable));
		for (TeltevikImageSpan span : imageSpans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			String phraseName = span.phrase.getName().toLowerCase(Locale.US);
			String replacedString = spannable.subSequence(start, end).toString();
			
			//Validate that we mark the entire phrase
			int indexOfreplacedPart = INDEX_NOT_FOUND;
			// Finds where the covered text sits inside the phrase name, ignoring case. Example:
			// phrase "good morning" with a span over "Morning" starting at index 10 gives 5, so
			// the phrase is taken to start at index 5.
			indexOfreplacedPart = phraseName.toLowerCase(Locale.US).indexOf(replacedString.toLowerCase(Locale.US));
			int phraseStartIndex = start - indexOfreplacedPart;
			// Example: a span starting at 2 whose text sits at position 5 in the phrase would give
			// a phrase start of -3, so only the covered text is recorded as the phrase, starting
			// at the span.
			if (phraseStartIndex < 0){
				phraseStartIndex = start;
				phraseName = replacedString.toLowerCase(Locale.US);
			}
			// The same fallback applies when the phrase, counted from its own start, would run
			// past the end of the text.
			if (phraseStartIndex + phraseName.length() > spannable.length()){
				phraseStartIndex = start;
				phraseName = replacedString.toLowerCase(Locale.US);
			}
			
			decoderResult.addIcon(phraseStartIndex, start, replacedString, phraseName, span.icon);
		}
		return decoderResult;
	}
	
	/**
	 * Runs decodeInternal only when decoding set no error, so a failed parse leaves message
	 * unchanged.
	 */
	private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedInUrl(Context context, Editable message, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean isFromSmiliesButton, boolean adaptToScrollableTextView){
		TeltevikDecoderResult result = decodeTeltevikMessage(message, null);
		if (result.getError() != null){
			return result;
		}
		decodeInternal(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, result, adaptToScrollableTextView);
		
		return result;
	}
	
	/**
	 * Same as the URL variant, but the parse is done by decodeTeltevikMessageV2.
	 */
	private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(Context context, Editable message, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean isFromSmiliesButton, boolean adaptToScrollableTextView){
		TeltevikDecoderResult result = decodeTeltevikMessageV2(message, null);
		if (result.getError() != null){
			return result;
		}
		decodeInternal(context, message, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, result, adaptToScrollableTextView);
		
		return result;
	}
	
	/**
	 * Applies the decoder's deletes to message and then places an icon for each decoded record.
	 * The positions stored in the records are in the text as it is after all the deletes. offset
	 * tracks how much earlier emoji-to-phrase swaps have grown or shrunk the text, which holds
	 * only while the records are in ascending order.
	 */
	private static void decodeInternal(Context context, Editable message, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean isFromSmiliesButton, TeltevikDecoderResult result, boolean adaptToScrollableTextView){
		int offset = 0;
		
		if (result.getDeletes() != null && !result.getDeletes().isEmpty()){
			// Each delete's indices were taken on a text from which the earlier deletes were
			// already removed, so they must be applied in the same order.
			for (Pair<Integer, Integer> delete:result.getDeletes()){
				message.delete(delete.first, delete.second);
			}
		}
		
		for (TeltevikDecoderIconData decodedIcon:result.getIcons()){
			int startIndex = decodedIcon.subphraseStartIndex + offset;
			String replacementText = decodedIcon.replacementText;
			int endIndex = startIndex + replacementText.length();
			Boolean set = true;
			
			// Image spans lying wholly inside the range are removed; the first one reaching
			// outside it ends the check and leaves this record without an icon, though spans
			// removed before it stay removed.
			TeltevikImageSpan[] imageSpans = message.getSpans(startIndex, endIndex, TeltevikImageSpan.class);
			for (TeltevikImageSpan span:imageSpans){
				if (message.getSpanStart(span) < startIndex || message.getSpanEnd(span) > endIndex){
					set = false;
					break;
				}
				message.removeSpan(span);
			}
			if (!set || decodedIcon.icon == null){
				continue;
			}
			Phrase phrase = null;
			// For an icon with an emoji fallback, the text at this point holds the emoji
			// characters written by the encoder, so they are swapped for the primary phrase name
			// before the icon is placed.
			if (decodedIcon.icon.hasEmojiFallback()){
				if (decodedIcon.icon.primaryPhrase == null || !decodedIcon.icon.primaryPhrase.isFullReplacement()){
					Log.w(true, TAG, "Icon with emoji fallback doesn't have a full replacement phrase . Id: " + decodedIcon.icon.id);
					continue;
				}
				phrase = decodedIcon.icon.primaryPhrase;
				String phraseName = decodedIcon.icon.primaryPhrase.getName();
				
				message.replace(startIndex, endIndex, phraseName); //we did ensure it was a clean replace
				// Example: a two-character emoji replaced by the five-letter name "smile" adds 3
				// to offset, moving every later record right by 3.
				offset -= (endIndex - startIndex);
				offset += phraseName.length();
			}
			else {
				// Phrases missing from the map get a PhraseWithPartToReplace built from the
				// decoded names, so the icon is still shown.
				phrase = TeltevikPhraseReplacementData.getDataParser().getPhraseByName(decodedIcon.phraseName);
				
				if (phrase == null){
					Log.w(false, TAG, "received phrase name which is not present in the map: " + decodedIcon.phraseName + " Map version: " + parser.getKeywordsVersion());
					phrase = new PhraseWithPartToReplace(decodedIcon.phraseName, decodedIcon.replacementText, decodedIcon.icon);
				}
			}
			// addSuggestionSpan is true, so a suggestion span is added as well whenever a
			// suggestion displayer was given.
			insertTeltevikIconToText(context, message, decodedIcon.icon, startIndex, phrase, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, true, adaptToScrollableTextView);
		}
		
		// Runs after all decoded records are placed, so emoji already covered by a decoded icon
		// have been swapped for phrase names by then.
		if (TeltevikPrivateConfig.getInstance().coverEmojiWithImages){
			coverEmojiWithImages(message, parser, context, suggestionDisplayer, iconInfoDisplayer, isFromSmiliesButton, adaptToScrollableTextView);
		}
		
	}
	
	/**
	 * Walks the text one code point at a time, looking up a single code point and then a pair with
	 * the next code point in the emoji table. A match whose primary phrase is a full replacement
	 * is swapped for the phrase name, which then gets an image span; skip jumps past the inserted
	 * name so it is not scanned again, and length is re-read because the text changed.
	 */
	private static void coverEmojiWithImages(Editable text, JsonParser parser, Context context, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, boolean isFromSmiliesButton, boolean adaptToScrollableTextView){
		int length = text.length();
		IconData icon = null;
		int skip = 0;
		for (int i = 0; i < length; i += skip){
			skip = 0;
			icon = null;
			if (icon == null){
				int unicode = Character.codePointAt(text, i);
				// A code point above U+FFFF takes two chars, so skip is 2 for it and 1 otherwise.
				skip = Character.charCount(unicode);
				// Code points up to 255 are not looked up alone, so ordinary Latin-1 letters never
				// match by themselves, though they can still begin a pair lookup.
				if (unicode > 255){
					icon = parser.getEmoji(unicode);
				}
				if (icon == null && i + skip < length){
					int followUnicode = Character.codePointAt(text, i + skip);
					icon = parser.getEmoji(new int[]{unicode, followUnicode});
					if (icon != null){
						skip += Character.charCount(followUnicode);
					}
				}
			}
			if (icon != null){
				TeltevikImageSpan[] spans = text.getSpans(i, i + skip, TeltevikImageSpan.class);
				if (spans != null && spans.length > 0){
					for (TeltevikImageSpan span:spans){
						int start = text.getSpanStart(span);
						int end = text.getSpanEnd(span);
					}
				}
				// An emoji match without a full-replacement phrase leaves the text as it is and
				// moves on by skip.
				if (icon.primaryPhrase != null && icon.primaryPhrase.isFullReplacement()){
					String phraseName = icon.primaryPhrase.getName();
					text.replace(i, i+skip, phraseName);
					insertTeltevikIconToText(context, text, icon, i, icon.primaryPhrase, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, true, adaptToScrollableTextView);
					skip = phraseName.length();
					length = text.length();
				}
			}
		}
	}
	
	/**
	 * Writes the URL format. Each encoded icon i gets si i (start), l i (length), id i (icon file
	 * name) and, only when it differs from the covered text ignoring case, pn i (phrase name); v
	 * and ml (length of the final text) follow. The block is the doubled marker, upgradeMessage,
	 * the URL and the doubled marker, appended after the text. Example: "hi smile" with one icon
	 * over "smile" gives si0=3 and l0=5, then ml=8.
	 */
	private static String encodeTeltevikMessage(TeltevikDecoderResult decoderResult){
		String result = "";
		int index = 0;
		String origString = decoderResult.getMessage().toString();
		if (decoderResult.getIcons().isEmpty()){
			return origString;
		}
		Uri uri = Uri.parse(TeltevikPrivateConfig.getInstance().upgradeUrl);
		Uri.Builder b = uri.buildUpon();
		
		int start;
		String phraseName;
		String replacedString;
		String indexString;
		String iconName;
		int offset = 0;
		
		for (TeltevikDecoderIconData decodedIcon:decoderResult.getIcons()){
			if (decodedIcon.icon == null){
				Log.w(true, TAG, "icon.icon is null");
			}
			iconName = decodedIcon.icon.getFileName();
			start = decodedIcon.subphraseStartIndex + offset;
			replacedString = decodedIcon.replacementText;
			phraseName = decodedIcon.phraseName;
			int offsetToAdd = 0;
			// With emoji encoding on, the covered text is replaced by the emoji characters and
			// offset moves every later start by the change in length.
			if (decodedIcon.icon.hasEmojiFallback() && TeltevikPrivateConfig.getInstance().encodeEmojisWithEmojiUnicode){
				String emojiUnicode = decodedIcon.icon.getUnicodeRepresentation();
				origString = replaceAtLocation(origString, decodedIcon.subphraseStartIndex + offset, replacedString.length(), emojiUnicode);
				offsetToAdd -= replacedString.length();
				offsetToAdd += emojiUnicode.length();
				offset += offsetToAdd;
				
				//if this is only an emoji, skip encoding them
				if (!decodedIcon.icon.isEmoji){
					// The emoji is also put into the phrase name at the subphrase's position
					// inside the phrase, so the pn value matches the text that is sent.
					int subphraseInsidePhraseIndex = decodedIcon.subphraseStartIndex - decodedIcon.phraseStartIndex;
					phraseName = replaceAtLocation(phraseName, subphraseInsidePhraseIndex, replacedString.length(), emojiUnicode);
					replacedString = emojiUnicode;
				}
				else {
					// Pure emoji are carried by their characters alone and get no query entries,
					// which also keeps index without gaps.
					continue;
				}
			}
			int end = start + replacedString.length();
			int length = end - start;
			indexString = Integer.toString(index);
			b.appendQueryParameter("si" + indexString, Integer.toString(start));
			b.appendQueryParameter("l" + indexString, Integer.toString(length));
			if (!phraseName.equalsIgnoreCase(replacedString)){
				b.appendQueryParameter("pn" + indexString, phraseName);
			}
			b.appendQueryParameter("id" + indexString, iconName);
			// index advances only for icons that get entries, so the numbers stay contiguous; the
			// decoder stops at the first missing si.
			index++;
		}
		b.appendQueryParameter("v", TeltevikServiceUtils.SDK_VERSION);
		// Uses the text after emoji swaps, which is the exact text placed before the block; the
		// decoder subtracts it from the block's position.
		b.appendQueryParameter("ml", Integer.toString(origString.length()));
		result = origString +
				"\uFEFF\uFEFF" + TeltevikPrivateConfig.getInstance().upgradeMessage + b.build().toString() + "\uFEFF\uFEFF";
		return result;
	}
	
	/**
	 * Writes the invisible format. For each icon, an id sequence is put at the phrase start and
	 * one delimiter each before the subphrase, after the subphrase and after the phrase, giving
	 * sequence, phrase head, delimiter, subphrase, delimiter, phrase tail, delimiter. offset
	 * collects the length of all text inserted so far, so the stored positions can be applied to
	 * the growing string.
	 */
	private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult){
		String result = decoderResult.getMessage().toString();
		if (decoderResult.getIcons().isEmpty()){
			return result;
		}
		String phraseName;
		String replacedString;
		int offset = 0;
		
		for (TeltevikDecoderIconData decodedIcon:decoderResult.getIcons()){
			phraseName = decodedIcon.phraseName;
			replacedString = decodedIcon.replacementText;
			
			IconData icon = decodedIcon.icon;
			if (icon == null){
				Log.e(true, TAG, "No icon id found for icon: " + decodedIcon);
				continue;
			}
			int offsetToAdd = 0;
			if (decodedIcon.icon.hasEmojiFallback() && TeltevikPrivateConfig.getInstance().encodeEmojisWithEmojiUnicode){
				String emojiUnicode = decodedIcon.icon.getUnicodeRepresentation();
				result = replaceAtLocation(result, decodedIcon.subphraseStartIndex + offset, replacedString.length(), emojiUnicode);
				offsetToAdd -= replacedString.length();
				offsetToAdd += emojiUnicode.length();
				// A pure emoji gets only the emoji swap, so just the length change is added to
				// offset.
				if (decodedIcon.icon.isEmoji){
					//there will only be a delete, skip the other steps
					offset += offsetToAdd;
					continue;
				}
				int subphraseInsidePhraseIndex = decodedIcon.subphraseStartIndex - decodedIcon.phraseStartIndex;
				phraseName = replaceAtLocation(phraseName, subphraseInsidePhraseIndex, replacedString.length(), emojiUnicode);
				replacedString = emojiUnicode;
			}
			//Encode id into invisible string
			String iconIdString = Integer.toString(decodedIcon.icon.id, TeltevikPrivateConfig.getInstance().decoderRadix);
			int idLength = iconIdString.length();
			int chunkSize = TeltevikPrivateConfig.getInstance().decoderChunkSize;
			
			/*
			 * Since we'll add the length chunk, we're counting that into the calculation with the +1 
			 */
			int chunkCount = (int)Math.ceil((float)(idLength + 1)/chunkSize);
			int decoderRadix = TeltevikPrivateConfig.getInstance().decoderRadix;
			int maxPossibleChunks = decoderRadix;
			String lengthBit = Integer.toString(chunkCount-1, decoderRadix);
			// The length prefix is a single radix digit, so chunkCount - 1 has to stay below the
			// radix for the prefix to describe the sequence.
			if (chunkCount > maxPossibleChunks){
				Log.e(true, TAG, "Id is too long: " + iconIdString);
			}
			// Left-pads with '0' to fill all chunks after the prefix: in the second example,
			// "11170" becomes "0011170" and with prefix "1" the sequence is 8 characters, exactly
			// 2 chunks of 4.
			for (int i=iconIdString.length();i<chunkCount*chunkSize - 1;i++){
				iconIdString = '0' + iconIdString;
			}
			iconIdString = lengthBit + iconIdString;
			
			//replace all base radix chars with invisible tags
			String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;
			// Each digit string is swapped for its codepoint string in turn, so no codepoint
			// string may itself contain a digit character of the radix. The decoder counts the
			// sequence in chars, so each codepoint string must be one char long.
			for (int i=0;i<decoderRadix;i++){
				iconIdString = iconIdString.replace(Integer.toString(i, decoderRadix), codepointStrings[i]);
			}
			
			//insert everything to the text
			result = insertToString(result, iconIdString, decodedIcon.phraseStartIndex + offset);
			offset += iconIdString.length();
			
			String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
			result = insertToString(result, delimiter, decodedIcon.subphraseStartIndex + offset);
			offset += delimiter.length();
			
			// Each position adds offset, which already includes the sequence and the delimiters
			// inserted before it. Example: phrase "good morning" at 0, subphrase at 5, a 4-char
			// sequence and 1-char delimiter put delimiters at 9, 17 and 18.
			result = insertToString(result, delimiter, decodedIcon.subphraseStartIndex + offset + replacedString.length());
			offset += delimiter.length();
			
			result = insertToString(result, delimiter, decodedIcon.phraseStartIndex + offset + phraseName.length());
			offset += delimiter.length();
			
			// The emoji length change is added last, because this icon's positions already use the
			// swapped text and the new phraseName and replacedString lengths; only later icons
			// need it.
			offset += offsetToAdd;
		}
		return result;
	}
	
	/**
	 * Replaces length chars at index with stringToInsert; e.g. ("abcdef", 2, 2, "X") gives
	 * "abXef". substring throws StringIndexOutOfBoundsException if index + length passes the end.
	 */
	protected static String replaceAtLocation(String str, int index, int length, String stringToInsert) {
		String beforeRemove = str.substring(0, index);
		String afterRemove = str.substring(index + length);
		str = beforeRemove + stringToInsert + afterRemove;
		return str;
	}
	
	/**
	 * position must be in [0, source.length()], or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String insertToString(String source, String insert, int position){
		String before = source.substring(0, position);
		String after = source.substring(position);
		source = before + insert + after;
		return source;
	}
	
	/**
	 * Reads invisible sequences one at a time from the left. For each it deletes the sequence and
	 * the three delimiters, records every delete in the order made, and adds an icon record with
	 * positions in the shortened text; a viral-link sequence also deletes the text between its
	 * first two delimiters and adds no icon. Every round starts from the previous round's
	 * shortened text. An error stops the loop and keeps the records found so far.
	 */
	private static TeltevikDecoderResult decodeTeltevikMessageV2(Editable message, TeltevikDecoderResult result){
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		if (result == null){
			result = new TeltevikDecoderResult(message);
		}
		while (true){
			// Works on a fresh copy each round, so the Editable passed in is never changed here.
			message = Editable.Factory.getInstance().newEditable(result.getMessage());
			String messageString = message.toString();
			int iconIdSequenceLocation = indexOfAny(messageString, TeltevikPrivateConfig.getInstance().decoderCodepointStrings);
			if (iconIdSequenceLocation < 0){
				//no more sequences, we're done
				break;
			}
			String lengthBitString = messageString.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);
			// The prefix char holds chunks minus one. Example with chunk size 4: prefix 1 gives 2
			// chunks, so 8 chars counting the prefix.
			int lengthBit = parseUnicodeCharsToInt(result, lengthBitString) + 1;
			int sequenceLength = TeltevikPrivateConfig.getInstance().decoderChunkSize * lengthBit;
			int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;
			if (messageString.length() < encodeSequenceLocationEnd){
				//we're not expecting a next chunk - this is illegal
				result.setError("Received editable with sequence end out of the string: " + message.toString());
				break;
			}
			// Parses the chars after the prefix; padding zeros do not change the value.
			String encodingString = messageString.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);
			int iconId = parseUnicodeCharsToInt(result, encodingString);
			if (result.getError() != null){
				//error occured - return the result
				break;
			}
			// -1 comes from an empty digit string, e.g. chunk size 1 with prefix 0 leaves no id
			// chars.
			if (iconId < 0){
				result.setError("Length < 0:" + message);
				break;
			}
			//delete the icon id sequence
			int startPhraseIndex = iconIdSequenceLocation;
			message = message.delete(iconIdSequenceLocation, encodeSequenceLocationEnd);
			result.addDelete(iconIdSequenceLocation, encodeSequenceLocationEnd);
			
			//delete start subphrase delimiter
			String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
			// Earlier icons' delimiters were deleted in earlier rounds, so the first delimiter
			// left in the text belongs to this icon.
			int startSubphraseIndex = message.toString().indexOf(delimiter);
			if (startSubphraseIndex == INDEX_NOT_FOUND){
				result.setError("Could not find startSubphrase:" + message);
				break;
			}
			// Deletes a single char, so the delimiter must be one char long for the text to line
			// up with what the encoder wrote.
			message = message.delete(startSubphraseIndex, startSubphraseIndex + 1);
			result.addDelete(startSubphraseIndex, startSubphraseIndex + 1);
			
			//delete end subphrase delimiter
			int endSubphraseIndex = message.toString().indexOf(delimiter);
			if (endSubphraseIndex == INDEX_NOT_FOUND){
				result.setError("Could not find endSubphrase:" + message);
				break;
			}
			//if this is the viral link, use the url in the message
			if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId){
				// Deletes the viral message and URL between the two delimiters, after which the
				// end delimiter sits at startSubphraseIndex and is searched for again.
				message = message.delete(startSubphraseIndex, endSubphraseIndex);
				result.addDelete(startSubphraseIndex, endSubphraseIndex);
				endSubphraseIndex = message.toString().indexOf(delimiter);
				if (endSubphraseIndex == INDEX_NOT_FOUND){
					result.setError("Could not find endSubphrase:" + message);
					break;
				}
			}
			message = message.delete(endSubphraseIndex, endSubphraseIndex + 1);
			result.addDelete(endSubphraseIndex, endSubphraseIndex + 1);
			
			//delete end phrase delimiter
			int endPhraseIndex = message.toString().indexOf(delimiter);
			if (endPhraseIndex == INDEX_NOT_FOUND){
				result.setError("Could not find endPhrase:" + message);
				break;
			}
			message = message.delete(endPhraseIndex, endPhraseIndex + 1);
			result.addDelete(endPhraseIndex, endPhraseIndex + 1);
			
			//if this is the viral link, continue and don't insert any icons
			if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId){
				result.setMessage(message);
				continue;
			}
			
			//if this is not a viral sequence, add the icon
			String replacementText = message.subSequence(startSubphraseIndex, endSubphraseIndex).toString();
			String phraseName = message.subSequence(startPhraseIndex, endPhraseIndex).toString();
			
			IconData icon = TeltevikPhraseReplacementData.getDataParser().getIconById(iconId);
			//check if we got a null icon (the icon id we got is not in our map...)
			if (icon == null){
				result.setError("Could not find icon for icon id: " + iconId + ". Message: " + message);
				break;
			}
			// The phrase name is lowercased, matching the names encodeInternal records.
			result.addIcon(startPhraseIndex, startSubphraseIndex, replacementText, phraseName.toLowerCase(Locale.US), icon);
			result.setMessage(message);
		}
		return result;
	}
	
	/**
	 * Returns the smallest index at which any non-null search string occurs, or -1 when none
	 * occurs or either argument is null. Example: "abXcY" with {"Y", "X"} gives 2.
	 */
	private static int indexOfAny(String str, String[] searchStrs) {
        if ((str == null) || (searchStrs == null)) {
            return TeltevikIconConverter.INDEX_NOT_FOUND;
        }
        int sz = searchStrs.length;

        // String's can't have a MAX_VALUEth index.
        int ret = Integer.MAX_VALUE;

        int tmp = 0;
        for (int i = 0; i < sz; i++) {
            String search = searchStrs[i];
            if (search == null) {
                continue;
            }
            tmp = str.indexOf(search);
            if (tmp == TeltevikIconConverter.INDEX_NOT_FOUND) {
                continue;
            }

            if (tmp < ret) {
                ret = tmp;
            }
        }

        return (ret == Integer.MAX_VALUE) ? TeltevikIconConverter.INDEX_NOT_FOUND : ret;
    }
	
	/**
	 * True for null or a zero-length sequence.
	 */
	public static boolean isEmpty(CharSequence cs) {
		if (cs == null || cs.length() == 0){
			return true;
		}
        return false;
    }
	
	/**
	 * Maps each codepoint string back to its radix digit and parses the result in decoderRadix.
	 * Example with radix 16: the codepoint strings for 1, 2 and 12 become "12c", which is 300.
	 * Returns -1 for an empty string; on a parse failure, including any char that is not a
	 * codepoint string or an overflowing value, it sets an error on decoderResult and returns -1.
	 */
	private static int parseUnicodeCharsToInt(TeltevikDecoderResult decoderResult, String source){
		int decoderRadix = TeltevikPrivateConfig.getInstance().decoderRadix;
		String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;
		String baseDecoderRadixString = source;
		for (int i=0;i<decoderRadix;i++){
			baseDecoderRadixString = baseDecoderRadixString.replace(codepointStrings[i], Integer.toString(i, decoderRadix));
		}
		Integer result = -1;
		if (baseDecoderRadixString.length() > 0){
			try {
				result = Integer.valueOf(baseDecoderRadixString, decoderRadix);
			}
			catch(NumberFormatException ex){
				decoderResult.setError("Could not parse chars to int: " + source, ex);
			}
		}
		return result;
	}
	
	/**
	 * Reads the URL format. Finds the first pair of doubled markers, parses the URL inside, checks
	 * its version, deletes the whole block and records one icon per si entry, then calls itself
	 * for any further block on the same text and result. A received major version higher than
	 * SDK_VERSION returns with no error and no icons.
	 */
	private static TeltevikDecoderResult decodeTeltevikMessage(Editable message, TeltevikDecoderResult result){
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		if (result == null){
			result = new TeltevikDecoderResult(message);
			// Only the top-level call copies the message, so the caller's Editable is untouched;
			// the recursive call passes that copy on.
			message = Editable.Factory.getInstance().newEditable(message);
		}
		String messageString = message.toString();
		int upgradeMessageLocation = messageString.indexOf("\uFEFF\uFEFF");
		if (upgradeMessageLocation < 0){
			return result;
		}
		int upgradeMessageEnd = messageString.indexOf("\uFEFF\uFEFF", upgradeMessageLocation + "\uFEFF\uFEFF".length());
		if (upgradeMessageEnd < 0){
			//we're not expecting a next chunk - this is illegal
			result.setError("received editable without end of upgrade message: " + message.toString());
			return result;
		}
		// The block is lowercased before parsing, so every query value, pn included, is read in
		// lowercase.
		String upgradeMessagePart = message.subSequence(upgradeMessageLocation, upgradeMessageEnd).toString().toLowerCase(Locale.US);
		int linkLocation = 0;
		linkLocation = upgradeMessagePart.indexOf("http://");
		if (linkLocation < 0){
			linkLocation = upgradeMessagePart.indexOf("https://");
			if (linkLocation < 0){
				result.setError("received upgrade message with no url: " + message.toString());
				return result;
			}
		}
		// The URL runs from the scheme to the end of the block, so upgradeMessage text before it
		// is ignored.
		Uri uri = Uri.parse(upgradeMessagePart.subSequence(linkLocation, upgradeMessagePart.length()).toString());
		
		String versionString = getQueryPartString(result, uri, "version", "v", true);
		if (result.getError() != null){
			return result;
		}
		VersionComparisonResult versionResult = null;
		try {
			// The received version is compared with the one encodeTeltevikMessage writes. A newer
			// major version leaves the message undecoded with no error set; a newer minor version
			// is still decoded.
			versionResult = Utils.compareVersionStrings(TeltevikServiceUtils.SDK_VERSION, versionString);
		}
		catch(IllegalArgumentException ex){
			result.setError("Error parsing version from received message: " + versionString, ex);
			return result;
		}
		if (versionResult.result == -1){
			//Version changed, handle the difference
			if (versionResult.depthOfChange == 0){ //0 means major version changed
				Log.i(TAG, "Detected message with major version above this version. This version: 2.19. Received version: " + versionString);
				GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Decode Text", "discovered major new version: " + versionString + ", current: " + TeltevikServiceUtils.SDK_VERSION, 0L);
				AnalyticsReporter.reportDiscoveredMajorNewVersion(versionString, TeltevikServiceUtils.SDK_VERSION);
				return result;
			}
			else {
				Log.v(TAG, "Detected message with minor version above this version. This version: 2.19. Received version: " + versionString);
			}
		}
		int startDeleteIndex = upgradeMessageLocation;
		int endDeleteIndex = upgradeMessageEnd + "\uFEFF\uFEFF".length();
		message.delete(startDeleteIndex, endDeleteIndex);
		result.addDelete(startDeleteIndex, endDeleteIndex);
		
		Integer messageLength = getQueryPartInt(result, uri, "message length", "ml", true, false);
		if (result.getError() != null){
			return result;
		}
		
		// The encoded text must fit both in what remains and before the block's position.
		if (message.length() < messageLength || upgradeMessageLocation < messageLength){
			result.setError("received url with illegal message length: " + uri.toString());
			return result;
		}
		// offset is the number of chars that came before the encoded text. Example: "hi smile" is
		// sent with ml=8, the receiver's text gains a two-char prefix, the block then starts at
		// 10, offset is 2, and si0=3 is read as 5.
		int offset = upgradeMessageLocation - messageLength;
		for (int index = -1;;){
			index++;
			String indexString = Integer.toString(index);
			Integer startIndex = getQueryPartInt(result, uri, "start index:" + indexString, "si" + indexString, false, true);
			
			//If this is the end of the icon parts, we can exit the loop
			if (startIndex == null && result.getError() == null){
				break;
			}
			else{
				startIndex = startIndex + offset;
			}
			Integer length = getQueryPartInt(result, uri, "length:" + indexString, "l" + indexString, true, false);
			String iconId = getQueryPartString(result, uri, "icon id:" + indexString, "id" + indexString, true);
			String phraseName = null;
			phraseName = getQueryPartString(result, uri, "phrase name:" + indexString, "pn" + indexString, false);
			if (result.getError() != null){
				return result;
			}
			if (startIndex < 0){
				result.setError("start < 0: " + uri.toString());
				return result;
			}
			int endIndex = startIndex + length;
			if (endIndex > message.length()){
				result.setError("end > string length: " + uri.toString());
				return result;
			}
			if (startIndex >= endIndex){
				result.setError("start >= end: " + uri.toString());
				return result;
			}
			String replacementText = null;
			replacementText = message.subSequence(startIndex, endIndex).toString();
			// The encoder writes pn only when it differs from the covered text, so getting one
			// equal to it is treated as malformed.
			if (phraseName != null && phraseName.equalsIgnoreCase(replacementText)){
				result.setError("Other side sent phrase name although it equals replacement text: " + uri.toString());
				return result;
			}
			if (phraseName == null){
				phraseName = replacementText;
			}
			if (!phraseName.toLowerCase(Locale.US).contains(replacementText.toLowerCase(Locale.US))){
				result.setError("Phrase name doesn't contain replacement text: PN: " + phraseName + " RT: " + replacementText + "URI: " + uri.toString());
				return result;
			}
			int indexOfReplacmentPartInPhrase = phraseName.toLowerCase(Locale.US).indexOf(replacementText.toLowerCase(Locale.US));
			int id = 0;
			try {
				// The encoder writes the icon's file name ("101.png").
				id = Integer.parseInt(iconId.replace(".png", ""));
				IconData icon = TeltevikPhraseReplacementData.getDataParser().getIconById(id);
				// The phrase start is the subphrase start minus the subphrase's position in the
				// phrase. If getIconById yields null, the record is still added and decodeInternal
				// later skips it.
				result.addIcon(startIndex - indexOfReplacmentPartInPhrase, startIndex, replacementText, phraseName.toLowerCase(Locale.US), icon);
			}
			catch(NumberFormatException ex){
				id = 0;
				Log.w(true, TAG, "Could not parse icon id to int: " + iconId);
				// A file name that is not a number skips just this entry; the others are still
				// read.
				continue;
			}
		}
		// Further blocks are decoded onto the same result, so their deletes follow this block's
		// deletes in order.
		if (message.toString().contains("\uFEFF\uFEFF")){
			decodeTeltevikMessage(message, result);
		}
		return result;
	}
	
	/**
	 * Returns null when the part is absent or an error was already set. On a parse failure, a
	 * negative value or a zero that is not allowed, it sets an error and still returns a number,
	 * so callers check the error before using the value.
	 */
	private static Integer getQueryPartInt(TeltevikDecoderResult decoderResult, Uri uri, String partName, String partCode, boolean mandatory, boolean allowZero){
		String resultString = getQueryPartString(decoderResult, uri, partName, partCode, mandatory);
		if (decoderResult.getError() != null){
			return null;
		}
		if (resultString == null){
			return null;
		}
		int result = -1;
		try {
			result = Integer.parseInt(resultString);
		}
		catch(NumberFormatException ex){
			decoderResult.setError("received url with illegal " + partName + ": " + uri.toString(), ex);
			return result;
		}
		if (result < 0 || (result == 0 && !allowZero)){
			decoderResult.setError("received url with illegal " + partName + ": " + uri.toString());
			return result;
		}
		return result;
	}
	
	private static String getQueryPartString(TeltevikDecoderResult decoderResult, Uri uri, String partName, String partCode, boolean mandatory){
		// The code is lowercased to match the block, which decodeTeltevikMessage lowercased before
		// parsing.
		String result = uri.getQueryParameter(partCode.toLowerCase(Locale.US));
		if (result == null && mandatory){
			decoderResult.setError("received url without " + partName + " data: " + uri.toString());
			return result;
		}
		return result;
	}
	
	/**
	 * Removes only the first complete block between doubled markers and returns the rest; text
	 * with no block or with no closing markers is returned as given. Invisible sequences are not
	 * touched.
	 */
	static String getOriginalString(Context context, String source){
		Editable editable = Editable.Factory.getInstance().newEditable(source);
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		int upgradeMessageLocation = editable.toString().indexOf("\uFEFF\uFEFF");
		if (upgradeMessageLocation < 0){
			return source;
		}
		int upgradeMessageEnd = editable.toString().indexOf("\uFEFF\uFEFF", upgradeMessageLocation + "\uFEFF\uFEFF".length());
		if (upgradeMessageEnd < 0){
			Log.e(true, TAG, "received message without end of upgrade message: " + editable.toString());
			return source;
		}
		editable.delete(upgradeMessageLocation, upgradeMessageEnd + "\uFEFF\uFEFF".length());
		return editable.toString();
	}
	
	/**
	 * Removes the icon-info spans that insertTeltevikIconToText adds when an icon-info displayer
	 * is given.
	 */
	private static void removeAllTextViewSpecificSpans(Spannable spannable){
		TeltevikIconInfoSpan[] spans = spannable.getSpans(0, spannable.length(), TeltevikIconInfoSpan.class);
		if (spans == null || spans.length == 0){
			return;
		}
		for (TeltevikIconInfoSpan span:spans){
			spannable.removeSpan(span);
		}
	}
	
	/**
	 * Removes word-marker and suggestion spans but keeps image spans, so icons stay visible.
	 */
	private static void removeAllEditTextSpecificSpans(Spannable spannable){
		TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
		if (wordMarkerSpans != null && wordMarkerSpans.length != 0){
			for (TeltevikWordMarkerSpan span:wordMarkerSpans){
				spannable.removeSpan(span);
			}
		}
		TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
		if (sSpans == null || sSpans.length == 0){
			return;
		}
		for (TeltevikSuggestionSpan span:sSpans){
			spannable.removeSpan(span);
		}
	}

	/**
	 * Removes word-marker, suggestion and image spans, leaving only the characters, so the icons'
	 * phrase text shows in their place.
	 */
	static void removeAllTeltevikSpans(Spannable spannable){
		TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
		if (wordMarkerSpans != null && wordMarkerSpans.length != 0){
			for (TeltevikWordMarkerSpan span:wordMarkerSpans){
				spannable.removeSpan(span);
			}
		}
		
		TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
        if (sSpans != null && sSpans.length != 0){
			for (TeltevikSuggestionSpan span:sSpans){
				spannable.removeSpan(span);
			}
        }
		
		TeltevikImageSpan[] imageSpans = spannable.getSpans(0, spannable.length(), TeltevikImageSpan.class);
        if (imageSpans != null && imageSpans.length != 0){
			for (TeltevikImageSpan span:imageSpans){
				spannable.removeSpan(span);
			}
        }
	}
}
