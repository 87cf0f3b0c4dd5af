/*
 * Shows a numeric entry dialog that takes input either from an on-screen keypad or, in miniPC
 * mode, from a physical keyboard typing into the edit text. In keypad mode the fragment listens on
 * the Bus only between onStart and onStop, and copies each Keypad.ValueChanged into the edit text.
 * If a nonzero threshold was given, it also debounces those changes on a one-thread scheduler and
 * posts ValueSettled once the value has stopped changing. In miniPC mode the keypad is hidden and
 * the fragment stays off the Bus; the edit text itself posts Keypad.ValueChanged on every change
 * and EnterKeyEvent on Enter. The newInstance overloads put all options in the arguments Bundle,
 * and onCreate and onCreateView read them back.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FragmentKeypad extends BaseDialogFragment {
    private CustomEditText editText;
    private Keypad keypad;

    private boolean miniPC;
    private long threshold;
    /**
     * Holds the pending settle task so that a newer value change can cancel it before it fires.
     */
    private Future future;
    /**
     * Created in onCreate only when threshold is nonzero and null otherwise, which is why
     * onDestroy checks for null.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Clearing the edit text also resets the keypad's stored value, so the two do not disagree
     * about the current number.
     */
    private final CustomEditText.OnClearTextListener resetKeypad = new CustomEditText.OnClearTextListener() {
        @Override public void onClearText() {
            keypad.resetValue();
        }
    };

    /**
     * Runs on the executor's thread, not the main thread, and reads the edit text when it fires,
     * so it posts the latest text rather than the text present when it was scheduled.
     */
    private final Runnable postValueSettledEvent = new Runnable() {
        @Override public void run() {
            Bus.post(new ValueSettled(editText.getText()));
        }
    };

    public static DialogFragment newInstance(String label, int maxTotalFigure,
            boolean hideComma) {
        return newInstance(label, maxTotalFigure, hideComma, 0L, false);
    }

    public static DialogFragment newInstance(String label, int maxTotalFigure,
                                             boolean hideComma, boolean miniPC) {
        // Passes threshold 0 and then adds the flag to the Bundle that was just built, so a miniPC
        // dialog never gets a debounce executor.
        DialogFragment frag = FragmentKeypad.newInstance(label, maxTotalFigure, hideComma, 0L, false);
        frag.getArguments().putBoolean("miniPC", miniPC);
        return frag;
    }

    public static DialogFragment newInstance(String label, int maxTotalFigure,
            boolean hideComma, long threshold) {
        return newInstance(label, maxTotalFigure, hideComma, threshold, false);
    }

    /**
     * Every overload ends up here, so maxTotalFigure is always stored; a caller that passes -1
     * keeps the keypad's own limit, because onCreateView treats -1 as unset.
     */
    public static DialogFragment newInstance(String label, int maxTotalFigure,
            boolean hideComma, long threshold, boolean clearOnFirst) {
        DialogFragment fragment = new FragmentKeypad();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putInt("maxTotalFigure", maxTotalFigure);
        args.putBoolean("hideComma", hideComma);
        args.putLong("threshold", threshold);
        args.putBoolean("clearOnFirst", clearOnFirst);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        threshold = getArguments().getLong("threshold");
        if (threshold != 0)
            executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android only accepts requestFeature before the window gets its content, so the title is
        // removed here on the fresh dialog and not later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_keypad, container,
                false);

        TextView txtLabel = (TextView) fragmentView.findViewById(R.id.txtLabel);
        txtLabel.setText(getArguments().getString("label"));

        editText = (CustomEditText) fragmentView.findViewById(R.id.editText);
        editText.setOnClearTextListener(resetKeypad);

        keypad = (Keypad) fragmentView.findViewById(R.id.keypad);

        if (getArguments().getBoolean("hideComma"))
            keypad.hideComma();

        if (getArguments().getBoolean("clearOnFirst"))
            keypad.clearOnFirst();

        int maxTotalFigure = getArguments().getInt("maxTotalFigure", -1);
        if (maxTotalFigure != -1) keypad.setMaxTotalFigure(maxTotalFigure);

        miniPC = getArguments().getBoolean("miniPC", false);
        if (miniPC) {
            editText.setFocusable();
            keypad.setVisibility(View.GONE);

            // Direct typing is capped at 10 characters, since the keypad's maxTotalFigure limit
            // does not apply while the keypad is hidden.
            editText.setMaxLength(10);
            editText.setInputTypeNumber();

            editText.setOnChangeTextListener(new CustomEditText.OnChangeTextListener() {
                @Override
                public void onChangeText(String value) {
                    Keypad.ValueChanged ev = new Keypad.ValueChanged(value);
                    Bus.post(ev);
                }
            });

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN counts, so one press posts a single EnterKeyEvent and not a
                    // second one on key-up. Returning true consumes Enter so the edit text does
                    // not also act on it.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
                        EnterKeyEvent ev = new EnterKeyEvent();
                        Bus.post(ev);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return fragmentView;
    }

    @Override public void onStart() {
        super.onStart();
        // In miniPC mode the fragment stays off the Bus, so the Keypad.ValueChanged events its own
        // edit text posts never come back through onEvent.
        if (!miniPC) Bus.register(this);
        else editText.focus();
    }

    @Override public void onStop() {
        if (!miniPC) Bus.unregister(this);
        super.onStop();
    }

    @Override public void onDestroy() {
        // By default ScheduledThreadPoolExecutor still runs delayed tasks that were already queued
        // at shutdown, so one last ValueSettled can still be posted after this.
        if (executor != null) executor.shutdown();
        super.onDestroy();
    }

    public void onEvent(Keypad.ValueChanged event) {
        editText.setText(event.newValue);
        if (threshold != 0) {
            // Debounce: post ValueSettled only once the value stopped changing for `threshold` ms
            if (future != null) future.cancel(false);
            // cancel(false) never interrupts a task that has already started. Example with
            // threshold 500: changes at 0, 200 and 400 ms cancel the first two tasks, and
            // ValueSettled is posted once, at about 900 ms.
            future = executor.schedule(postValueSettledEvent, threshold, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets both views so that the displayed text and the keypad's internal value stay the same.
     */
    public void setText(String text) {
        editText.setText(text);
        keypad.setText(text);
    }

    public static class ValueSettled {
        public String value;

        public ValueSettled(String value) {
            this.value = value;
        }
    }

    /**
     * Has no fields; it only signals that Enter was pressed in miniPC mode.
     */
    public static class EnterKeyEvent { }
}
