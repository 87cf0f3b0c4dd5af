/*
 * Runs a two-step dialog where the user keys a table number, then a cutlery count, and announces
 * the pair as a TableSelected event on Bus. The step field decides which EditText the on-screen
 * keypad and backspace edit. The validate button, or Enter through doStuff when the miniPC
 * preference is on, moves from step 0 to 1 only for a non-zero table that
 * FragmentTables.isTableFree accepts against currentOrders. currentOrders is refreshed from
 * DataRefreshed events while the fragment sits between onStart and onStop. Each posting path first
 * closes the dialog, with Fragments.pop under the tablettoRealm preference and dismiss otherwise,
 * and then posts.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridLayout;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.json.JSONObject;

@EFragment(R.layout.dialog_choose_table_tabletto)
public class DialogChooseTableTabletto extends BaseDialogFragment {

    /**
     * Only forwarded to the child FragmentTables_ built in init; nothing else here reads it.
     */
    @FragmentArg protected boolean isUpdate;

    /**
     * 0 while the table number is being typed, 1 while the cutlery count is typed; the code only
     * ever assigns these two values.
     */
    private int step;
    /**
     * Values last sent in TableSelected; the bar button sets both to -1.
     */
    private Integer table, cutlery;
    private List<JSONObject> currentOrders;
    private Application app;
    private boolean dontPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be an Application, since prefs is read from it by every handler
        // below.
        app = (Application) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested on the freshly built dialog, before any content is set, because Android
        // rejects window features requested after that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    protected void init() {
        // Embeds the table list in the fragmentTables container, handing on the isUpdate argument.
        getChildFragmentManager().beginTransaction().add(R.id.fragmentTables, FragmentTables_.builder().isUpdate(isUpdate).build()).commit();

        final View view = getView();

        final GridLayout gl = (GridLayout) view.findViewById(R.id.grid_keypad);
        // Each keypad child is wired by its tag: an empty tag gets no listener, "backspace" gets
        // the deleting handler, and any other tag gets the shared onClick that appends the tag
        // text.
        for (int i = 0, c = gl.getChildCount(); i < c; i++) {

            final View v = gl.getChildAt(i);
            String s = v.getTag().toString();

            if (!s.isEmpty()) {

                if (!s.equals("backspace")) {

                    v.setOnClickListener(onClick);

                } else {

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {

                            EditText e;
                            // Backspace acts on the field of the current step.
                            if (step == 0) {
                                e = (EditText) view.findViewById(R.id.txt_table_number);
                            } else {
                                e = (EditText) view.findViewById(R.id.txt_cutlery_number);
                            }

                            String text = e.getText().toString();
                            if (!text.isEmpty()) {

                                // Drops the last character, so "12" becomes "1".
                                text = text.substring(0, text.length() - 1);
                                e.setText(text);

                            } else if (step == 1) {

                                // Backspace on an empty cutlery field returns to the table step
                                // and moves the highlight back; the table text is left as it was.
                                step = 0;

                                view.findViewById(R.id.ll_info2).setSelected(false);
                                view.findViewById(R.id.ll_info1).setSelected(true);

                            }
                        }
                    });

                }
            }
        }

        view.findViewById(R.id.btn_validate_table).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (step == 0) {

                    String s = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
                    if (!s.isEmpty()) {

                        // "0" or "00" parse to 0 and are ignored, leaving the dialog on step 0.
                        int tbl = Integer.parseInt(s);
                        if (tbl != 0) {

                            // A table refused by isTableFree has its text cleared so a new number
                            // can be typed.
                            if (FragmentTables.isTableFree(app, currentOrders, s)) {

                                view.findViewById(R.id.ll_info1).setSelected(false);
                                view.findViewById(R.id.ll_info2).setSelected(true);

                                step = 1;

                                if (app.prefs.miniPC().get())
                                    view.findViewById(R.id.txt_cutlery_number).requestFocus();

                            } else {

                                ((EditText) view.findViewById(R.id.txt_table_number)).setText("");
                                if (app.prefs.miniPC().get())
                                    view.findViewById(R.id.txt_table_number).requestFocus();
                            }
                        }
                    }

                } else {

                    String s1 = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
                    String s2 = ((EditText) view.findViewById(R.id.txt_cutlery_number)).getText().toString();

                    // An empty or zero cutlery count keeps the dialog open and puts focus back on
                    // the cutlery field.
                    cutlery = s2.isEmpty() ? 0 : Integer.parseInt(s2);
                    if (cutlery != 0) {

                        // The table is read again from its field, which at this step still holds
                        // the number accepted in step 0.
                        table = Integer.parseInt(s1);
                        // The dialog is closed before the event is posted.
                        if (app.prefs.tablettoRealm().get()) Fragments.pop();
                        else dismiss();

                        Bus.post(new TableSelected(table, cutlery));

                    } else {
                        view.findViewById(R.id.txt_cutlery_number).requestFocus();
                    }
                }
            }
        });

        view.findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends -1 for both values straight away, without reading or checking either
                // field.
                table = -1;
                cutlery = -1;
                if (app.prefs.tablettoRealm().get()) Fragments.pop();
                else dismiss();

                Bus.post(new TableSelected(table, cutlery));
            }
        });

        // Marks the table step as current when the dialog opens.
        view.findViewById(R.id.ll_info1).setSelected(true);

        // With miniPC on, the keypad is hidden and both fields take typed input instead:
        // focusable, numeric only, and capped at three characters each by a LengthFilter.
        if (app.prefs.miniPC().get()) {

            view.findViewById(R.id.txt_table_number).setFocusable(true);
            view.findViewById(R.id.txt_table_number).setFocusableInTouchMode(true);
            view.findViewById(R.id.txt_cutlery_number).setFocusable(true);
            view.findViewById(R.id.txt_cutlery_number).setFocusableInTouchMode(true);

            view.findViewById(R.id.grid_keypad).setVisibility(View.GONE);

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(3);

            ((EditText) view.findViewById(R.id.txt_table_number)).setFilters(FilterArray);
            ((EditText) view.findViewById(R.id.txt_cutlery_number)).setFilters(FilterArray);

            ((EditText) view.findViewById(R.id.txt_table_number)).setInputType(InputType.TYPE_CLASS_NUMBER);
            ((EditText) view.findViewById(R.id.txt_cutlery_number)).setInputType(InputType.TYPE_CLASS_NUMBER);

            view.findViewById(R.id.txt_table_number).setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean dealtWith = false;
                    // Only the key-up of Enter or numpad Enter triggers a step; returning false
                    // for other keys lets the EditText handle them as usual.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        doStuff();
                        dealtWith = true;
                    }
                    return dealtWith;
                }
            });

            view.findViewById(R.id.txt_cutlery_number).setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean dealtWith = false;
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        doStuff();
                        dealtWith = true;
                    }
                    return dealtWith;
                }
            });
        }
    }

    /**
     * Same two-step validation as the validate button, reached from the Enter key listeners.
     */
    private void doStuff() {

        final View view = getView();

        if (step == 0) {

            String s = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
            if (!s.isEmpty()) {

                int tbl = Integer.parseInt(s);
                if (tbl != 0) {

                    // currentOrders is whatever the last DataRefreshed event supplied.
                    if (FragmentTables.isTableFree(app, currentOrders, s)) {

                        view.findViewById(R.id.ll_info1).setSelected(false);
                        view.findViewById(R.id.ll_info2).setSelected(true);

                        step = 1;

                        if (app.prefs.miniPC().get())
                            view.findViewById(R.id.txt_cutlery_number).requestFocus();

                    } else {

                        ((EditText) view.findViewById(R.id.txt_table_number)).setText("");
                        if (app.prefs.miniPC().get())
                            view.findViewById(R.id.txt_table_number).requestFocus();
                    }
                }
            }

        } else {

            String s1 = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
            String s2 = ((EditText) view.findViewById(R.id.txt_cutlery_number)).getText().toString();

            int cutlery = s2.isEmpty() ? 0 : Integer.parseInt(s2);
            if (cutlery != 0) {

                table = Integer.parseInt(s1);
                if (app.prefs.tablettoRealm().get()) Fragments.pop();
                else dismiss();

                Bus.post(new TableSelected(table, cutlery));

            } else {
                view.findViewById(R.id.txt_cutlery_number).requestFocus();
            }
        }
    }

    /**
     * Shared by every digit key: appends the pressed view's tag to the field of the current step,
     * so pressing "1" then "2" yields "12".
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            EditText e;
            if (step == 0) {
                e = (EditText) getView().findViewById(R.id.txt_table_number);
            } else {
                e = (EditText) getView().findViewById(R.id.txt_cutlery_number);
            }

            String s = (String) v.getTag();
            e.append(s);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration pairs with the unregister in onStop, so events reach this fragment
        // only while it is started.
        Bus.registerSticky(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    // Bus events
    //--------------------------------------------------------------------------------------------

    public void onEventMainThread(Events.DataRefreshed event) {
        // Keeps the orders that OrdersManager.sortOrders returns for COMMANDE_RECUE; isTableFree
        // checks table numbers against this list.
        currentOrders = OrdersManager.sortOrders(event.orders, OrderStatus.COMMANDE_RECUE);
    }

    /**
     * Event payload carrying the chosen table and cutlery count, or -1 for both when the bar
     * button was used.
     */
    public static class TableSelected {
        public final Integer table, cutlery;

        public TableSelected(Integer table, Integer cutlery) {
            this.table = table;
            this.cutlery = cutlery;
        }
    }
}
