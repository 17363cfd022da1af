package com.teltevik.data;

/**
 * The parsed phrases by name: an open-addressing table of the phrases themselves, looked up by a
 * String without building a String per phrase. A phrase put under a name already present replaces
 * the earlier one.
 */
public class PhrasesHashSet {

    private Phrase[] mTable;
    private int mSize = 0;

    public PhrasesHashSet(int expectedSize) {
        int capacity = 16;
        while (capacity < expectedSize * 2) {
            capacity <<= 1;
        }
        mTable = new Phrase[capacity];
    }

    private static int indexFor(int hash, int capacity) {
        return (hash ^ (hash >>> 16)) & (capacity - 1);
    }

    public void put(Phrase phrase) {
        if ((mSize + 1) * 2 > mTable.length) {
            Phrase[] old = mTable;
            mTable = new Phrase[old.length * 2];
            mSize = 0;
            for (Phrase p : old) {
                if (p != null) {
                    put(p);
                }
            }
        }
        String name = phrase.getName();
        int i = indexFor(phrase.nameHashCode(), mTable.length);
        while (mTable[i] != null) {
            if (mTable[i].nameEquals(name)) {
                mTable[i] = phrase;
                return;
            }
            i = (i + 1) & (mTable.length - 1);
        }
        mTable[i] = phrase;
        mSize++;
    }

    public Phrase get(String name) {
        int i = indexFor(name.hashCode(), mTable.length);
        while (mTable[i] != null) {
            if (mTable[i].nameEquals(name)) {
                return mTable[i];
            }
            i = (i + 1) & (mTable.length - 1);
        }
        return null;
    }
}
