package com.teltevik.data;

import com.teltevik.IconData;

/**
 * A phrase whose whole name is replaced by an icon. The name lives in a shared Chars array.
 */
public class Phrase {

    private final Chars mChars;
    private final int mStart;
    private final int mLength;
    public IconData[] icons;

    public Phrase(Chars chars, int start, int length, IconData[] icons) {
        mChars = chars;
        mStart = start;
        mLength = length;
        this.icons = icons;
    }

    /**
     * A standalone phrase that keeps its name in a Chars of its own.
     */
    public Phrase(String name, IconData icon) {
        this(charsOf(name), 0, name.length(), new IconData[] { icon });
    }

    static Chars charsOf(String name) {
        Chars chars = new Chars();
        chars.add(name);
        return chars;
    }

    public String getName() {
        return new String(mChars.chars, mStart, mLength);
    }

    public String getPartToReplace() {
        return getName();
    }

    public int getIndexOfPartToReplaceInPhrase() {
        return 0;
    }

    public int getLengthOfPartToReplace() {
        return mLength;
    }

    public boolean isFullReplacement() {
        return true;
    }

    public String getPhraseSubphraseString() {
        return getPhraseSubphraseString(getName(), getPartToReplace());
    }

    /**
     * The name alone when the whole phrase is replaced, else the name followed by the replaced
     * part in brackets, e.g. "good morning [morning]".
     */
    public static String getPhraseSubphraseString(String name, String partToReplace) {
        if (name.equals(partToReplace)) {
            return name;
        }
        return name + " [" + partToReplace + "]";
    }

    /**
     * Same hash as getName().hashCode(), computed without building the String.
     */
    int nameHashCode() {
        int h = 0;
        for (int i = mStart; i < mStart + mLength; i++) {
            h = 31 * h + mChars.chars[i];
        }
        return h;
    }

    boolean nameEquals(String name) {
        if (name.length() != mLength) {
            return false;
        }
        for (int i = 0; i < mLength; i++) {
            if (mChars.chars[mStart + i] != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getPhraseSubphraseString();
    }
}
