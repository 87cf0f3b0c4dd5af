/*
 * Shows a masked digit-entry dialog, for codes, built like the numeric keypad dialog but with
 * Keypad2. The comma is always hidden, there is no debounce and no Enter handling. In keypad mode
 * the fragment is on the Bus from onStart to onStop and copies each Keypad2.ValueChanged into the
 * edit text. In miniPC mode the keypad is hidden and the edit text posts Keypad2.ValueChanged
 * itself as the user types.
 */
package com.fenrelia.digicaisse;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentKeypad2 extends BaseDialogFragment {
    private CustomEditText editText;
    private Keypad2 keypad;

    private boolean miniPC;
    /**
     * Clearing the edit text resets Keypad2's value too, so the next digits start from an empty
     * value on both sides.
     */
    private final CustomEditText.OnClearTextListener resetKeypad = new CustomEditText.OnClearTextListener() {
        @Override public void onClearText() {
            keypad.resetValue();
        }
    };

    /**
     * Leaves miniPC out of the arguments, so onCreateView reads it as false and uses keypad mode.
     */
    public static DialogFragment newInstance(String label, int maxTotalFigure) {
        DialogFragment fragment = new FragmentKeypad2();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putInt("maxTotalFigure", maxTotalFigure);
        fragment.setArguments(args);
        return fragment;
    }

    public static DialogFragment newInstance(String label, int maxTotalFigure, boolean miniPC) {
        DialogFragment fragment = new FragmentKeypad2();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putInt("maxTotalFigure", maxTotalFigure);
        args.putBoolean("miniPC", miniPC);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_keypad2, container,
                false);

        TextView txtLabel = (TextView) fragmentView.findViewById(R.id.txtLabel);
        txtLabel.setText(getArguments().getString("label"));

        editText = (CustomEditText) fragmentView.findViewById(R.id.editText);
        editText.setOnClearTextListener(resetKeypad);
        // Masks the entered digits on screen; the value passed on is still the plain text.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        keypad = (Keypad2) fragmentView.findViewById(R.id.keypad2);
        // Called every time, so this dialog only ever takes whole digits.
        keypad.hideComma();

        // Both factories store maxTotalFigure, so -1 is the only value that leaves the keypad's
        // own limit in place.
        int maxTotalFigure = getArguments().getInt("maxTotalFigure", -1);
        if (maxTotalFigure != -1) keypad.setMaxTotalFigure(maxTotalFigure);
        miniPC = getArguments().getBoolean("miniPC", false);
        if (miniPC) {
            editText.setFocusable();
            keypad.setVisibility(View.GONE);

            // Typed input is capped at 6 characters, because the hidden keypad's maxTotalFigure
            // does not limit typing.
            editText.setMaxLength(6);

            editText.setOnChangeTextListener(new CustomEditText.OnChangeTextListener() {
                @Override
                public void onChangeText(String value) {
                    Keypad2.ValueChanged ev = new Keypad2.ValueChanged(value);
                    Bus.post(ev);
                }
            });
        }
        return fragmentView;
    }

    @Override public void onStart() {
        super.onStart();
        // The fragment stays off the Bus in miniPC mode, so the events its own edit text posts are
        // not fed back into onEvent.
        if (!miniPC) Bus.register(this);
        else editText.focus();
    }

    @Override public void onStop() {
        if (!miniPC) Bus.unregister(this);
        super.onStop();
    }

    public void onEvent(Keypad2.ValueChanged event) {
        editText.setText(event.newValue);
    }

    public void clear() {
        editText.clear();
    }

    /**
     * Unlike clear, which only touches the edit text, this updates both the edit text and the
     * keypad's stored value.
     */
    public void setText(String text) {
        editText.setText(text);
        keypad.setText(text);
    }

}
