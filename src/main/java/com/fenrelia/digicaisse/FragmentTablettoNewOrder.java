/*
 * Drives a two-stage keypad entry: first a table number, then a cutlery count. The step field
 * picks which EditText the keypad edits. onCreateView wires each tagged keypad child. The
 * "backspace" key trims the active field or steps back a stage, and every other tagged key goes to
 * onClick, which appends that key's tag. onResume resets to the first stage, and the selected
 * state of ll_info1 or ll_info2 marks which stage is shown.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

public class FragmentTablettoNewOrder extends Fragment implements View.OnClickListener {

    /**
     * Package-visible so the separate validate listener can compare getStep() against it.
     */
    final static int STEP_1 = 0;
    private final static int STEP_2 = 1;

    /**
     * Current entry stage. Every key handler reads it to choose between the table-number and
     * cutlery fields.
     */
    private int step;
    private Application app;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be an Application, otherwise this cast throws
        // ClassCastException.
        app = (Application) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabletto_settings, container, false);

        GridLayout keypad = (GridLayout) view.findViewById(R.id.grid_keypad);
        int nb = keypad.getChildCount();
        for (int index = 0; index < nb; ++index) {
            View v = keypad.getChildAt(index);
            String tag = v.getTag().toString();

            // Children with an empty tag get no listener, so they stay inert.
            if (!tag.isEmpty()) {
                if (tag.equals("backspace")) {
                    v.setOnClickListener(v1 -> {
                        EditText editable;
                        if (step == STEP_1){
                            editable = (EditText) view.findViewById(R.id.txt_table_number);
                        } else {
                            editable = (EditText) view.findViewById(R.id.txt_cutlery_number);
                        }
                        String str = editable.getText().toString();
                        if (!str.isEmpty()) {
                            // Drops the last typed character, e.g. "12" becomes "1".
                            editable.setText(str.substring(0, str.length() - 1));
                        } else if (step == STEP_2) {
                            step = STEP_1;
                            view.findViewById(R.id.ll_info2).setSelected(false);
                            view.findViewById(R.id.ll_info1).setSelected(true);
                            ((TextView) view.findViewById(R.id.txt_table_number)).setText("");
                        }
                    });
                } else {
                    // Every other tagged key shares this fragment's onClick.
                    v.setOnClickListener(this);
                }
            }
        }

        view.findViewById(R.id.btnValidate).setOnClickListener(v -> {
            if (step == STEP_1) {
                String locationStr = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
                // The empty check comes first because parseInt("") would throw
                // NumberFormatException.
                if (!locationStr.isEmpty() && Integer.parseInt(locationStr) != 0) {
                }
            } else {
                ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
                String cutlery = ((EditText) view.findViewById(R.id.txt_cutlery_number)).getText().toString();
                if (!cutlery.isEmpty() && Integer.parseInt(cutlery) != 0) {
                }
            }
        });

        // Highlights the first stage at start, matching step being STEP_1 after onResume.
        view.findViewById(R.id.ll_info1).setSelected(true);

        return view;
    }

    int getStep() {
        return step;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground restarts at the table-number stage.
        step = STEP_1;
    }

    @Override
    public void onClick(View view) {
        EditText editable;
        if (step == STEP_1) {
            editable = (EditText) getView().findViewById(R.id.txt_table_number);
        } else {
            editable = (EditText) getView().findViewById(R.id.txt_cutlery_number);
        }
        // The key's tag is the text appended, so a key tagged "7" turns "1" into "17".
        String figure = (String) view.getTag();
        editable.append(figure);
    }
}
