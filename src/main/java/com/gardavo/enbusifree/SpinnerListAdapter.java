package com.gardavo.enbusifree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter over a list that it is handed and does not own; each row shows the item's text.
 */
public class SpinnerListAdapter<T> extends BaseAdapter {
    private final Context context;
    /**
     * Not final, because refreshDataSource swaps it.
     */
    private ArrayList<T> items;

    public SpinnerListAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Shows the given list from now on, and leaves the list it showed before as it was.
     */
    public void refreshDataSource(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty one gives an empty spinner.
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The id follows the item's text, so another item at the selected place is a new selection.
     */
    @Override
    public long getItemId(int position) {
        // Equal texts give equal ids, e.g. "en".hashCode() is 101 * 31 + 110 = 3241.
        return getItem(position).toString().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View row(int layout, int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both android.R layouts used here have a TextView as
        // root, which the cast needs.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(getItem(position).toString());
        return view;
    }
}
