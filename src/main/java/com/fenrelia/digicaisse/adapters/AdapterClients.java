package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Connect the list of clients from the database to the listview. It has two filters: getFilter by
 * the digits of a phone number, getNameFilter by the full name. Both apply together.
 */
@EBean
public class AdapterClients extends BaseAdapter implements Filterable {

    @SystemService
    protected LayoutInflater inflater;

    private final ClientFilter phoneFilter = new ClientFilter(true);
    private final ClientFilter nameFilter = new ClientFilter(false);

    /**
     * The constraints of both filters, kept so each filter pass applies the other one too. An empty
     * constraint means no filter.
     */
    private volatile String phoneConstraint = "", nameConstraint = "";

    /**
     * A copy of the given list, so adding or removing here leaves the shared client list alone.
     */
    private List<Client> allClients = new ArrayList<>();
    private List<Client> currentClients = new ArrayList<>();

    /**
     * A null list shows no clients. The current filters are applied again.
     */
    public void setClients(List<Client> clients) {
        synchronized (this) {
            allClients = (clients == null) ? new ArrayList<Client>() : new ArrayList<>(clients);
        }
        currentClients = filterClients(allClients);

        notifyDataSetChanged();
    }

    /**
     * The client is shown only if it matches the current filters.
     */
    public void add(Client client) {
        synchronized (this) {
            allClients.add(client);
        }
        if (matches(client, phoneConstraint, nameConstraint)) {
            currentClients.add(client);
        }

        notifyDataSetChanged();
    }

    public void remove(Client client) {
        synchronized (this) {
            allClients.remove(client);
        }
        currentClients.remove(client);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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

    private static class ViewHolder {
        private final TextView txtFullName, txtPhone, txtAddress;

        public ViewHolder(View view) {
            txtFullName = (TextView) view.findViewById(R.id.txtFullName);
            txtPhone = (TextView) view.findViewById(R.id.txtPhone);
            txtAddress = (TextView) view.findViewById(R.id.txtAddress);
        }

        public void update(Client client) {
            txtFullName.setText(client.getFullName());

            // All the numbers, "06.12.34.56.78" style, separated by commas.
            StringBuilder phones = new StringBuilder();
            if (client.phones != null) {
                for (Phone phone : client.phones) {
                    if (phone.number == null) {
                        continue;
                    }
                    if (phones.length() > 0) {
                        phones.append(", ");
                    }
                    String number = phone.formatNumber('.');
                    // formatNumber leaves a trailing separator after an even number of digits.
                    if (number.endsWith(".")) {
                        number = number.substring(0, number.length() - 1);
                    }
                    phones.append(number);
                }
            }
            txtPhone.setText(phones);

            // Only the first address is shown.
            String address = "";
            if (client.addresses != null) {
                for (Address a : client.addresses) {
                    address = a.main + " " + a.zipcode + " " + a.city;
                    break;
                }
            }
            txtAddress.setText(address);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.adapter_clients, parent, false);

            holder = new ViewHolder(view);

            view.setTag(R.id.holder, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.holder);
        }

        final Client client = getItem(position);

        holder.update(client);

        // The click handler reads the client back from this tag.
        view.setTag(R.id.data, client);

        return view;
    }

    /**
     * Filters by the digits of a phone number.
     */
    @Override
    public Filter getFilter() {
        return phoneFilter;
    }

    /**
     * Filters by the full name, case insensitive.
     */
    public Filter getNameFilter() {
        return nameFilter;
    }

    private List<Client> filterClients(List<Client> clients) {
        final String phone = phoneConstraint, name = nameConstraint;

        // if we have no filter, just return all clients
        if (phone.isEmpty() && name.isEmpty()) {
            return new ArrayList<>(clients);
        }

        final List<Client> filteredClients = new ArrayList<>();
        for (Client client : clients) {
            if (matches(client, phone, name)) {
                filteredClients.add(client);
            }
        }
        return filteredClients;
    }

    /**
     * A client matches the phone filter when one of its numbers contains the digits, and the name
     * filter when its full name contains the text.
     */
    private static boolean matches(Client client, String phone, String name) {
        if (!name.isEmpty() && !client.getFullName().toLowerCase(Locale.FRANCE).contains(name)) {
            return false;
        }

        if (!phone.isEmpty()) {
            if (client.phones == null) {
                return false;
            }
            for (Phone p : client.phones) {
                if (p.number != null && p.number.contains(phone)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * One class for both filters: it stores its own constraint, then filters the clients with both
     * constraints. The list is copied under the adapter's lock first, because filtering runs on the
     * filter's own thread while the UI thread may add or remove clients.
     */
    private class ClientFilter extends Filter {
        private final boolean byPhone;

        ClientFilter(boolean byPhone) {
            this.byPhone = byPhone;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String value = (constraint == null) ? "" : constraint.toString().trim();
            if (byPhone) {
                // Only the digits count, so "06 12" finds "0612...".
                phoneConstraint = value.replaceAll("[^0-9]", "");
            } else {
                nameConstraint = value.toLowerCase(Locale.FRANCE);
            }

            final List<Client> clients;
            synchronized (AdapterClients.this) {
                clients = new ArrayList<>(allClients);
            }

            FilterResults results = new FilterResults();
            List<Client> filteredClients = filterClients(clients);
            results.values = filteredClients;
            results.count = filteredClients.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            currentClients = (List<Client>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
