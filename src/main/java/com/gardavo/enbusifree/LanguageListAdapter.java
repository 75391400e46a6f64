package com.gardavo.enbusifree;

import android.content.Context;

import java.util.ArrayList;

/**
 * Spinner adapter of the source and target language lists.
 */
public class LanguageListAdapter extends SpinnerListAdapter<ListElement> {
    /**
     * Rows show the bare language code, from ListElement.toString.
     */
    public LanguageListAdapter(Context context, ArrayList<ListElement> items) {
        super(context, items);
    }
}
