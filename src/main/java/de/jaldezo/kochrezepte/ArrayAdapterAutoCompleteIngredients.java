/*
 * Supplies ingredient suggestions to an auto-complete field, matching typed text anywhere inside
 * an entry rather than only at its start. The constructor keeps the caller's list as the visible
 * list and copies it as the search source. getCount and getItem read the visible list. The filter
 * always searches the untouched copy, so each new query starts from every entry. publishResults
 * swaps the visible list for the matches and notifies the view.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterAutoCompleteIngredients extends ArrayAdapter<String> implements Filterable {


    private ArrayFilter mFilter;
    private ArrayList<String> fullList;
    private ArrayList<String> mOriginalValues;

    public ArrayAdapterAutoCompleteIngredients(Context context, int simple_dropdown_item_1line,
            List<String> objects) {
        super(context, simple_dropdown_item_1line, objects);
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        fullList = (ArrayList<String>) objects;
        // A separate copy, so replacing fullList after filtering never shrinks the set later
        // queries search.
        mOriginalValues = new ArrayList<String>(fullList);
    }

    /**
     * Overridden so the count follows the filtered list rather than the base adapter's own list.
     */
    public int getCount() {
        return fullList.size();
    }

    public String getItem(int position) {
        return fullList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * Created once and reused for every query.
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {

        private final Object lock = new Object();

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Rebuilds the search source from the visible list if it is null.
            if (mOriginalValues == null) {
                synchronized (lock) {
                    mOriginalValues = new ArrayList<String>(fullList);
                }
            }

            // An empty or null query returns a copy of every entry, so the published list is not
            // the source list itself.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<String>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Case-insensitive substring match: typing "mehl" keeps both "Mehl" and
                // "Weizenmehl".
                String prefixString = prefix.toString().toLowerCase();

                final ArrayList<String> values = mOriginalValues;
                final int count = values.size();

                // Sized to the source, the upper bound on how many entries can match.
                final ArrayList<String> newValues = new ArrayList<String>(count);

                for (int i = 0; i < count; i++) {
                    final String value = values.get(i);
                    final String valueText = value.toLowerCase();

                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint,
                FilterResults results) {

            // Null results become an empty list so getCount never sees null.
            if (results.values != null) {
                fullList = (ArrayList<String>) results.values;
            } else {
                fullList = new ArrayList<String>();
            }

            // Zero matches invalidates the data so the dropdown closes instead of showing an empty
            // list.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
