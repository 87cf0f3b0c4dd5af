// Stand-in for FloatLabel (com.iangclifton.android:floatlabel), which no registry serves: only
// the members this project calls. A FrameLayout holding one EditText, made in the constructor;
// android:text, android:hint and android:inputType given to the FloatLabel go to the EditText.
// There is no floating label and no animation.
package com.iangclifton.android.floatlabel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

public class FloatLabel extends FrameLayout {

    /**
     * Read from the attributes; obtainStyledAttributes needs them in ascending id order.
     */
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.hint, android.R.attr.inputType};

    private final EditText editText;

    public FloatLabel(Context context) {
        this(context, null);
    }

    public FloatLabel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editText = new EditText(context);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
            try {
                if (a.hasValue(0)) {
                    editText.setText(a.getText(0));
                }
                if (a.hasValue(1)) {
                    editText.setHint(a.getText(1));
                }
                if (a.hasValue(2)) {
                    editText.setInputType(a.getInt(2, editText.getInputType()));
                }
            } finally {
                a.recycle();
            }
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextWithoutAnimation(CharSequence text) {
        editText.setText(text);
    }
}
