package com.gardavo.enbusifree;

/**
 * A language code, as the language spinners list it.
 */
public class ListElement {
    private final String language;

    public ListElement(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return language;
    }
}
