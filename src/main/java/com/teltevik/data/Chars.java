package com.teltevik.data;

import java.util.Arrays;

/**
 * One shared char array holding the names of all parsed phrases back to back, so that a phrase
 * keeps only its offset and length instead of a String of its own.
 */
public class Chars {

    public char[] chars = new char[0];
    public int size = 0;

    public void add(String s) {
        int length = s.length();
        if (size + length > chars.length) {
            chars = Arrays.copyOf(chars, Math.max(size + length, chars.length * 2));
        }
        s.getChars(0, length, chars, size);
        size += length;
    }

    /**
     * Drops the unused capacity at the end of the array.
     */
    public void trim() {
        if (chars.length != size) {
            chars = Arrays.copyOf(chars, size);
        }
    }
}
