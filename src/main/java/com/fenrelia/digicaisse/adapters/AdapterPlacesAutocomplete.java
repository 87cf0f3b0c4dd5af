/*
 * Suggests street addresses as the user types by querying the Places autocomplete web service and
 * listing each returned description. The Filter's performFiltering makes a blocking network call
 * through autocomplete, which Android runs off the UI thread, and publishResults then swaps
 * resultList and notifies the list. Each row shows an address and carries its place id as the view
 * tag, so a click handler can read it back.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.network.Network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterPlacesAutocomplete extends BaseAdapter implements Filterable {

    public static class Prediction{
        public final String address;
        public final String place_id;
        public Prediction(String address, String place_id){
            this.address = address;
            this.place_id = place_id;
        }
    }

    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * The query asks for addresses only, in one country, with French-language results; the encoded
     * user input is appended after input=.
     */
    private static final String URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json?key=" + API_KEY + 
                                      "&components=country:fr&types=address" + "&language=fr" + "&input=";
    

    private ArrayList<Prediction> resultList;

    private final PlacesFilter filter = new PlacesFilter();
    private LayoutInflater inflater;

    public AdapterPlacesAutocomplete(Context context) {
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public Prediction getItem(int index) {
        // A missing result list or an index past the end gives null instead of throwing, and
        // getView then leaves the row unfilled.
        return resultList != null && index < resultList.size() ? resultList.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // The row layout's root must be a TextView, since it is cast directly below.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.list_item, parent, false);

        Prediction address = getItem(position);
        if(address != null){
            ((TextView) rowView).setText(address.address);
            rowView.setTag(address.place_id);
        }

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class PlacesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                ArrayList<Prediction> list = autocomplete(constraint.toString());
                filterResults.values = list;
                filterResults.count = list == null ? 0 : list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint keeps the previous results. An empty or failed lookup still stores
            // its empty or null list, and then the view is invalidated instead of refreshed.
            if (constraint != null && results != null) {
                resultList = (ArrayList<Prediction>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            }
            else notifyDataSetInvalidated();
        }
    }

    /**
     * Returns null when the response code is not 0, when encoding fails or when the predictions
     * array is missing. A JSON error part-way through the loop returns the predictions parsed so
     * far.
     */
    private ArrayList<Prediction> autocomplete(String input) {
        ArrayList<Prediction> resultList = null;
        try {
            // URLEncoder turns "12 rue" into "12+rue", so spaces and accented letters are safe in
            // the query string.
            String url = URL + URLEncoder.encode(input, "utf8");
            Network.Response response = Network.request("GET", url, null);
            if(response.code == 0){
                try {
                    JSONArray predsJsonArray = response.data.getJSONArray("predictions");

                    resultList = new ArrayList<>(predsJsonArray.length());

                    for (int i = 0; i < predsJsonArray.length(); i++) {
                        JSONObject pred = predsJsonArray.getJSONObject(i);
                        String address = pred.getString("description");
                        String place_id = pred.getString("place_id");
                        resultList.add(new Prediction(address, place_id));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return resultList;
    }
}
