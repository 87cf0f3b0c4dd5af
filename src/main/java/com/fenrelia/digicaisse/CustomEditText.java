/*
 * A text field packaged with a clear button: the constructor inflates the layout, attaches a text
 * watcher to the inner EditText and a click handler to the button. Every text change shows or
 * hides the button, calls the optional change listener and posts a ValueChanged event on Bus.
 * Clearing, by button or by clear(), empties the field, gives it focus and then calls the optional
 * clear listener. The remaining public methods forward settings such as hint, filters, input type
 * and key handling to the inner EditText.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class CustomEditText extends FrameLayout {
    /**
     * Event posted on Bus after every edit, carrying the full untrimmed text, so subscribers can
     * react without holding a reference to this view.
     */
    public static class ValueChanged {
        public final String newValue;
        public ValueChanged(String newValue) {
            this.newValue = newValue;
        }
    }

    /**
     * Both views come from the inflated custom_edit_text layout and are set only in init; every
     * public method assumes init has run.
     */
    private EditText editText;
    private View btnClearText;
    private OnClearTextListener onClearTextListener;
    private OnChangeTextListener onChangeTextListener;

    // ===========================================================
    // Constructors
    // ===========================================================

    public CustomEditText(Context context) {
        super(context);

        // The watcher and click-listener fields are initialised after super(...) returns but
        // before this call, so init can attach them safely.
        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        // Attributes are applied after init because they configure the inner EditText, which does
        // not exist before inflation.
        setAttributes(attrs);
    }

    // ===========================================================
    // Init
    // ===========================================================

    private void init(Context context) {
        inflate(context, R.layout.custom_edit_text, this);

        editText = (EditText) findViewById(R.id.internalEditText);
        editText.addTextChangedListener(onTextChanged);

        btnClearText = findViewById(R.id.btnClearText);
        btnClearText.setOnClickListener(clearText);
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                 attrs,
                 R.styleable.CustomEditText,
                 0, 0);

        try {
            // styleable indices: 0 = hint, 1 = max length, 2 = focusable
            int maxLength = a.getInteger(1, -1);
            // -1 is the "attribute absent" sentinel, so no length filter is installed and input
            // length is unlimited.
            if (maxLength != -1) {
                setMaxLength(maxLength);
            }

            String hint = a.getString(0);
            if (hint != null) {
                editText.setHint(hint);
            }

            // The inner field stays focusable unless the layout sets the attribute to false;
            // setFocusable() can turn it back on later.
            editText.setFocusable(a.getBoolean(2, true));
        }
        finally {
            a.recycle();
        }
    }

    // ===========================================================
    // Public API
    // ===========================================================

    public void setFocusable() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    public void focus() {
        editText.requestFocus();
    }

    public void setMaxLength(int maxLength) {
        // Replaces every existing filter with this single length filter, so any filter set earlier
        // on the inner field is dropped.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
    }

    public void clear() {
        // Reuses the button handler so clear() behaves exactly like a tap; the handler never reads
        // its View argument, so null is accepted.
        clearText.onClick(null);
    }

    public void setText(String value) {
        editText.setText(value);
    }

    public String getText() {
        // Surrounding whitespace is trimmed, so input of only spaces reads as an empty string here
        // while the watcher still reports the raw text.
        return editText.getText().toString().trim();
    }

    public void checkIsFilled() {
        Utils.checkIsFilled(editText);
    }

    public void checkIsFilled(String msg) {
        Utils.checkIsFilled(editText, msg);
    }

    public void setOnClearTextListener(OnClearTextListener onClearTextListener) {
        this.onClearTextListener = onClearTextListener;
    }

    public interface OnClearTextListener {
        public void onClearText();
    }
    
    public void setOnChangeTextListener(OnChangeTextListener onChangeTextListener) {
        this.onChangeTextListener = onChangeTextListener;
    }

    public interface OnChangeTextListener {
        public void onChangeText(String s);
    }

    public void setTransformationMethod(PasswordTransformationMethod instance) {
        editText.setTransformationMethod(instance);
    }
    
    public void setInputTypeNumber() {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setInputTypeNumberSigned() {
        // Besides a leading sign, this also allows a decimal point.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
    
    public void append(String text) {
        editText.append(text);
    }
    
    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        editText.setOnKeyListener(keyListener);
    }

    // ===========================================================
    // Listeners
    // ===========================================================
    
    private final TextWatcher onTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) { // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) { // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is visible only while there is text; the visibility checks avoid setting
            // a state the button already has.
            if (s.length() > 0) {
                if (btnClearText.getVisibility() == GONE) {
                    btnClearText.setVisibility(VISIBLE);
                }
            } else {
                if (btnClearText.getVisibility() == VISIBLE) {
                    btnClearText.setVisibility(GONE);
                }
            }

            // The direct listener is called first, then the Bus event, both with the same
            // untrimmed string.
            if (onChangeTextListener != null) {
                onChangeTextListener.onChangeText(s.toString());
            }

            Bus.post(new ValueChanged(s.toString()));
        }
    };

    private final View.OnClickListener clearText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setText("") runs afterTextChanged synchronously, so the button is hidden and the
            // change listener receives "" before onClearText is called.
            editText.setText("");
            editText.requestFocus();

            if (onClearTextListener != null) {
                onClearTextListener.onClearText();
            }
        }
    };
}
