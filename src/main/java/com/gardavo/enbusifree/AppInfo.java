package com.gardavo.enbusifree;

import java.util.ArrayList;

/**
 * One of the account's apps, with the language it teaches from and its own card categories.
 */
public class AppInfo {
    private final String appID;
    private final String originalLanguage;
    private final ArrayList<CategoryInfo> customCategories = new ArrayList<>();

    public AppInfo(String appID, String originalLanguage) {
        this.appID = appID;
        this.originalLanguage = originalLanguage;
    }

    public String getOriginalLanguage() {
        return originalLanguage;
    }

    /**
     * The app's own list, not a copy: callers add to it.
     */
    public ArrayList<CategoryInfo> getCustomCategories() {
        return customCategories;
    }

    public boolean hasCategories() {
        return !customCategories.isEmpty();
    }

    /**
     * True only when a category's id, not its name, equals MosaShareActivity.DEFAULT_CATEGORY; an
     * app with no categories gives false.
     */
    public boolean containsDefaultCategory() {
        for (CategoryInfo category : customCategories) {
            if (MosaShareActivity.DEFAULT_CATEGORY.equals(category.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return appID;
    }
}
