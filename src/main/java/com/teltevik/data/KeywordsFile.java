/*
 * Holds the keywords JSON as Gson maps it, with field names matching the JSON keys; JsonParser
 * reads each section and then nulls most of them.
 */
package com.teltevik.data;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class KeywordsFile {

    /**
     * Gson uses this no-argument constructor, so fields absent from the JSON keep these values.
     * JsonParser also uses it as an empty fallback whose version "0.0" lets empty sections pass
     * without errors.
     */
    public KeywordsFile() {
        version = "0.0";
        phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();
        lockedIcons = new HashSet<Long>();
        iconFamilies = new HashMap<String, HashSet<Long>>();
        superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, Long[]>>();
        primaryPhrases = new HashMap<Long, String>();
        superCategoriesToIcons = new HashMap<String, String>();
        emojiMinIndex = 1000;
        emojiMaxIndex = 2999;
        numberOfEmojis = 844;
        iconIdsToEmojiUnicodes = new HashMap<Long, String>();
    }

    public String version;
    public HashMap<String, HashMap<String, Long[]>> phrasesToIcons;
    public HashSet<Long> lockedIcons;
    public HashMap<String, HashSet<Long>> iconFamilies;
    public LinkedHashMap<String, LinkedHashMap<String, Long[]>> superCategoriesToIconFamilies;
    public HashMap<Long, String> primaryPhrases;
    public HashMap<String, String> superCategoriesToIcons;
    public int emojiMinIndex;
    public int emojiMaxIndex;
    public int numberOfEmojis;
    public HashMap<Long, String> iconIdsToEmojiUnicodes;

    /**
     * Malformed JSON makes fromJson throw; empty text gives null.
     */
    static KeywordsFile parseFromJson(String jsontext) {
        Gson gson = new Gson();
        return gson.fromJson(jsontext, KeywordsFile.class);
    }
}
