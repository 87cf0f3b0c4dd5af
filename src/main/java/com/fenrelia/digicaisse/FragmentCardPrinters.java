/*
 * Shows every stored card printer in a four-column grid and turns taps on its items into Bus
 * events for the printer editor. The Realm query is asynchronous and its live results go straight
 * to the adapter. The add-printer entry is told apart by identity with the
 * AdapterCardPrinters.NEW_PRINTER marker. The Realm instance opened in onCreate backs those
 * results until onDestroy closes it.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrelia.digicaisse.adapters.AdapterCardPrinters;
import com.fenrelia.digicaisse.realm.CardPrinter;

import io.realm.Realm;
import io.realm.RealmResults;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_printers)
public class FragmentCardPrinters extends HardwareAcceleratedFragment {

    //==============================================================================================
    //region Injected views
    //==============================================================================================

    @ViewById
    protected RecyclerView gridPrinters;

    //endregion

    //==============================================================================================
    //region Fields
    //==============================================================================================

    private Realm realm;

    //endregion

    //==============================================================================================
    //region Lifecycle
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @AfterViews
    protected void init() {

        // findAllAsync returns at once with results that Realm fills in and keeps updated on this
        // thread, so the query never blocks view setup.
        RealmResults<CardPrinter> printers = realm.where(CardPrinter.class).findAllAsync();
        // Only the third argument, loadPrinter, is a click handler defined here; the second is
        // passed as null.
        AdapterCardPrinters adapterPrinters = new AdapterCardPrinters(printers, null, loadPrinter);
        gridPrinters.setAdapter(adapterPrinters);
        gridPrinters.setLayoutManager(new GridLayoutManager(getActivity(), 4));

    }

    //endregion

    //==============================================================================================
    //region Actions
    //==============================================================================================

    private final View.OnClickListener loadPrinter = v -> {
        Log.msg("loadprinter click");
        // The clicked view must be a direct item view of gridPrinters, since getChildViewHolder
        // looks up the holder for a child of the RecyclerView.
        AdapterCardPrinters.ViewHolder holder = (AdapterCardPrinters.ViewHolder) gridPrinters.getChildViewHolder(v);
        CardPrinter printer = holder.getBoundPrinter();
        // Identity comparison with the NEW_PRINTER marker picks the add-printer tile; any other
        // bound printer is sent for editing.
        if (printer == AdapterCardPrinters.NEW_PRINTER) Bus.post(new Events.NewPrinter());
        else Bus.post(new Events.LoadPrinter(printer));
    };

    //endregion

}
