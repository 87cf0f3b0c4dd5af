/*
 * Lists TicketResto entries with validity, number, type and amount, taken from the list given to
 * setContent; remove drops one ticket and refreshes. Each row keeps its holder and its ticket as
 * keyed tags, so a click handler can recover the ticket from the view.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.TicketResto;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterTR extends BaseAdapter{

    private static class ViewHolder{
        private final TextView txtValidity;
        private final TextView txtNumTicket;
        private final TextView txtType;
        private final TextView txtAmount;

        public ViewHolder(View view){
            txtValidity  = view.findViewById(R.id.txtValidity);
            txtNumTicket = view.findViewById(R.id.txtNumTicket);
            txtType      = view.findViewById(R.id.txtType);
            txtAmount    = view.findViewById(R.id.txtAmount);
        }

        public void update(TicketResto tr){

            txtValidity.setText("02/" + String.valueOf(tr.validityYear));
            // Only the first nine characters of num are shown, and a shorter num makes substring
            // throw.
            txtNumTicket.setText(tr.num.substring(0,9));
            txtType.setText(tr.getTypeShort());
            txtAmount.setText(Price.formatWithSymbol2(tr.amount));

        }


    }
    @SystemService
    protected LayoutInflater inflater;

    private List<TicketResto> trs;

    /**
     * The list is held by reference, so remove below also takes the ticket out of the caller's
     * list.
     */
    public void setContent(List<TicketResto> trs){
        this.trs = trs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return trs != null ? trs.size() : 0;
    }

    @Override
    public TicketResto getItem(int position) {
        return trs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if(rowView == null){
            rowView = inflater.inflate(R.layout.adapter_tr, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(R.id.holder, holder);
        }
        else
            holder = (ViewHolder) rowView.getTag(R.id.holder);

        TicketResto data = getItem(position);
        holder.update(data);

        // Lets callers read the row's ticket with getTag(R.id.data).
        rowView.setTag(R.id.data, data);

        return rowView;
    }

    /**
     * Removes the first element equal to tr; if none matches, the list is unchanged but the view
     * still refreshes. setContent must have been called first, or trs is null.
     */
    public void remove(TicketResto tr) {
        trs.remove(tr);
        notifyDataSetChanged();
    }

}
