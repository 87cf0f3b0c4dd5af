/*
 * Implements a numeric entry pad for stock quantities. Key presses edit a text buffer, the buffer
 * is shown in txtValue, and each key press that changes the buffer posts a ValueChanged event on
 * Bus carrying the parsed number. An empty buffer stands for infinity: it is shown as "∞" and
 * posted as Double.MAX_VALUE. The pad also takes Clear, Set, Enable and Disable events from Bus,
 * which reset the buffer, load a number, or switch whether the keys respond. hasUsedComma and
 * clearOnFirstKey are shared by the listeners and are reset together with the buffer.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.ItemStock;

public class StocksKeypad extends LinearLayout
{    
    /**
     * Carries the decimal value and its truncation. For example "2,5" gives dValue 2.5 and value
     * 2, and the infinity case Double.MAX_VALUE casts to Integer.MAX_VALUE.
     */
    public static class ValueChanged
    {
        public final int value;
        public final double dValue;
        
        public ValueChanged(double dValue)
        {
            this.dValue = dValue;
            this.value = (int)dValue;
        }
    }
    
    public static class Clear {}
    
    /**
     * Loads a whole-number quantity into the pad; ItemStock.INFINITY is shown as ∞ instead of as
     * digits.
     */
    public static class Set 
    {
        public final int value;
        
        public Set(int value)
        {
            this.value = value;
        }
    }
    
    public static class Enable {}
    
    public static class Disable {}
    
    /**
     * Typed text with a comma as decimal separator; empty means infinity.
     */
    private final StringBuilder value = new StringBuilder();
    private TextView txtValue;
    private boolean active = true;
    /**
     * True while the buffer holds a comma, so a second comma press is ignored.
     */
    private boolean hasUsedComma;
    /**
     * Makes the next figure key empty the buffer before appending; it is set whenever infinity is
     * chosen or loaded, and a comma press clears it.
     */
    private boolean clearOnFirstKey;

    public StocksKeypad(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context)
    {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.stocks_keypad, this);
        
        txtValue = (TextView)findViewById(R.id.txtValue);
        
        GridLayout gridButtons = (GridLayout)findViewById(R.id.gridButtons);
        
        for (int i = 0; i < gridButtons.getChildCount(); i++)
        {
            View key = gridButtons.getChildAt(i);
            // Each child of gridButtons needs a String tag, because switching on a null String
            // throws NullPointerException. Any tag other than the three special ones is appended
            // literally as a figure.
            String tag = (String)key.getTag();
            switch (tag)
            {
                case ",":
                    key.setOnClickListener(addComma);
                    break;
                    
                case "backspace":
                    key.setOnClickListener(deleteLastChar);
                    break;
                    
                case "∞":
                    key.setOnClickListener(setInfinity);
                    break;
                    
                default:
                    key.setOnClickListener(appendFigure);
            }            
        }
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Registered here and unregistered in onDetachedFromWindow, so the onEvent handlers run
        // only between inflation and detachment.
        Bus.registerSticky(this);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }
    
    /**
     * Hides the comma.
     */
    public void hideComma()
    {
        TextView commaView = (TextView)findViewById(R.id.comma);
        // An empty label with no listener makes the comma key inert, which limits input to whole
        // numbers; showComma restores both.
        commaView.setText("");
        commaView.setOnClickListener(null);
    }
    
    /**
     * Shows the comma.
     */
    public void showComma()
    {
        TextView commaView = (TextView)findViewById(R.id.comma);
        commaView.setText(",");
        commaView.setOnClickListener(addComma);
    }        

    private final OnClickListener appendFigure = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (active)
            {
                // After infinity was chosen or loaded, the first figure replaces the buffer rather
                // than extending it.
                if (clearOnFirstKey)
                {
                    value.setLength(0);
                    clearOnFirstKey = false;
                }
                
                String figure = (String)view.getTag();
                value.append(figure);
                onValueChanged();
            }
        }
    };
    
    private final OnClickListener setInfinity = new OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
            if (active)
            {
                // The buffer is emptied to mean infinity, and the comma flag is reset so a comma
                // can start the next number.
                clearOnFirstKey = true;
                hasUsedComma = false;
                value.setLength(0);
                onValueChanged();
            }
        }        
    };
    
    private final OnClickListener addComma = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!hasUsedComma)
            {
                hasUsedComma = true;
                clearOnFirstKey = false;
                // A leading comma is written as "0," so the buffer still parses; pressing comma
                // then 5 yields "0,5", which is 0.5.
                if (value.length() != 0)
                {
                    value.append(",");
                }
                else
                {
                    value.append("0,");
                }
                onValueChanged();
            }            
        }
    };

    private final OnClickListener deleteLastChar = new OnClickListener()
    {        
        @Override
        public void onClick(View view)
        {
            if (active)
            {
                int length = value.length();
                if (length != 0)
                {
                    // Removing the comma lets it be typed again; for example "12," backspaced
                    // gives "12" with hasUsedComma false.
                    if (hasUsedComma && value.charAt(length - 1) == ',')
                    {
                        hasUsedComma = false;
                    }

                    // Shortening the buffer to empty makes onValueChanged report infinity again.
                    value.setLength(length - 1);
                    onValueChanged();
                }
            }
        }
    };
    
    private void onValueChanged()
    {
        // An empty buffer is reported as Double.MAX_VALUE, which listeners also see as value
        // Integer.MAX_VALUE.
        if (value.length() == 0)
        {
            txtValue.setText("∞");
            Bus.post(new ValueChanged(Double.MAX_VALUE));
        }
        else
        {
            // The buffer is parsed after its comma is turned into a point, and a trailing comma
            // still parses, so "12," posts 12.0.
            txtValue.setText(value);
            // Tells listeners a value has changed.
            double dValue = Double.parseDouble(value.toString().replace(",", "."));
            Bus.post(new ValueChanged(dValue));
        }
    }
    
    public void onEvent(Clear event)
    {
        // Resets the buffer but not clearOnFirstKey, and shows "--" even though the empty buffer
        // means infinity; no ValueChanged is posted.
        value.setLength(0);
        hasUsedComma = false;
        txtValue.setText("--");
    }
    
    public void onEvent(Set event)
    {
        value.setLength(0);
        hasUsedComma = false;
        // Loading a value posts no ValueChanged; only key presses do.
        if (event.value == ItemStock.INFINITY)
        {
            txtValue.setText("∞");
            clearOnFirstKey = true;
        }
        else
        {
            clearOnFirstKey = false;
            value.append(Integer.toString(event.value));
            txtValue.setText(value);   
        }
    }
    
    public void onEvent(Enable event)
    {
        setAlpha(1.0f);
        active = true;
        value.setLength(0);
        hasUsedComma = false;
        txtValue.setText("--");
    }
    
    public void onEvent(Disable event)
    {
        setAlpha(0.5f);
        // Disable leaves the buffer and comma flag untouched and only dims the pad and blanks the
        // display; a later Enable empties them.
        active = false;
        txtValue.setText("--");
    }
}
