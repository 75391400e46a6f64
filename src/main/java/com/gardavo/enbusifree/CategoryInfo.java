package com.gardavo.enbusifree;

/**
 * A card category of one of the account's apps; the categories spinner shows its name.
 */
public class CategoryInfo {
    private final String id;
    private final String name;

    public CategoryInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * Row text and row id come from the name, not the id.
     */
    @Override
    public String toString() {
        return name;
    }
}
