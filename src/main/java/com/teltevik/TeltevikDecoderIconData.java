package com.teltevik;

/**
 * Holds one icon found by the decoder. The constructor sets every field, and callers may change
 * them later.
 */
class TeltevikDecoderIconData {
	
	// start index in the phrase
	public int phraseStartIndex;
	
	// start index where the icon is supposed to be
	public int subphraseStartIndex;
	
	// the replacement text (can be null or empty)
	public String replacementText;
	
	// name of the phrase
	public String phraseName;
	
	// the icon
	public IconData icon;
	
	public TeltevikDecoderIconData(int phraseStartIndex, int subphraseStartIndex, String replacementText,
					  String phraseName, IconData icon) {
		this.phraseStartIndex = phraseStartIndex;
		this.subphraseStartIndex = subphraseStartIndex;
		this.replacementText = replacementText;
		this.phraseName = phraseName;
		this.icon = icon;
	}
}
