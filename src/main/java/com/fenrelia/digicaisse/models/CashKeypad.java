/*
 * Keypad for adding custom items or changing a simple item's quantity. Buttons are wired by their
 * layout tags. Digits build value, which onValueChanged copies into keypadValue1 or keypadValue2
 * depending on step1. Bus events set its state: CategorySelected and an AddItem of a simple item
 * activate it, DeleteItem deactivates it, and SetOrder supplies the order. OK builds an ItemCustom
 * from the entered values, posts it, unselects the category and deactivates the keypad.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.MrepEvents;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemCustom;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

public class CashKeypad extends LinearLayout {
    private TextView txtValue;

    private int value;
    private boolean canUseComma;

    private boolean step1 = true; // whether we are in step 1 or step 2 of the calculator
    private int keypadValue1; // either number of items or price of openItem
    private int keypadValue2; // unit price

    private boolean active;

    private String categoryName; // null if normal item is edited
    private Order order;
    private float tax;

    public CashKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Tax rate given to each custom item built here; it is read once and falls back to 5.5
        // when the preference is absent.
        tax = PreferenceManager.getDefaultSharedPreferences(context).getFloat("defaultTax", 5.5f);

        setOrientation(LinearLayout.VERTICAL);

        inflate(context,  R.layout.cash_keypad, this);
        txtValue = findViewById(R.id.txtValue);
        GridLayout gridButtons = findViewById(R.id.gridButtons);
        // Each child must carry a String tag; any tag other than backspace, multiply and ok must
        // be a digit or "00" for appendFigure to parse.
        for (int i = 0; i < gridButtons.getChildCount(); i++) {
            View btn = gridButtons.getChildAt(i);
            String tag = (String) btn.getTag();
            switch (tag) {
                case "backspace":
                    btn.setOnClickListener(deleteLastChar);
                    break;
                case "multiply":
                    btn.setOnClickListener(onMultiply);
                    break;
                case "ok":
                    btn.setOnClickListener(onOK);
                    break;
                default:
                    btn.setOnClickListener(appendFigure);
                    break;
            }
        }
        value = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Subscribes the onEvent handlers; onDetachedFromWindow undoes this.
        Bus.registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEvent(MrepEvents.SetOrder event) {
        order = event.order;
    }

    private final OnClickListener appendFigure = v -> {
        // Input is ignored once value exceeds 99999; "00" multiplies by 100, e.g. 12, then 5, then
        // 00 gives 125 and then 12500.
        if (!active || value > 99999) return;
        String tag = (String) v.getTag();
        if (tag.equals("00"))
            value *= 100;
        else
            value = value * 10 + Integer.parseInt(tag);
        onValueChanged();
    };

    private final OnClickListener deleteLastChar = v -> {
        if (!active) return;
        // Drops the last digit: 125 becomes 12, and any single digit becomes 0.
        if (value < 10)
            value = 0;
        else
            value /= 10;
        onValueChanged();
    };

    // switches to step 2: the first value becomes the quantity, the next one the unit price
    private final OnClickListener onMultiply = v -> {
        // Only allowed when a category is selected and the first value is non-zero; that value
        // stays in keypadValue1 as the quantity.
        if (categoryName == null || keypadValue1 == 0) return;

        step1 = false;
        canUseComma = true;
        value = 0;
        txtValue.setText("0,00");
    };

    private final OnClickListener onOK = v -> {
        if (step1) {
            if (categoryName == null || keypadValue1 == 0) return;

            // In the first step the typed value is the total price scaled by 1000, e.g. typing 12
            // gives price 12000 with quantity 1.
            ItemCustom item = new ItemCustom(categoryName, keypadValue1 * 1000, tax);
            item.quantity = 1;
            Bus.post(new MrepEvents.AddItem(item));
            keypadValue1 = 0;
            canUseComma = false;
            Bus.post(new Events.UnselectCategory());
            deactivate();
        }
        else {
            if (keypadValue2 == 0) return;

            // In the second step keypadValue1 is the quantity and keypadValue2 times 10 is the
            // unit price, e.g. 3 then 250 gives quantity 3 at 2500 each, and the detail line shows
            // that unit price.
            ItemCustom item = new ItemCustom(categoryName, keypadValue2 * 10, tax);
            item.quantity = keypadValue1;
            item.detail = Price.formatWithSymbol(item.price) + " pièce";
            Bus.post(new MrepEvents.AddItem(item));
            keypadValue1 = 0;
            keypadValue2 = 0;
            canUseComma = false;
            step1 = true;
            Bus.post(new Events.UnselectCategory());
            deactivate();
        }
    };

    public void activate() {
        active = true;
        // A fresh entry shows a plain integer until multiply switches the display to price
        // formatting.
        canUseComma = false;

        value = 0;
        txtValue.setText("0");
    }

    public void deactivate() {
        active = false;
        txtValue.setText("--");
    }

    private void onValueChanged() {
        if (canUseComma)
            txtValue.setText(Price.formatComma(value * 10));
        else
            txtValue.setText(Integer.toString(value));

        if (step1) {
            keypadValue1 = value;

            // With no category selected, the digits set the quantity of the last order item if it
            // is an ItemSimple; 0 is stored as 1. The total is recalculated before UpdateItem is
            // posted with the item's position, and order must already be set by SetOrder.
            if (categoryName == null && !order.items.isEmpty()) {
                int pos = order.items.size() - 1;
                BaseItem item = order.items.get(pos);
                if (item instanceof ItemSimple) {
                    ItemSimple simple = (ItemSimple) item;
                    simple.quantity = keypadValue1 == 0 ? 1 : keypadValue1;
                    order.calculateTotal();
                    Bus.post(new MrepEvents.UpdateItem(simple, pos));
                }
            }
        }
        else {
            keypadValue2 = value;
        }
    }

    public void onEvent(MrepEvents.AddItem event) {
        categoryName = null;
        step1 = true;

        // Only simple items open the keypad for quantity editing; other items leave its active
        // state unchanged.
        if (event.item instanceof ItemSimple)
            activate();
    }

    public void onEvent(MrepEvents.DeleteItem event) {
        categoryName = null;
        deactivate();
    }

    public void onEvent(Events.CategorySelected event) {
        categoryName = event.categoryName;
        keypadValue1 = 0;
        keypadValue2 = 0;
        step1 = true;
        activate();
    }
}
