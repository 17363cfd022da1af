/*
 * Suggestion span whose type alone marks it as created for autoreplace.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public class TeltevikSuggestionSpanForAutoreplace extends TeltevikSuggestionSpan {

	public TeltevikSuggestionSpanForAutoreplace(Phrase phrase,
			ISuggestionDisplayer suggestionDisplayer) {
		super(phrase, suggestionDisplayer);
	}

}
