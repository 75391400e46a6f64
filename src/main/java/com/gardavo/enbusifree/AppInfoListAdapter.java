package com.gardavo.enbusifree;

import android.content.Context;

import java.util.ArrayList;

/**
 * Spinner adapter of the account's apps for the chosen source language.
 */
public class AppInfoListAdapter extends SpinnerListAdapter<AppInfo> {
    /**
     * Rows show each app's id, from AppInfo.toString.
     */
    public AppInfoListAdapter(Context context, ArrayList<AppInfo> items) {
        super(context, items);
    }
}
