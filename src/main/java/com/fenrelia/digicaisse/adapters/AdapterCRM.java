/*
 * Shows a list of clients in a list view and filters it by name, phone, company, zipcode and city.
 * Each Client row flattens a database client with one phone and one address into display strings
 * and precomputed lowercase copies. The byX methods store one lowercase constraint per field in a
 * shared SparseArray under a lock, then start the Android Filter. performFiltering works on a
 * snapshot of those constraints and keeps only clients matching all of them, and publishResults
 * swaps the shown list. Checking a row's box marks its Client as selected and posts a toggle event
 * on the Bus.
 */
package com.fenrelia.digicaisse.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.FragmentCRM;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Connect the list of clients from the database to the listview. Can be filtered.
 */
@EBean
public class AdapterCRM extends BaseAdapter implements Filterable {

    @SystemService
    protected LayoutInflater inflater;

    /**
     * getFilter always hands out this one instance, so every filter run uses the same constraints.
     */
    public final CRMFilter filter = new CRMFilter();

    /**
     * Keyed by the CRMFilter field constants; values are already lowercased. Synchronized on
     * itself because the byX methods and setClients change it while filtering reads it on the
     * filter's worker thread.
     */
    private final SparseArray<String> filters = new SparseArray<>();

    /**
     * allClients is the unfiltered source; currentClients is what the list shows. Both refer to
     * the same list until a filter result is published.
     */
    public List<Client> currentClients, allClients;

    public void setClients(List<Client> clients) {
        synchronized (filters) {
            // A new client list starts with no active filter, so all of it is shown.
            filters.clear();
        }

        currentClients = allClients = clients;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // currentClients is null until setClients runs, so setClients must be called before the
        // list asks for its count.
        return currentClients.size();
    }

    @Override
    public Client getItem(int position) {
        return currentClients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Static, so the listener reads the client from the checkbox tag rather than capturing it; a
     * recycled row therefore always toggles the client it currently shows.
     */
    private static class ViewHolder {
        private final TextView txtPhone, txtFullName, txtCompany, txtStreet, txtZipcode, txtCity;
        private final CheckBox cbSelected;

        public ViewHolder(View view) {
            cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);
            txtPhone = (TextView) view.findViewById(R.id.txtPhone);
            txtFullName = (TextView) view.findViewById(R.id.txtFullName);
            txtCompany = (TextView) view.findViewById(R.id.txtCompany);
            txtStreet = (TextView) view.findViewById(R.id.txtStreet);
            txtZipcode = (TextView) view.findViewById(R.id.txtZipcode);
            txtCity = (TextView) view.findViewById(R.id.txtCity);

            cbSelected.setOnClickListener(toggleSelected);
        }

        public void update(Client client) {
            // The checked state is restored from the model on every bind, so a recycled row never
            // keeps the previous client's tick.
            cbSelected.setChecked(client.isSelected);
            txtPhone.setText(client.phone);
            txtFullName.setText(client.fullName);
            txtCompany.setText(client.company);
            txtStreet.setText(client.street);
            txtZipcode.setText(client.zipcode);
            txtCity.setText(client.city);

            // The tag is refreshed on each bind so toggleSelected acts on the client now shown.
            cbSelected.setTag(client);
        }

        private final View.OnClickListener toggleSelected = (view) -> {
            final Client client = (Client) view.getTag();
            // Saving the state on the model keeps it across scrolling and filtering.
            client.isSelected = ((CheckBox) view).isChecked();

            Bus.post(new FragmentCRM.ToggleClientEvent(client.isSelected));
        };
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.adapter_crm, parent, false);

            holder = new ViewHolder(view);

