/*
 * Keeps icons by integer id in a SparseArray: putting a second icon with the same id replaces the
 * first, and get returns null for an unknown id.
 */
package com.teltevik.data;

import android.util.SparseArray;

import com.teltevik.IconData;

/**
 * The parsed icons by id.
 */
public class IconsHashSet {

    private final SparseArray<IconData> mIcons;

    public IconsHashSet(int expectedSize) {
        mIcons = new SparseArray<IconData>(expectedSize);
    }

    public void put(IconData icon) {
        mIcons.put(icon.id, icon);
    }

    public IconData get(int id) {
        return mIcons.get(id);
    }
}
