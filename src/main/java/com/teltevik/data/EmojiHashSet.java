package com.teltevik.data;

import com.teltevik.IconData;

import java.util.HashMap;

/**
 * The emoji icons by their unicode codepoints: one codepoint, or a pair of them.
 */
public class EmojiHashSet {

    private final HashMap<Long, IconData> mEmoji;

    public EmojiHashSet(int expectedSize) {
        mEmoji = new HashMap<Long, IconData>(Math.max(16, expectedSize * 4 / 3 + 1));
    }

    private static long key(int first, int second) {
        return ((long) first << 32) | (second & 0xFFFFFFFFL);
    }

    /**
     * An icon without a unicode representation cannot be looked up, so it is not kept.
     */
    public void put(IconData icon) {
        if (!icon.hasEmojiFallback()) {
            return;
        }
        mEmoji.put(key(icon.firstEmojiCodepoint, icon.secondEmojiCodepoint), icon);
    }

    /**
     * The emoji made of this one codepoint only.
     */
    public IconData get(int unicode) {
        return mEmoji.get(key(unicode, IconData.EMPTY_EMOJI_CODEPOINT));
    }

    /**
     * The emoji made of the first two codepoints given (or of the only one).
     */
    public IconData get(int[] unicodes) {
        if (unicodes.length == 1) {
            return get(unicodes[0]);
        }
        return mEmoji.get(key(unicodes[0], unicodes[1]));
    }
}
