/*
 * Loads every non-archived TicketRestoBatch from the OrmLite DAO on a background task, lists them
 * with all selected by default, and prints the selected ones. After printing, the user is asked
 * whether to archive them; on yes, one UPDATE flags them archived and the dialog closes. The
 * selectedBatches list is filled by printTicket and read by archiveRunnable. The toggle-all
 * checkbox and the per-row selections are kept in step through ToggleBatchEvent.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.fenrelia.digicaisse.adapters.AdapterTicketRestoBatches;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketRestoBatch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_print_tr_summary)
public class DialogPrintBatchSummary extends BaseDialogFragment {

    /**
     * Child LOADING shows a loader and child BATCHES shows the list or its empty view.
     */
    @ViewById protected ViewAnimator vaLoadingBatches;
    @ViewById protected CheckBox cbToggleAll;
    @ViewById protected ListView listBatches;
    @ViewById protected View txtNoBatches;
    @ViewById protected View btnPrint;

    private static final int LOADING = 0;
    private static final int BATCHES = 1; // batches or no batches

    private Application app;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<TicketRestoBatch, Integer> batchDAO;
    @Bean protected AdapterTicketRestoBatches adapterBatches;

    private int width = 0;
    private int height = 0;

    private final AdapterView.OnItemClickListener pickBatch = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            View cbSelected = view.findViewById(R.id.cbSelected);
            // A tap anywhere on the row is forwarded to its checkbox, so both behave the same.
            cbSelected.performClick();
        }
    };

    /**
     * Filled by printTicket and consumed by archiveRunnable, so the archive acts on the batches
     * actually printed.
     */
    private final List<TicketRestoBatch> selectedBatches = new ArrayList<>();

    private final Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only rows whose isArchived column is false are loaded, so archived batches never
                // reappear.
                List<TicketRestoBatch> batches = batchDAO.queryForEq("isArchived", false);
                // Runs on the background task started by fetch; updateBatchesList moves the UI
                // update to the main thread.
                updateBatchesList(batches);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);
                e.printStackTrace();
            }
        }
    };

    private final Runnable archiveRunnable = new Runnable() {
        @Override
        public void run() {
            List<Integer> ids = new ArrayList<>(selectedBatches.size());
            for (TicketRestoBatch batch : selectedBatches) {
                ids.add(batch.id);
            }

            try {
                UpdateBuilder<TicketRestoBatch, Integer> updateBuilder = batchDAO.updateBuilder();
                // A single UPDATE sets isArchived to true WHERE id IN the collected ids.
                updateBuilder.updateColumnValue("isArchived", true).where().in("id", ids);
                updateBuilder.update();
                // The list is cleared and the dialog closed only when the update succeeds; on an
                // SQLException both stay as they were.
                selectedBatches.clear();
                dismiss(); // once archived, close dialog and forget these batches
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Application) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    protected void init() {
        listBatches.setAdapter(adapterBatches);
        listBatches.setOnItemClickListener(pickBatch);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fetch();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Size is computed once and reused on later starts; on a 1280x800 screen the dialog
        // becomes 1024x752.
        if (width == 0) {
            width = (int) (0.8 * app.screenSize.x);
            height = (int) (0.94 * app.screenSize.y);
        }
        getDialog().getWindow().setLayout(width, height);

        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);

        super.onStop();
    }

    @Click(R.id.cbToggleAll)
    protected void toggleAll() {
        // The adapter's selection follows the toggle's new state after the click.
        adapterBatches.setAllSelected(cbToggleAll.isChecked());
    }

    @Click(R.id.btnPrint)
    protected void printTicket() {
        // get all batches selected
        selectedBatches.clear();
        // Selection is read from each batch's isSelected flag as kept by the adapter, not from the
        // row views.
        for (TicketRestoBatch batch : adapterBatches.batches) {
            if (batch.isSelected) {
                selectedBatches.add(batch);
            }
        }

        if (selectedBatches.isEmpty()) {
            Popup.dialog("Liasse", "Veuillez sélectionner au moins une liasse.");
        } else {
            // Printing happens before the prompt, so refusing to archive still leaves the batches
            // printed.
            PrinterHelper.printBatches(selectedBatches);

            // after this, ask user if they wish to archive
            Popup.dialog("Archivage", "Voulez-vous archives les liasses?", "Oui", "Non", archiveRunnable);
        }
    }

    private void fetch() {
        // display loader
        if (vaLoadingBatches.getDisplayedChild() != LOADING) {
            vaLoadingBatches.setDisplayedChild(LOADING);
        }

        BackgroundTask.execute(fetchRunnable);
    }

    @UiThread
    protected void updateBatchesList(List<TicketRestoBatch> batches) {
        adapterBatches.setBatches(batches);

        // display batches
        cbToggleAll.setChecked(false);
        // performClick flips the box to checked and fires toggleAll, so a freshly loaded list
        // starts fully selected.
        cbToggleAll.performClick(); // will check all the checkboxes

        if (vaLoadingBatches.getDisplayedChild() != BATCHES) {
            vaLoadingBatches.setDisplayedChild(BATCHES);
        }

        // Set after loading so "no batches" does not appear while the loader is shown.
        listBatches.setEmptyView(txtNoBatches);
    }

    public void onEvent(ToggleBatchEvent event) {
        // at this point, if "batch" is unchecked, then not all are selected now
        // so, all were checked before, yet are now not
        if (cbToggleAll.isChecked()) {
            if (!event.isSelected) {
                // setChecked does not fire the @Click handler, so the other rows keep their
                // selection.
                cbToggleAll.setChecked(false);
            }
        } else { // if "batch" is checked, are all others checked too?
            for (TicketRestoBatch batch : adapterBatches.batches) {
                if (!batch.isSelected) {
                    return;
                }
            }
            // Reached only when no batch is unselected; setting the box does not trigger
            // toggleAll.
            cbToggleAll.setChecked(true); // all are selected
        }
    }

    /**
     * Carries the new selection state of a single row; onEvent uses it to update the toggle-all
     * box.
     */
    public static class ToggleBatchEvent {
        public final boolean isSelected;

        public ToggleBatchEvent(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }
}
