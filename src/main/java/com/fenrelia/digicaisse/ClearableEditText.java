/*
 * EditText that shows a clear icon in its right compound drawable slot while it is focused and
 * holds non-blank text, and that empties itself when the icon is tapped. The view is its own touch
 * and focus listener, and a TextWatcher keeps the icon in step with typing. Listeners set from
 * outside are stored and called after the view's own handling. An optional styleable value of red,
 * green or gray picks the border background.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {

    private Drawable clearDrawable;

    private View.OnTouchListener onTouchListener;
    private View.OnFocusChangeListener onFocusChangeListener;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttributes(attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setAttributes(attrs);
    }

    private void init() {
        // Runs after the super constructor has applied the XML attributes, so these fixed values
        // replace any padding given in the layout.
        setPadding(30, 0, 10, 0);
        // Index 2 is the right-hand drawable. One set in XML becomes the icon; otherwise the
        // x_mark resource is loaded.
        clearDrawable = getCompoundDrawables()[2];

        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.x_mark);
        }

        if (clearDrawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here;
            // otherwise the icon would have zero size.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(false);

        // super is used because this class overrides both setters to store outside listeners.
        // Calling them plainly would only save this view as its own delegate.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        // onTextChanged is a field initializer, which has already run before the constructor body
        // calls init, so it is not null here.
        addTextChangedListener(onTextChanged);
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);

        try {
            // Only the first attribute of the styleable is read. Any value other than the three
            // below leaves the background unchanged.
            if (a.hasValue(0)) {
                String color = a.getString(0);

                switch(color){
                    case "red":
                        setBackgroundResource(R.drawable.clearable_edit_text_red_border);
                        break;

                    case "green":
                        setBackgroundResource(R.drawable.clearable_edit_text_green_border);
                        break;

                    case "gray":
                        setBackgroundResource(R.drawable.clearable_edit_text_gray_border);
                        break;
                }
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    /**
     * The tap zone is the strip to the right of width minus right padding minus icon width. With
     * width 400, padding 10 and a 40 px icon, any x above 350 hits it. Every event in the zone is
     * consumed and never reaches the outside listener, but the text is cleared only on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (getCompoundDrawables()[2] != null) {
            if (event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    setText("");
                consumed = true;
            }
        }
        if (!consumed) {
            if (onTouchListener != null) {
                consumed = onTouchListener.onTouch(v, event);
            }
        }

        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(!this.getText().toString().trim().isEmpty());
        } else {
            setClearIconVisible(false);
        }

        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    private final TextWatcher onTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checking focus keeps a text change on an unfocused field, such as a setText from
            // code, from showing the icon.
            if (ClearableEditText.this.isFocused()) {
                setClearIconVisible(!s.toString().trim().isEmpty());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void setClearIconVisible(boolean visible) {
        // The presence of the right drawable is the visible state. The drawables are swapped only
        // when the state changes, and the other three are passed back unchanged.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearDrawable : null;
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
                    getCompoundDrawables()[3]);
        }
    }
}
