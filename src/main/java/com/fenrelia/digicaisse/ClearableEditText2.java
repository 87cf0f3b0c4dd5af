/*
 * Gives a FloatLabel the same clear-icon behavior as ClearableEditText, working on the inner
 * EditText from getEditText. The icon, focus listener and TextWatcher sit on that inner field,
 * while the touch listener sits on the wrapper. Outside touch and focus listeners are stored and
 * called after the view's own handling, and small helpers pass hints, editor actions and watchers
 * through to the inner field.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iangclifton.android.floatlabel.FloatLabel;

public class ClearableEditText2 extends FloatLabel implements View.OnTouchListener, View.OnFocusChangeListener {

    private Drawable clearDrawable;
    private EditText editText;

    private View.OnTouchListener onTouchListener;
    private View.OnFocusChangeListener onFocusChangeListener;

    public ClearableEditText2(Context context) {
        super(context);
        init();
    }

    public ClearableEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttributes(attrs);
    }

    public ClearableEditText2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setAttributes(attrs);
    }

    private void init() {
        editText = getEditText();
        // Padding goes on the wrapper. The inner field's background is made transparent so that
        // the wrapper's background, including any border chosen in setAttributes, shows through.
        setPadding(30, 0, 10, 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        clearDrawable = editText.getCompoundDrawables()[2];

        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.x_mark);
        }

        if (clearDrawable != null) {
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(false);

        // The touch listener goes on the FloatLabel wrapper; the focus listener goes on the inner EditText.
        super.setOnTouchListener(this);
        editText.setOnFocusChangeListener(this);

        editText.addTextChangedListener(onTextChanged);
    }

    private void setAttributes(AttributeSet attrs) {
        // Reads the same ClearableEditText styleable as the single-view class, but applies the
        // border to the wrapper.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);

        try {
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (editText.getCompoundDrawables()[2] != null) {
            // The hit test uses the wrapper's width and right padding together with the icon's
            // width. With a wrapper width of 500, padding 10 and a 40 px icon, the zone is any x
            // above 450 in the wrapper's coordinates.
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
            // getText here is this class's own method, which already trims, so a field holding
            // only spaces keeps the icon hidden.
            setClearIconVisible(!this.getText().trim().isEmpty());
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
            // The watcher sits on the inner EditText and checks focus on it.
            if (editText.isFocused()) {
                setClearIconVisible(!s.toString().trim().isEmpty());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void setClearIconVisible(boolean visible) {
        // Visibility is read from and written to the inner EditText's right drawable, leaving its
        // other three drawables as they are.
        boolean wasVisible = (editText.getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearDrawable : null;
            editText.setCompoundDrawables(editText.getCompoundDrawables()[0], editText.getCompoundDrawables()[1], x,
                    editText.getCompoundDrawables()[3]);
        }
    }

    /**
     * Returns the text trimmed, so "  ab " gives "ab".
     */
    public String getText() {
        return editText.getText().toString().trim();
    }

    /**
     * Watchers added here go on the inner EditText alongside the one installed by init, so both
     * run on each change.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Counts untrimmed characters, so a field holding two spaces is not empty here, while getText
     * returns "".
     */
    public boolean isEmpty() {
        return editText.length() == 0;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public boolean checkIsFilled() {
        return Utils.checkIsFilled(editText);
    }
}