            // Separate tag keys let the holder and the bound client be stored on the same row
            // view.
            view.setTag(R.id.holder, holder);


        } else {
            holder = (ViewHolder) view.getTag(R.id.holder);
        }

        final Client client = getItem(position);

        holder.update(client);

        // Lets code holding the row view read the Client it currently shows.
        view.setTag(R.id.data, client);

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }


    /**
     * Handle the filtering of the list data by name, phone, company, zipcode and city. All active
     * filters must match for a client to be kept.
     */
    public class CRMFilter extends Filter {
        /**
         * SparseArray iterates keys in ascending order, so constraints are checked in the order
         * name, phone, company, zipcode, city.
         */
        private static final int NAME_FILTER = 0, PHONE_FILTER = 1, COMPANY_FILTER = 2, ZIPCODE_FILTER = 4, CITY_FILTER = 5;

        /**
         * A null or empty value removes the name constraint; otherwise the lowercase text is
         * stored. filter(null) reruns with every active constraint, because performFiltering
         * ignores its argument.
         */
        public void byName(CharSequence name) {
            synchronized (filters) {
            if (name == null || name.length() == 0) {
                filters.remove(NAME_FILTER);
            } else {
                filters.put(NAME_FILTER, name.toString().toLowerCase(Locale.FRANCE));
            }
            }

            filter(null);
        }

        /**
         * Same pattern as byName, for the phone field.
         */
        public void byPhone(CharSequence phone) {
            synchronized (filters) {
            if (phone == null || phone.length() == 0) {
                filters.remove(PHONE_FILTER);
            } else {
                filters.put(PHONE_FILTER, phone.toString().toLowerCase(Locale.FRANCE));
            }
            }

            filter(null);
        }

        public void byCompany(CharSequence company) {
            synchronized (filters) {
            if (company == null || company.length() == 0) {
                filters.remove(COMPANY_FILTER);
            } else {
                filters.put(COMPANY_FILTER, company.toString().toLowerCase(Locale.FRANCE));
            }
            }

            filter(null);
        }

        /**
         * Same pattern as byName; zipcodes are compared against the stored zipcode as is.
         */
        public void byZipcode(CharSequence zip) {
            synchronized (filters) {
            if (zip == null || zip.length() == 0) {
                filters.remove(ZIPCODE_FILTER);
            } else {
                filters.put(ZIPCODE_FILTER, zip.toString().toLowerCase(Locale.FRANCE));
            }
            }

            filter(null);
        }

        public void byCity(CharSequence city) {
            synchronized (filters) {
            if (city == null || city.length() == 0) {
                filters.remove(CITY_FILTER);
            } else {
                filters.put(CITY_FILTER, city.toString().toLowerCase(Locale.FRANCE));
            }
            }

            filter(null);
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            final SparseArray<String> filters;
            synchronized (AdapterCRM.this.filters) {
                // The clone is a snapshot: the lock is held only for the copy, and later byX calls
                // cannot change the loop mid-run.
                filters = AdapterCRM.this.filters.clone();
            }

            if (allClients == null) {
                // Before setClients there is nothing to filter, so empty results are returned.
                return results;
            }

            // if we have no filter, just return all clients
            if (filters.size() <= 0) {
                // With no constraint the unfiltered list itself is published, not a copy.
                results.values = allClients;
                results.count = allClients.size();

                return results;
            }

            // apply filters
            final List<Client> filteredClients = new ArrayList<>();
            for (Client c : allClients) {
                boolean ok = true;

                // All constraints must match. With name "dup" and city "lyon", a client "jean
                // dupont" in "lyon" is kept, while one in "paris" fails the city check and the
                // loop stops.
                for (int i = 0; i < filters.size(); ++i) {
                    final int field = filters.keyAt(i);
                    final String cnstr = filters.valueAt(i);

                    final String str;

                    // Name, company and city are compared against lowercase copies; phone and
                    // zipcode use the stored strings. The default branch handles NAME_FILTER.
                    switch (field) {
                        case PHONE_FILTER:
                            str = c.phone;
                            break;
                        case COMPANY_FILTER:
                            str = c.lwrCompany;
                            break;
                        case ZIPCODE_FILTER:
                            str = c.zipcode;
                            break;
                        case CITY_FILTER:
                            str = c.lwrCity;
                            break;
                        default:
                            str = c.lwrName;
                    }

                    // Substring match, so "69" matches zipcodes with 69 anywhere in them, not only
                    // at the start.
                    if (!str.contains(cnstr)) {
                        ok = false;
                        break;
                    }
                }

                if (ok) {
                    filteredClients.add(c);
                }
            }

            results.values = filteredClients;
            results.count = filteredClients.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // The value is either allClients or the newly filtered list, so the cast holds.
            currentClients = (List<Client>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Row model for one client with one phone and one address; missing phone or address fields
     * become empty strings, so filtering never sees a null for them.
     */
    public static class Client {
        public com.fenrelia.digicaisse.database.Client client;

        public final String phone, firstName, lastName, fullName, company, street, zipcode, city, lwrName, lwrCompany, lwrCity;
        public LatLng position;

        public boolean isSelected;

        public Client(com.fenrelia.digicaisse.database.Client client, Phone phone) {
            // Phone-only row: the address fields all become empty.
            this(client, phone, null);
        }

        public Client(com.fenrelia.digicaisse.database.Client client, Address address) {
            this(client, null, address);
        }

        public Client(com.fenrelia.digicaisse.database.Client client, Phone phone, Address address) {
            this.client = client;

            if (phone != null) {
                this.phone = phone.number;
            } else {
                this.phone = "";
            }

            firstName = client.firstName;
            lastName = client.lastName;
            fullName = client.getFullName();

            lwrName = fullName.toLowerCase(Locale.FRANCE);

            if (address != null) {
                company = address.company;
                street = address.main;
                zipcode = address.zipcode;
                city = address.city;

                // A latitude of exactly 0 counts as having no coordinates, and position stays
                // null.
                if (address.latitude != 0) {
                    position = new LatLng(address.latitude, address.longitude);
                }

                // Lowercased once here so each filter pass compares without converting again.
                lwrCompany = company.toLowerCase(Locale.FRANCE);
                lwrCity = city.toLowerCase(Locale.FRANCE);
            } else {
                company = street = zipcode = city = lwrCompany = lwrCity = "";
            }
        }
    }
}
