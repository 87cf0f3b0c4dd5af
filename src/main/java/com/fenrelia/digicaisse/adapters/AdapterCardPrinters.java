/*
 * Lists card printers as one tile per printer followed by a single "+" tile, drawn from a Realm
 * collection that the base adapter watches for changes. A shared click listener keeps at most one
 * printer tile highlighted in red, never the "+" tile. It forwards every new click, "+" included,
 * to the caller's listener. On bind each tile is reset to normal colours, and printers in the
 * preselected list are highlighted again by simulating a click.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.realm.CardPrinter;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

public class AdapterCardPrinters extends RealmRecyclerViewAdapter<CardPrinter, AdapterCardPrinters.ViewHolder> {
    public static final CardPrinter NEW_PRINTER = null;

    /**
     * The same collection passed to the base class; getItem and getItemCount read this field
     * directly.
     */
    private final OrderedRealmCollection<CardPrinter> printers;
    /**
     * Printers to highlight on bind, matched by id; may be null.
     */
    private List<CardPrinter> selectedPrinters;

    private float textSize1, textSize2;
    private View selectedPrinterView;
    private View.OnClickListener onClick;

    public AdapterCardPrinters(OrderedRealmCollection<CardPrinter> printers, List<CardPrinter> selectedPrinters, View.OnClickListener onClick) {
        // Auto-update makes the base adapter refresh on Realm changes to the collection, so the
        // tiles follow its size, including the extra "+" slot.
        super(printers, true);
        this.printers = printers;
        this.selectedPrinters = selectedPrinters;
        this.onClick = onClick;
    }

    @Override
    public AdapterCardPrinters.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (textSize1 == 0) {
            textSize1 = Utils.dpToPx(context, 26);
            textSize2 = Utils.dpToPx(context, 12);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item, parent, false);
        view.setOnClickListener(selectionPrinter);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterCardPrinters.ViewHolder viewHolder, int position) {
        // The three-argument bind ignores payloads, so passing null changes nothing.
        onBindViewHolder(viewHolder, position, null);
    }

    @Override
    public void onBindViewHolder(AdapterCardPrinters.ViewHolder viewHolder, int position, List<Object> payloads) {
        CardPrinter item = getItem(position);
        // Read back through getBoundPrinter; null for the "+" tile.
        viewHolder.printer = item;
        if (item == NEW_PRINTER) {
            viewHolder.txtName.setText("+");
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
        } else {
            viewHolder.txtName.setText(item.name);
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
        }
        if (item == NEW_PRINTER) {
            viewHolder.txtName.setBackgroundColor(0xff1abc9c);
            viewHolder.block.setBackgroundColor(0xff1abc9c);
        } else {
            viewHolder.txtName.setBackgroundColor(0xff2469c0);
            viewHolder.block.setBackgroundColor(0xff2469c0);
        }
        // Runs after the colours are reset, so the cleared reference matches a view no longer
        // drawn in red, and the performClick below can set it again.
        if (viewHolder.itemView == selectedPrinterView) selectedPrinterView = null;
        if (selectedPrinters != null && item != NEW_PRINTER) {
            for (CardPrinter selprinter : selectedPrinters) {
                if (selprinter.id.equals(item.id)) {
                    viewHolder.itemView.performClick();
                    break;
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardPrinter printer;
        public final View block;
        public final TextView txtName;

        ViewHolder(View view) {
            super(view);
            view.findViewById(R.id.imgItem).setVisibility(View.GONE);
            view.findViewById(R.id.txtItem).setVisibility(View.GONE);
            view.findViewById(R.id.txtPrice).setVisibility(View.INVISIBLE);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtName.setTextColor(-1);
            block = view.findViewById(R.id.block);
        }

        public CardPrinter getBoundPrinter() {
            return printer;
        }
    }

    @Override
    public CardPrinter getItem(int index) {
        // An index equal to the size is the trailing "+" tile. Example: with 3 printers, indexes 0
        // to 2 return printers and index 3 returns NEW_PRINTER.
        return index < printers.size() ? printers.get(index) : NEW_PRINTER;
    }

    @Override
    public int getItemCount() {
        // One extra slot for "+", so an empty collection still gives one tile.
        return printers.size() + 1;
    }

    // Highlights the clicked printer; the "+" slot is never highlighted
    private final View.OnClickListener selectionPrinter = (View v) -> {
        if (selectedPrinterView != null) {
            // Re-clicking the highlighted tile returns early and does not call onClick.
            if (v == selectedPrinterView) return;
            TextView txtSelPrinterName = (TextView) selectedPrinterView.findViewById(R.id.txtName);
            View selPrintWrap = selectedPrinterView.findViewById(R.id.block);
            if (!txtSelPrinterName.getText().equals("+")) {
                txtSelPrinterName.setBackgroundColor(0xff2469c0);
                selPrintWrap.setBackgroundColor(0xff2469c0);
            }
            selectedPrinterView = null;
        }
        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        // A "+" tile leaves selectedPrinterView null but still reaches onClick below.
        if (!txtName.getText().equals("+")) {
            v.findViewById(R.id.txtName).setBackgroundColor(0xffe74c3c);
            v.findViewById(R.id.block).setBackgroundColor(0xffe74c3c);
            selectedPrinterView = v;
        }
        if (onClick != null) onClick.onClick(v);
    };
}
