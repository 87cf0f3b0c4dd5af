/*
 * Holds the payments entered for a sale as a list of type code and amount pairs, and shows each as
 * a row with a short payment name and a formatted amount. Callers change the list through add,
 * remove and clear, and each of these notifies the list so it redraws. getView recycles rows
 * through a holder kept as the row tag. shouldPrintCreditNote reads the same list, and a static
 * flag switches every instance to shorter labels.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterPayment extends BaseAdapter{

    /**
     * One payment line: a Payment type code and an amount that is passed as-is to
     * Price.formatWithSymbol2.
     */
    public static class PaymentEntry{
        public final int type;
        public final long value;
        public PaymentEntry(int type, long value){
            this.type  = type;
            this.value = value;
        }

    }

    private static class ViewHolder{
        private final TextView txtType;
        private final TextView txtValue;
        public ViewHolder(View view){
            txtType  = view.findViewById(R.id.txtType);
            txtValue = view.findViewById(R.id.txtValue);
        }

        public void update(PaymentEntry payment){

            String type = Payment.get(payment.type).shortName;
            // In the shorter-label mode the restaurant ticket type reads "Ticket"; every other
            // type keeps its short name.
            if(displaySuperShortNames)
                if(payment.type == Payment.RESTO_TICKET.code) type = "Ticket";
            String value = Price.formatWithSymbol2(payment.value);
            txtType.setText(type);
            txtValue.setText(value);
        }

    }

    public final List<PaymentEntry> payments = new LinkedList<>();
    /**
     * Static, so it is shared by all instances: each constructor resets it to false and
     * displaySuperShortNames() sets it to true, so the latest of those calls decides for every
     * adapter.
     */
    private static boolean displaySuperShortNames;

    @SystemService
    protected LayoutInflater inflater;

    public AdapterPayment(){
        displaySuperShortNames = false;
    }
    public void add(int type, long value){
        payments.add(new PaymentEntry(type, value));
        notifyDataSetChanged();
    }

    public PaymentEntry remove(int position){
        PaymentEntry pe = payments.remove(position);
        notifyDataSetChanged();
        return pe;
    }
    public void clear(){
        payments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public PaymentEntry getItem(int position) {
        return payments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if(rowView == null){
            rowView = inflater.inflate(R.layout.adapter_payment, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        }else
            holder = (ViewHolder) rowView.getTag();

        PaymentEntry payment  = getItem(position);
        holder.update(payment);
        return rowView;
    }

    /**
     * Returns false at the first card, cash or cheque entry, otherwise true, including for an
     * empty list; resto ticket plus cash gives false, resto ticket alone gives true.
     */
    public boolean shouldPrintCreditNote(){
        for(PaymentEntry pe : payments){
            Payment payment = Payment.get(pe.type);
            if(payment == Payment.CREDIT_CARD || payment == Payment.CASH || payment == Payment.CHEQUE)
                return false;
        }
        return true;
    }

    public void displaySuperShortNames(){
        displaySuperShortNames = true;
    }
}
