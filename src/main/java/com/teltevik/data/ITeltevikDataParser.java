/*
 * Declares the contract for a parser that loads a data file through a storage manager and then
 * answers queries over what it loaded: phrase-to-icon maps, icon lookups by family, super
 * category, name or numeric id, lock checks and version strings.
 */
package com.teltevik.data;

import com.teltevik.IconData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface ITeltevikDataParser {

    public abstract void parseDataFile(boolean force, TeltevikStorageManager storageManager);

    public abstract HashMap<Phrase, IconData[]> getPositivePhrasesForSubstitutionToIcons();

    public abstract HashMap<String, IconData> getIconPathsToIconData();

    public abstract Set<String> getPositivePhrasesForSubstitution();

    public abstract Phrase getPositivePhraseForSubstitutionWithLongestReplacement(
            String searchString);

    public abstract String getKeywordsVersion();

    public abstract boolean isIconInFamily(String familyName, String iconName);

    public abstract boolean isIconLocked(String iconName);

    public abstract String getAssetsVersion();

    public abstract String[] getIconFamilies();

    public abstract HashMap<String, String[]> getIconsByFamilyInSuperCategory(
            String superCategory);

    public abstract String[] getIconsInSuperCategoryAndFamily(String superCategory,
                                                              String family);

    public abstract Phrase getPrimaryPhraseForIcon(IconData iconData);

    public abstract String[] getIconSuperCategoriesInOrder();

    public abstract String getSuperCategoryTabIconName(String superCategory);

    /**
     * The return type is void, so any reordering has to happen in place on the array the caller
     * passes in.
     */
    public abstract void sortFamiliesInOrder(String superCategory, String[] families);

    public abstract ArrayList<String> getFamiliesInOrderForSuperCategory(String superCategory);

    public abstract String getIconNameById(long iconId);

    /**
     * The return type is a boxed Long, so an implementation can return null, unlike the primitive
     * id that getIconNameById accepts.
     */
    public abstract Long getIconIdByName(String iconName);
}
