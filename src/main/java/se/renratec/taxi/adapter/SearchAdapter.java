/*
 * Suggests known locations as the user types into an auto-complete field. The filter keeps each
 * location whose display text starts with the typed text, ignoring case, plus every Google Places
 * location, and publishResults copies that result into the displayed list. getCount, getItem and
 * getView read only the displayed list, never the full one, so no row shows until a filter pass
 * has run. setItems replaces the full list in place, and that list is the one the caller passed
 * in.
 */
package se.renratec.taxi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.renratec.taxi.model.GooglePlacesLocation;
import se.renratec.taxi.model.KnownLocation;

public class SearchAdapter extends ArrayAdapter<KnownLocation> implements Filterable {

    private List<KnownLocation> knownLocations;
    /**
     * Rows currently offered; starts empty and changes only in publishResults.
     */
    private List<KnownLocation> displayableFilteredLocations = new ArrayList<KnownLocation>();
    /**
     * Result of the latest filter pass, handed to publishResults through FilterResults.
     */
    private List<KnownLocation> filteredLocations = new ArrayList<KnownLocation>();
    private Context context;

    public SearchAdapter(Context context, int textViewResourceId, List<KnownLocation> knownLocations) {
        super(context, textViewResourceId, knownLocations);
        this.context = context;
        this.knownLocations = knownLocations;
        Log.d(SearchAdapter.class.toString(), "List<KnownLocation> knownLocations:" + knownLocations.size());
    }

    @Override
    public int getCount() {
        return displayableFilteredLocations.size();
    }

    @Override
    public KnownLocation getItem(int position) {
        // A position past the displayed list yields null instead of an exception, and getView then
        // leaves the row text empty.
        KnownLocation location = null;
        try {
            location = displayableFilteredLocations.get(position);
        }
        catch (IndexOutOfBoundsException e) {
        }
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with count 0, which publishResults turns into
                // an empty list.
                if (constraint != null) {

                    Log.d(SearchAdapter.class.toString(), "performFiltering on " + constraint.toString());

                    // Each pass fills a new list, so a pass on the worker thread never changes
                    // the list that publishResults is copying.
                    filteredLocations = new ArrayList<KnownLocation>();

                    for (KnownLocation knownLocation : knownLocations) {
                        // Google Places locations are kept whatever was typed. Example: typing
                        // "sto" keeps "Stockholm C", since "stockholm c" starts with "sto", but
                        // drops "Gamla Stan".
                        if (knownLocation instanceof GooglePlacesLocation
                                || knownLocation.displayFormat().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            filteredLocations.add(knownLocation);
                        }
                    }

                    filterResults.values = filteredLocations;
                    filterResults.count = filteredLocations.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Non-empty results replace the displayed rows; an empty or missing result clears
                // them and invalidates the list so nothing is offered.
                if (results != null && results.count > 0) {
                    Log.d(SearchAdapter.class.toString(), "publishResults " + results.toString());
                    displayableFilteredLocations.clear();
                    displayableFilteredLocations.addAll((List<KnownLocation>) results.values);
                    notifyDataSetChanged();
                }
                else {
                    Log.d(SearchAdapter.class.toString(), "publishResults 0");
                    displayableFilteredLocations.clear();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The display text is what the field shows after a suggestion is picked.
                if (resultValue != null) {
                    return ((KnownLocation) resultValue).displayFormat();
                }
                else {
                    return null;
                }
            }

        };
        return myFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused; the text is forced to
        // black.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        view.setTextColor(context.getResources().getColor(android.R.color.black));
        KnownLocation kl = getItem(position);
        if (kl != null) {
            view.setText(kl.displayFormat());
        }
        return view;
    }

    /**
     * Changes the caller's list in place; the displayed rows change only after the next filter
     * pass.
     */
    public void setItems(List<KnownLocation> knownL) {
        knownLocations.clear();
        knownLocations.addAll(knownL);
        notifyDataSetChanged();
    }
}
