package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * Identity is the id alone: equals, hashCode, toString and the file name use nothing else.
 */
public class IconData {

	public static final int EMPTY_EMOJI_CODEPOINT = -1;
	private static final String PNG = ".png";
	public int id;
	public String family;
	public boolean isLocked;
	public Phrase primaryPhrase;
	public boolean isEmoji;
	// -1 means invalid!
	public int firstEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
	// -1 means it doesn't have a second codepoint
	public int secondEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;

	public IconData(int id, String famity, boolean isLocked, Phrase primaryPhrase,
			boolean isEmoji, String emojiFallback) {
		super();
		this.id = id;
		this.family = famity;
		this.isLocked = isLocked;
		this.primaryPhrase = primaryPhrase;
		this.isEmoji = isEmoji;
		// Hex codepoints joined by "-", e.g. "263a-fe0f" gives 0x263A and 0xFE0F. Parts after the
		// second are ignored, and bad hex throws from this constructor.
		extractUnicodeRepresentation(emojiFallback);
	}

	/**
	 * 
	 * @param familyName A string with the family name
	 * @return true if the icon belongs to the given family name
	 */
	public boolean isInFamily(String familyName) {
		return family.equalsIgnoreCase(familyName);
	}

	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * @return true if this icon has a unicode representation
	 */
	public boolean hasEmojiFallback() {
		if (firstEmojiCodepoint != EMPTY_EMOJI_CODEPOINT) {
			return true;
		}
		return false;
	}

	/**
	 * @return null if the icon doesn't have a unicode representation, or the icon unicode string
	 * representation otherwise
	 */
	public String getUnicodeRepresentation() {
		if (firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT) {
			return null;
		}
		// Converts one codepoint, or two when a second exists, so the -1 marker is never turned
		// into a character.
		return new String(new int[] { firstEmojiCodepoint, secondEmojiCodepoint }, 0,
				secondEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ? 1 : 2);
	}

	/**
	 * @return the file name string representation of this object
	 */
	public String getFileName() {
		return new StringBuilder(Integer.toString(id)).append(PNG).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IconData)) {
			return false;
		} else {
			// The cast selects the IconData overload, so comparison is by id.
			return this.equals((IconData)o);
		}
	}

	public boolean equals(IconData other) {
		if (id == other.id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return Integer.toString(id);
	}

	private void extractUnicodeRepresentation(String unicodesString) {
		if (unicodesString == null) {
			return;
		}
		String[] unicodeStrings = unicodesString.split("-");
		firstEmojiCodepoint = Integer.parseInt(unicodeStrings[0], 16);
		if (unicodeStrings.length == 1) {
			return;
		}
		secondEmojiCodepoint = Integer.parseInt(unicodeStrings[1], 16);
	}

}
