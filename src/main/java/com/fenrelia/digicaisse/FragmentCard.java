package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * "Gestion des produits": host of the Realm card editor. A tab puts its grid in R.id.cardFragment
 * and its editor in R.id.cardDetailFragment, both as children of this fragment, so an editor finds
 * its grid with getFragmentManager().findFragmentById(R.id.cardFragment).
 */
@EFragment(R.layout.fragment_card)
public class FragmentCard extends HardwareAcceleratedFragment {

    @ViewById
    protected View btnCardItems, btnCardOptions, btnCardIngredients, btnCardPrinters;

    private Application app;
    private TextView txtTitle;

    /**
     * Prices are in thousandths. The text has no currency and no trailing zeros, with a point, so
     * Price.get reads it back to the same value: 12500 gives "12.5", 0 gives an empty text.
     */
    public static String formatPrice(long price) {
        if (price == 0) {
            return "";
        }
        return BigDecimal.valueOf(price, 3).stripTrailingZeros().toPlainString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be this app's Application class, since it supplies btnGoHome.
        app = (Application) getActivity();

        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("Gestion des produits");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
    }

    @AfterViews
    protected void init() {
        // On re-creation the child manager restores the tab that was shown, so only the tab
        // button is selected again.
        Fragment grid = getChildFragmentManager().findFragmentById(R.id.cardFragment);
        if (grid == null) {
            showItems();
        } else if (grid instanceof FragmentCardOptions) {
            selectTab(btnCardOptions);
        } else if (grid instanceof FragmentCardIngredients) {
            selectTab(btnCardIngredients);
        } else if (grid instanceof FragmentCardPrinters) {
            selectTab(btnCardPrinters);
        } else {
            selectTab(btnCardItems);
        }
    }

    @Click(R.id.btnCardItems)
    protected void showItems() {
        showTab(new FragmentCardItems_(), new FragmentCardItem_(), btnCardItems);
    }

    @Click(R.id.btnCardOptions)
    protected void showOptions() {
        showTab(new FragmentCardOptions_(), new FragmentCardOption_(), btnCardOptions);
    }

    @Click(R.id.btnCardIngredients)
    protected void showIngredients() {
        showTab(new FragmentCardIngredients_(), new FragmentCardIngredient_(), btnCardIngredients);
    }

    @Click(R.id.btnCardPrinters)
    protected void showPrinters() {
        showTab(new FragmentCardPrinters_(), new FragmentCardPrinter_(), btnCardPrinters);
    }

    /**
     * The grid and its editor are swapped in one transaction, so an editor never sees the grid of
     * another tab. Tapping the tab already shown does nothing.
     */
    private void showTab(Fragment grid, Fragment editor, View tab) {
        if (tab.isSelected()) {
            return;
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.cardFragment, grid)
                .replace(R.id.cardDetailFragment, editor)
                .commit();

        selectTab(tab);
    }

    /**
     * The selected tab is blue, the others gray.
     */
    private void selectTab(View tab) {
        for (View view : new View[]{btnCardItems, btnCardOptions, btnCardIngredients, btnCardPrinters}) {
            view.setSelected(view == tab);
            view.setBackgroundColor(view == tab ? Colors.BLUE : Colors.GRAY2);
        }
    }
}
