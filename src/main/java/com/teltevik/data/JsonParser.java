/*
 * Builds in-memory lookup tables for icons, emoji, phrases and super categories from a keywords
 * JSON. The JSON comes from a given stream or from the keywords file in the storage manager's
 * directory. parseDataFile deserializes it into a KeywordsFile and swaps null or empty sections
 * for empty maps. It then turns icon ids into IconData objects, which the phrase, primary-phrase,
 * locked-icon and category passes all fetch from mIcons, so the family pass must run first. Phrase
 * names are packed into the shared mChars buffer, and each Phrase refers to its name by start and
 * length.
 */
package com.teltevik.data;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonParser {

    private static final String TAG = "Json Parser";

    /**
     * Name of a phrase whose missing or empty icon map is skipped without the warning other
     * phrases get.
     */
    private static final String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";

    private IconsHashSet mIcons;
    private EmojiHashSet mEmoji;
    private PhrasesHashSet mPhrases = new PhrasesHashSet(0);
    private Chars mChars;
    /**
     * Super category name to family name to icons, in JSON order; rebuilt on every parse.
     */
    private LinkedHashMap<String, LinkedHashMap<String, IconData[]>> mSuperCategoriesToIconFamilies;

    /**
     * After a parse, only version and superCategoriesToIcons are still set here, because the other
     * sections are nulled once consumed. Before any parse it holds the defaults, with version
     * "0.0".
     */
    private KeywordsFile mKeywordsFile;

    /**
     * Empty tables let the getters work before any parse; mChars is created only here and reused
     * by later parses.
     */
    public JsonParser() {
        mIcons = new IconsHashSet(0);
        mEmoji = new EmojiHashSet(0);
        mChars = new Chars();
        mSuperCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, IconData[]>>();
        mKeywordsFile = new KeywordsFile();
    }

    /**
     * Never throws: failures are logged. resultOfUpdate only chooses error over info logging when
     * the file is missing. A non-null inputStream is read instead of the file and is not closed
     * here. While storageManager is non-null, the keywords file must still exist or nothing is
     * parsed.
     */
    void parseDataFile(boolean resultOfUpdate, TeltevikStorageManager storageManager, InputStream inputStream) {

        try {
            long startTime = System.currentTimeMillis();

            File kwFile = null;
            if (storageManager != null) {
                // Stays null without a storage manager, in which case inputStream is the only
                // source.
                kwFile = new File(storageManager.getKeywordsDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE);
            }
            KeywordsFile keywordsFile = null;
            String jsontext = "";

            // A missing file skips parsing, so keywordsFile stays null and becomes the empty
            // default below.
            if (storageManager != null && !kwFile.exists()) {
                if (resultOfUpdate) {
                    Log.e(true, TAG, "Could not find keywords file: " + kwFile.getAbsolutePath());
                } else {
                    Log.i(TAG, "Could not find keywords file: " + kwFile.getAbsolutePath());
                }
            } else {
                try {
                    if (inputStream != null) {
                        Log.i(TAG, "Parsing json from assets");
                        jsontext = loadTextFile(inputStream);
                    } else {
                        FileInputStream fis = new FileInputStream(kwFile);
                        // The buffer is sized from fis.available() and filled by readFully before
                        // the bytes are decoded as UTF-8.
                        byte[] buffer = new byte[fis.available()];
                        new DataInputStream(fis).readFully(buffer);
                        jsontext = new String(buffer, "UTF-8");
                        fis.close();
                    }

                    keywordsFile = KeywordsFile.parseFromJson(jsontext);

                    // A null result, as Gson gives for empty text, is logged here and replaced by
                    // defaults below.
                    if (keywordsFile == null) {
                        Log.e(true, TAG, "Could not parse keywords JSON!!");
                    }
                } catch (Throwable e) {
                    Log.e(true, TAG, "Error occured while trying to parse Keywords JSON: " + e.getMessage() + "-----" + jsontext, e);
                }
            }

            if (keywordsFile == null) {
                keywordsFile = new KeywordsFile();
            }

            // A missing version discards the whole parsed file, sections included. It also keeps
            // version non-null for the equalsIgnoreCase checks that follow.
            if (keywordsFile.version == null) {
                Log.e(true, TAG, "No kw version definition in kw file");
                keywordsFile = new KeywordsFile();
            }

            // Each section that is null, or empty while version is not "0.0", becomes an empty
            // map, so later loops need no null checks. For example, an empty map with version
            // "2.7" is replaced, while the default "0.0" file passes silently. Only files whose
            // compareVersionStrings result against "2.6" is zero or more log here.
            if (keywordsFile.superCategoriesToIcons == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIcons.isEmpty())) {
                if (Utils.compareVersionStrings(keywordsFile.version, "2.6").result >= 0) {
                    Log.e(true, TAG, "No super categories to tab icons definition in kw file with version: " + keywordsFile.version);
                }
                keywordsFile.superCategoriesToIcons = new HashMap<String, String>();
            }

            if (keywordsFile.primaryPhrases == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.primaryPhrases.isEmpty())) {
                if (Utils.compareVersionStrings(keywordsFile.version, "2.6").result >= 0) {
                    Log.e(true, TAG, "No primary phrases definition in kw file with version: " + keywordsFile.version);
                }
                keywordsFile.primaryPhrases = new HashMap<Long, String>();
            }

            if (keywordsFile.lockedIcons == null) {
                Log.w(keywordsFile.lockedIcons == null, TAG, "No locked icons definition in kw file with version: " + keywordsFile.version);
                keywordsFile.lockedIcons = new HashSet<Long>();
            }


            // Unlike the blocks above, this block and the next two log for any version.
            if (keywordsFile.phrasesToIcons == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.phrasesToIcons.isEmpty())) {
                Log.e(true, TAG, "No phrases to icons definition in kw file with version: " + keywordsFile.version);
                keywordsFile.phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();
            }

            if (keywordsFile.iconFamilies == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconFamilies.isEmpty())) {
                Log.e(true, TAG, "No families definition in kw file with version: " + keywordsFile.version);
                keywordsFile.iconFamilies = new HashMap<String, HashSet<Long>>();
            }

            if (keywordsFile.iconIdsToEmojiUnicodes == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconIdsToEmojiUnicodes.isEmpty())) {
                Log.e(true, TAG, "No icon ids to emojis definition in kw file with version: " + keywordsFile.version);
                keywordsFile.iconIdsToEmojiUnicodes = new HashMap<Long, String>();
            }

            if (keywordsFile.superCategoriesToIconFamilies == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIconFamilies.isEmpty())) {
                if (Utils.compareVersionStrings(keywordsFile.version, "2.6").result >= 0) {
                    Log.e(true, TAG, "No super categories to icon families definition in kw file with version: " + keywordsFile.version);
                }
                keywordsFile.superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, Long[]>>();
            }

            // Capacity for the new icon set; an id listed in two families counts twice.
            int iconsCount = 0;
            for (HashSet<Long> value : keywordsFile.iconFamilies.values()) {
                iconsCount += value.size();
            }

            mIcons = new IconsHashSet(iconsCount);
            mEmoji = new EmojiHashSet(keywordsFile.numberOfEmojis);

            for (Map.Entry<String, HashSet<Long>> entry : keywordsFile.iconFamilies.entrySet()) {
                String familyName = entry.getKey();
                for (Long iconId : entry.getValue()) {

                    int id = iconId.intValue();
                    // Bounds are inclusive: with the defaults 1000 and 2999, ids 1000 and 2999 are
                    // emoji and 3000 is not. An emoji icon goes into both mIcons and mEmoji as the
                    // same object.
                    boolean isEmoji = id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex;
                    // The unicode string is looked up by the Long id and is null for ids without
                    // an entry.
                    IconData newIcon = new IconData(id, familyName, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(iconId));
                    mIcons.put(newIcon);
                    if (isEmoji) {
                        mEmoji.put(newIcon);
                    }
                }
            }

            // These maps are not read again once IconData objects exist; nulling them lets them be
            // released while mKeywordsFile keeps the KeywordsFile.
            keywordsFile.iconFamilies = null;
            keywordsFile.iconIdsToEmojiUnicodes = null;

            // Starting buffer for phrase names, ten chars per phrase entry; mChars.trim runs once
            // all names are added.
            mChars.chars = new char[keywordsFile.phrasesToIcons.size() * 10];

            mPhrases = new PhrasesHashSet(keywordsFile.phrasesToIcons.size());
            // Fill phrases hash set
            for (Map.Entry<String, HashMap<String, Long[]>> entry : keywordsFile.phrasesToIcons.entrySet()) {
                String phraseName = entry.getKey();
                HashMap<String, Long[]> subPhrasesToIcons = entry.getValue();
                // A phrase with no sub-phrase map gets no Phrase object.
                if (subPhrasesToIcons == null || subPhrasesToIcons.isEmpty()) {
                    if (!phraseName.equals(REVERT_TO_TEXT_ICON_NAME)) {
                        Log.w(true, TAG, "No icons for phrase with name: " + phraseName + " in kw file with version: " + keywordsFile.version);
                    }
                    continue;
                }

                // Each sub-phrase entry becomes its own Phrase and appends its own copy of the
                // name to mChars, so a name with three sub-phrases is stored three times.
                for (Map.Entry<String, Long[]> entry2 : subPhrasesToIcons.entrySet()) {
                    String subPhrase = entry2.getKey();
                    Long[] iconIds = entry2.getValue();
                    // Ids are not checked against the families here, unlike in the primary-phrase
                    // and locked-icon loops below.
                    IconData[] icons = new IconData[iconIds.length];
                    for (int i = 0; i < icons.length; i++) {
                        icons[i] = mIcons.get(iconIds[i].intValue());
                    }

                    // Store the phrase name in the shared chars array
                    int nameStartInArray = mChars.size;
                    int nameLength = phraseName.length();
                    mChars.add(phraseName);

                    Phrase p = null;
                    // An empty sub-phrase key, like a sub-phrase equal to the whole name, makes
                    // the whole name the replaced text.
                    if (subPhrase.length() == 0) {
                        p = new Phrase(mChars, nameStartInArray, nameLength, icons);
                    } else {
                        // indexOf takes the first occurrence. For "good morning" and "morning",
                        // start is 5 and length 7, giving PhraseWithPartToReplace(mChars, start,
                        // 12, 5, 7, icons). A sub-phrase absent from the name is logged and
                        // skipped, although its copy of the name is already in mChars.
                        int startOfSubPhrase = phraseName.indexOf(subPhrase);
                        if (startOfSubPhrase == -1) {
                            Log.e(true, TAG, "Start index of subphrase < -1: name: " + phraseName + " . ptr: " + subPhrase);
                            continue;
                        } else {
                            int lengthOfSubphrase = subPhrase.length();
                            if (startOfSubPhrase == 0 && lengthOfSubphrase == nameLength) {
                                Log.w(true, TAG, "Discovered subphrase equals to phrase. Name: " + phraseName + " . Sub: " + subPhrase);
                                p = new Phrase(mChars, nameStartInArray, nameLength, icons);
                            } else {
                                p = new PhraseWithPartToReplace(mChars, nameStartInArray, nameLength, startOfSubPhrase, lengthOfSubphrase, icons);
                            }
                        }
                    }

                    mPhrases.put(p);
                }
            }

            keywordsFile.phrasesToIcons = null;

            // Trim the chars array
            mChars.trim();

            // Each icon's primary phrase is the Phrase built above under that name, or otherwise a
            // standalone Phrase holding only this icon. Entries with a null name, or with an icon
            // no family holds, are skipped.
            for (Map.Entry<Long, String> entry : keywordsFile.primaryPhrases.entrySet()) {
                Long iconId = entry.getKey();
                String phraseName = entry.getValue();
                if (phraseName == null) {
                    Log.w(false, TAG, "Phrase is null for icon id: " + iconId);
                    continue;
                }
                Phrase phrase = mPhrases.get(phraseName);
                IconData icon = mIcons.get(iconId.intValue());
                if (icon == null) {
                    Log.w(true, TAG, "Primary phrase for an icon that no family holds: " + iconId);
                    continue;
                }
                if (phrase == null) {
                    phrase = new Phrase(phraseName, icon);
                }
                icon.primaryPhrase = phrase;
            }

            keywordsFile.primaryPhrases = null;

            // Icons no family holds are skipped; unlisted icons keep the lock state they were
            // built with.
            for (Long iconId : keywordsFile.lockedIcons) {
                IconData icon = mIcons.get(iconId.intValue());
                if (icon == null) {
                    Log.w(true, TAG, "Locked icon that no family holds: " + iconId);
                    continue;
                }
                icon.isLocked = true;
            }

            keywordsFile.lockedIcons = null;

            // LinkedHashMap keeps the JSON order that getIconSuperCategoriesInOrder and
            // getFamiliesInOrderForSuperCategory return. The map is built anew, like the icons
            // and phrases, so categories of an earlier parse do not stay.
            mSuperCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, IconData[]>>();
            // Converts each family's ids to IconData in the same order, keeping both category and
            // family order.
            for (Map.Entry<String, LinkedHashMap<String, Long[]>> entry : keywordsFile.superCategoriesToIconFamilies.entrySet()) {
                String catName = entry.getKey();
                LinkedHashMap<String, Long[]> familiesToIcons = entry.getValue();
                LinkedHashMap<String, IconData[]> familiesToIconDatas = new LinkedHashMap<String, IconData[]>();

                for (Map.Entry<String, Long[]> entry2 : familiesToIcons.entrySet()) {
                    String familyName = entry2.getKey();
                    Long[] iconIds = entry2.getValue();
                    IconData[] icons = new IconData[iconIds.length];
                    for (int i = 0; i < icons.length; i++) {
                        icons[i] = mIcons.get(iconIds[i].intValue());
                    }
                    familiesToIconDatas.put(familyName, icons);
                }
                mSuperCategoriesToIconFamilies.put(catName, familiesToIconDatas);
            }

            keywordsFile.superCategoriesToIconFamilies = null;

            // Finally update the mKeywordsFile field
            mKeywordsFile = keywordsFile;

            // The JSON length is reported as the measured size; jsontext stays empty when nothing
            // was read.
            if (AnalyticsReporter.isInitialized()) {
                AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, startTime, "Performance", "Create Data From Json",
                        "num Json chars: " + String.valueOf(jsontext.length()), TAG, "num chars");
            }

        } catch (Exception ex) {
            // Catches failures after the KeywordsFile is settled, such as a null id in an id
            // array. Tables replaced before the failure keep their new contents, while
            // mKeywordsFile keeps the previous file.
            Log.e(true, TAG, "Could not parse keywords JSON!!", ex);
        }

    }

    /**
     * Primary phrases built standalone above are not in mPhrases and are not found here.
     */
    public Phrase getPhraseByName(String name) {
        return mPhrases.get(name);
    }

    public String getKeywordsVersion() {
        return mKeywordsFile.version;
    }

    /**
     * Same as the version of a default KeywordsFile.
     */
    public String getAssetsVersion() {
        return "0.0";
    }

    /**
     * Copies the category keys into a right-sized array, in JSON order.
     */
    public String[] getIconSuperCategoriesInOrder() {
        String[] result = new String[mSuperCategoriesToIconFamilies.keySet().size()];
        return mSuperCategoriesToIconFamilies.keySet().toArray(result);
    }

    /**
     * Null for an unknown category.
     */
    public String getSuperCategoryTabIconName(String category) {
        return mKeywordsFile.superCategoriesToIcons.get(category);
    }

    /**
     * Returns the stored inner map itself, so changes to it alter the parser's table; null for an
     * unknown category.
     */
    public HashMap<String, IconData[]> getIconsByFamilyInSuperCategory(String category) {
        return mSuperCategoriesToIconFamilies.get(category);
    }

    /**
     * superCategory must be known: otherwise get returns null and addAll throws
     * NullPointerException. The result is a fresh list of family names in JSON order.
     */
    public ArrayList<String> getFamiliesInOrderForSuperCategory(String superCategory) {
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(mSuperCategoriesToIconFamilies.get(superCategory).keySet());
        return result;
    }

    public IconData getIconById(int id) {
        return mIcons.get(id);
    }

    public IconData getEmoji(int unicode) {
        return mEmoji.get(unicode);
    }

    public IconData getEmoji(int[] unicodes) {
        return mEmoji.get(unicodes);
    }

    /**
     * Reads 4096-byte chunks until read reports end of stream, then decodes all bytes at once as
     * UTF-8, so a multi-byte character split between chunks stays intact. The stream is left open.
     */
    private String loadTextFile(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int len = 0;
        while ((len = inputStream.read(bytes)) > 0) {
            byteStream.write(bytes, 0, len);
        }
        return new String(byteStream.toByteArray(), "UTF-8");
    }
}
