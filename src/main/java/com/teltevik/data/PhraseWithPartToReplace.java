package com.teltevik.data;

import com.teltevik.IconData;

import java.util.Locale;

/**
 * A phrase of which only a part is covered by the icon, e.g. "morning" in "good morning".
 */
public class PhraseWithPartToReplace extends Phrase {

    private final int mIndexOfPart;
    private final int mLengthOfPart;

    public PhraseWithPartToReplace(Chars chars, int start, int length, int indexOfPart, int lengthOfPart, IconData[] icons) {
        super(chars, start, length, icons);
        mIndexOfPart = indexOfPart;
        mLengthOfPart = lengthOfPart;
    }

    /**
     * A standalone phrase built from a decoded message, whose phrase name holds the replaced part
     * (found ignoring case).
     */
    public PhraseWithPartToReplace(String phraseName, String partToReplace, IconData icon) {
        super(charsOf(phraseName), 0, phraseName.length(), new IconData[] { icon });
        mIndexOfPart = phraseName.toLowerCase(Locale.US).indexOf(partToReplace.toLowerCase(Locale.US));
        mLengthOfPart = partToReplace.length();
    }

    @Override
    public String getPartToReplace() {
        return getName().substring(mIndexOfPart, mIndexOfPart + mLengthOfPart);
    }

    @Override
    public int getIndexOfPartToReplaceInPhrase() {
        return mIndexOfPart;
    }

    @Override
    public int getLengthOfPartToReplace() {
        return mLengthOfPart;
    }

    @Override
    public boolean isFullReplacement() {
        return false;
    }
}
