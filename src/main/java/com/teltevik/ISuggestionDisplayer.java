/*
 * Package-private contract for showing suggestions for a suggestion span using a JsonParser.
 */
package com.teltevik;

import com.teltevik.data.JsonParser;

interface ISuggestionDisplayer {
	public void displaySuggestions(TeltevikSuggestionSpan suggestionSpan, JsonParser jsonParser);
}
