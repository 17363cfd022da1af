package com.teltevik;

import android.text.Editable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one decode: the message, the icon insert points and the ranges to delete, each kept
 * in the order added. A null error means the decode succeeded.
 */
public class TeltevikDecoderResult {
	
	// The resultant message
	private Editable mMessage;
	
	// Indices in the resultant message where we should insert an icon
	private List<TeltevikDecoderIconData> mIconData = new ArrayList<TeltevikDecoderIconData>();
	
	// Indices in the original message where we need to delete a word
	private List<Pair<Integer, Integer>> mDeletes = new ArrayList<Pair<Integer, Integer>>();
	
	// The error with which the decode finished if the mError is non null
	// otherwise it finished without any problems
	private TeltevikDecoderError mError;
	
	public TeltevikDecoderResult(Editable message) {
		mMessage = message;
		mError = null;
	}
	
	/**
	 * Records an error without a cause. Each setError call replaces any earlier error.
	 */
	public void setError(String message) {
		setError(message, null);
	}
	
	public void setError(String message, Exception e) {
		mError = new TeltevikDecoderError(message, e);
	}
	
	public TeltevikDecoderError getError() {
		return mError;
	}
	
	public void setMessage(Editable message) {
		mMessage = message;
	}
	
	public Editable getMessage() {
		return mMessage;
	}
	
	public void addIcon(int phraseStartIndex, int subphraseStartIndex, String replacementText,
						String phraseName, IconData icon) {
		mIconData.add(new TeltevikDecoderIconData(phraseStartIndex, subphraseStartIndex,
													replacementText, phraseName, icon));
	}
	
	public void addDelete(int start, int end) {
		mDeletes.add(new Pair<Integer, Integer>(start, end));
	}
	
	/**
	 * Returns the live list, so a caller's changes show up in this result.
	 */
	public List<TeltevikDecoderIconData> getIcons() {
		return mIconData;
	}
	
	public List<Pair<Integer, Integer>> getDeletes() {
		return mDeletes;
	}
}
