/*
 * Shows SMS packs in a dialog and answers any pick with a failure popup. After the views are
 * bound, init attaches an empty adapter, reads the node once and adds one text row per valid
 * child. The list shows txtNoPacks until rows arrive, and stays that way if none qualify. Rows are
 * plain strings, so buy gets only a position and uses nothing from the pack.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * SMS packs on sale, read from the Firebase node "packsSMS" (one child per pack, with numSMS and
 * price). The app has no payment path, so choosing a pack credits no SMS: the purchase is
 * reported as not paid.
 */
@EFragment(R.layout.dialog_buy_sms)
public class DialogBuySMS extends BaseDialogFragment {

    @ViewById protected ListView listPacks;
    @ViewById protected View txtNoPacks;

    private ArrayAdapter<String> adapterPacks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Acheter des SMS");
        return dialog;
    }

    @AfterViews
    protected void init() {
        adapterPacks = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listPacks.setAdapter(adapterPacks);
        // While the adapter is empty, txtNoPacks shows instead. This covers the time before the
        // read returns and the case where the read fails.
        listPacks.setEmptyView(txtNoPacks);

        FirebaseDatabase.getInstance().getReference("packsSMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A node with children is read as a Map, and whole numbers as Long.
                if (dataSnapshot == null || !(dataSnapshot.getValue() instanceof Map)) {
                    return;
                }
                // Keys are ignored, and rows appear in the map's iteration order rather than
                // sorted by size or price.
                for (Object value : ((Map<?, ?>) dataSnapshot.getValue()).values()) {
                    if (value instanceof Map) {
                        Map<?, ?> data = (Map<?, ?>) value;
                        // A child missing either field, or holding it as text, is skipped silently
                        // rather than shown with a zero.
                        if (data.get("numSMS") instanceof Number && data.get("price") instanceof Number) {
                            FirebasePCPackSMS pack = new FirebasePCPackSMS();
                            pack.numSMS = ((Number) data.get("numSMS")).intValue();
                            pack.price = ((Number) data.get("price")).longValue();
                            // The row shows getPriceTTC rather than the stored price field, so the
                            // stored price goes through that conversion before display.
                            adapterPacks.add(pack.numSMS + " SMS : " + Price.formatWithSymbol2(pack.getPriceTTC()) + " TTC");
                        }
                    }
                }
            }

            // A failed or refused read adds no rows, so only txtNoPacks is shown.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @ItemClick(R.id.listPacks)
    protected void buy(int position) {
        Popup.dialog("Achat de SMS", "Le paiement n'a pas abouti : aucun SMS n'a été crédité.");
    }
}
