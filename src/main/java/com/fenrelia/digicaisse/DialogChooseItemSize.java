/*
 * Lets the user pick a small, medium or large variant of an item and reports the chosen item id.
 * init parses the item's JSON and derives a base id and a size suffix from the item id. For the
 * item and for each of its duplicate ids, it shows the matching size button, with the suffix as
 * its tag and the price as its label. A click builds the chosen id from the base id and the tapped
 * button's suffix, and each dismissal posts that id in an ItemSizePicked event.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.dialog_choose_item_size)
public class DialogChooseItemSize extends BaseDialogFragment {

    @FragmentArg
    protected String strItemInfo;

    @ViewById
    protected View btnSizeSmall;
    @ViewById
    protected View btnSizeMedium;
    @ViewById
    protected View btnSizeLarge;

    @ViewById
    protected TextView txtPriceSmall;
    @ViewById
    protected TextView txtPriceMedium;
    @ViewById
    protected TextView txtPriceLarge;

    private String itemId;
    private String baseId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @AfterViews
    protected void init() {

        JSONObject itemInfo = JsonParser.parse(strItemInfo);

        int duplicationMode = itemInfo.optInt("duplication_mode");

        JSONArray duplicates = itemInfo.optJSONArray("duplicates");

        // Item ids end with "_<size suffix>"
        String itemId = itemInfo.optString("idItem");
        // Drops the last two characters, which are the underscore and a single-digit suffix:
        // "12_5" gives base "12" and suffix 5.
        baseId = itemId.substring(0, itemId.length() - 2);

        int suffix = Integer.parseInt(itemId.substring(itemId.length() - 1));

        // In mode 1, suffixes 1 to 3 mean small, 4 to 6 medium and 7 to 9 large; in mode 3, the
        // suffixes 1, 2 and 3 map to the three sizes one to one.
        boolean showSizeSmall = (duplicationMode == 1 &&
                (suffix == 1 || suffix == 2 || suffix == 3)) ||
                (duplicationMode == 3 && suffix == 1);

        if (showSizeSmall) {
            btnSizeSmall.setVisibility(View.VISIBLE);
            btnSizeSmall.setTag(suffix);
            txtPriceSmall.setText(Price.formatWithSymbol(Price.get(itemInfo, "price")));
        }
        else {
            boolean showSizeMedium = (duplicationMode == 1 &&
                    (suffix == 4 || suffix == 5 || suffix == 6)) ||
                    (duplicationMode == 3 && suffix == 2);

            if (showSizeMedium) {
                btnSizeMedium.setVisibility(View.VISIBLE);
                btnSizeMedium.setTag(suffix);
                txtPriceMedium.setText(Price.formatWithSymbol(Price.get(itemInfo, "price")));
            }
        }

        // Each duplicate id gets its own price from Data.items, and since the item itself can only
        // be small or medium, the large button is set only here.
        for (int i = 0; i < duplicates.length(); i++) {
            itemId = duplicates.optString(i);
            suffix = Integer.parseInt(itemId.substring(itemId.length() - 1));

            boolean showSizeMedium = (duplicationMode == 1 &&
                    (suffix == 4 || suffix == 5 || suffix == 6)) ||
                    (duplicationMode == 3 && suffix == 2);

            if (showSizeMedium) {
                btnSizeMedium.setVisibility(View.VISIBLE);
                btnSizeMedium.setTag(suffix);
                itemInfo = Data.items.optJSONObject(itemId);
                txtPriceMedium.setText(Price.formatWithSymbol(Price.get(itemInfo, "price")));
            }
            else {
                boolean showSizeLarge = (duplicationMode == 1 &&
                            (suffix == 7 || suffix == 8 || suffix == 9)) ||
                        (duplicationMode == 3 && suffix == 3);

                if (showSizeLarge) {
                    btnSizeLarge.setVisibility(View.VISIBLE);
                    btnSizeLarge.setTag(suffix);
                    itemInfo = Data.items.optJSONObject(itemId);
                    txtPriceLarge.setText(Price.formatWithSymbol(Price.get(itemInfo, "price")));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        // Sets a fixed 600 by 300 dp window on each start.
        window.setLayout(Utils.dpToPx(getActivity(), 600),
                Utils.dpToPx(getActivity(), 300));
    }

    @Click({R.id.btnSizeSmall, R.id.btnSizeMedium, R.id.btnSizeLarge})
    protected void selectOrderType(View view) {

        // The tag holds the suffix set in init; a button that was never set up has no tag and
        // leaves itemId unchanged.
        Integer suffix = (Integer)view.getTag();

        if (suffix != null) {
            // With base "12" and suffix 8, this picks "12_8".
            itemId = baseId + "_" + suffix;
        }

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, not only after a size click; itemId is assigned only in
        // selectOrderType, so a dismissal without a pick posts null.
        Bus.post(new Events.ItemSizePicked(itemId));
        super.onDismiss(dialog);
    }
}
