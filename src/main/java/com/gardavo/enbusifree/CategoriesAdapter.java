package com.gardavo.enbusifree;

import android.content.Context;

import java.util.ArrayList;

/**
 * Spinner adapter of the chosen app's card categories.
 */
public class CategoriesAdapter extends SpinnerListAdapter<CategoryInfo> {
    /**
     * Rows show each category's name, from CategoryInfo.toString.
     */
    public CategoriesAdapter(Context context, ArrayList<CategoryInfo> items) {
        super(context, items);
    }
}
