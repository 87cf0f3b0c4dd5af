/*
 * Hosts the delivery-order client lookup. A keypad sits in the left pane and the client list in
 * the middle. The right side switches between a new-client form, a client header over its detail,
 * phone or info editors in the bottom half, and a full-height address editor. Clicks and Bus
 * events from the child fragments open these steps. Each opening transaction goes on the child
 * back stack and shows the action bar's cancel label, and completion events close the step through
 * popFragment, which calls the activity's onBackPressed. This class's onBackPressed pops one child
 * step, or with an empty stack drops the pending order.
 */
package com.fenrelia.digicaisse.delivery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.digicaisse.Actionbar;
import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.FragmentKeypad;
import com.fenrelia.digicaisse.HardwareAcceleratedFragment;
import com.fenrelia.digicaisse.IBackCallback;
import com.fenrelia.digicaisse.Keypad;
import com.fenrelia.digicaisse.OrdersManager;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_delivery)
public class FragmentDelivery extends HardwareAcceleratedFragment implements IBackCallback {

    @ViewById protected View btnNewClient;
    @ViewById protected EditText filterByName;

    /**
     * Latest keypad value, handed to a new-client form or to the client detail. It is kept across
     * recreation.
     */
    @InstanceState protected String phoneNumber = "";
    /**
     * Order slot tied to this screen. A negative value means there is no order to delete when
     * leaving.
     */
    @FragmentArg public int numClient;

    private Application app;
    private TextView txtTitle;
    private TextView txtCancel;

    /**
     * Posted on each change in the name field when name lookup is enabled. FragmentClientsList
     * filters on it.
     */
    public static class NameUpdated {
        public final String name;
        public NameUpdated(String name) {
            this.name = name;
        }
    }

    private final View.OnClickListener goBack = view -> app.onBackPressed();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
        // The title and cancel label are built once here and handed to the action bar in
        // onActivityCreated. Cancel stays hidden until a right-pane step is pushed.
        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("Commande en livraison");
        txtCancel = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtCancel.setText("Annuler");
        txtCancel.setOnClickListener(goBack);
        txtCancel.setVisibility(View.GONE);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Child fragments are restored on recreation, so the panes are added only the first time;
        // otherwise a second keypad and list would be stacked.
        if (getChildFragmentManager().findFragmentById(R.id.leftPane) == null)
            getChildFragmentManager().beginTransaction()
                    .add(R.id.leftPane, FragmentKeypad.newInstance("Saisir n° de téléphone", 10, true, app.prefs.miniPC().get()))
                    .add(R.id.middlePane, new FragmentClientsList_())
            .commit();
    }

    @AfterViews protected void init() {

        // Name lookup is turned on through preferences. Without it no TextWatcher is attached, so
        // no NameUpdated is ever posted.
        if (app.prefs.lookupClientByNameInDelivery().get()) {
            filterByName.setVisibility(View.VISIBLE);
            filterByName.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                @Override public void afterTextChanged(Editable editable) { Bus.post(new NameUpdated(editable.toString())); }
            });
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View actionbar = getActivity().findViewById(R.id.actionbar);
        ViewGroup actionbarLeft = (ViewGroup) actionbar.findViewById(R.id.left);
        View btnGoBack = LayoutInflater.from(app).inflate(R.layout.button_go_home, actionbarLeft, false);
        // The home button leaves the whole screen. It deletes the pending order, posts that no
        // client data was chosen, and pops this fragment from the parent manager, which skips the
        // child back stack.
        btnGoBack.setOnClickListener(v -> {
            if (numClient >= 0) OrdersManager.deleteOrder(numClient);
            Bus.postSticky(new Events.NoClientDataSelected());
            Utils.hideKeyboard(app);
            getFragmentManager().popBackStack();
        });

        Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, txtCancel));
    }

    /**
     * Sticky registration lets a ClientSelected posted by the list reach this fragment.
     * onDestroyView removes that event so it is not replayed on the next visit.
     */
    @Override public void onStart() { super.onStart(); Bus.registerSticky(this); }
    @Override public void onStop() { Bus.unregister(this); super.onStop(); }

    @Override public void onDestroyView() {
        Bus.removeSticky(Events.ClientSelected.class);
        super.onDestroyView();
    }

    @Click(R.id.btnNewClient) public void newClient() {
        FragmentManager fm = getChildFragmentManager();

        Fragment rightPaneFragment = fm.findFragmentById(R.id.rightPane);
        // Tapping the new-client button, or pressing Enter on the keypad, does nothing while the
        // form is already shown.
        if (rightPaneFragment instanceof FragmentNewClient) return;

        showBackButton();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);

        // The header and detail panes are removed in the same back-stack entry as the form is
        // added, so back restores them together.
        Fragment f = fm.findFragmentById(R.id.rightPaneTop);
        if (f != null) ft.remove(f);
        f = fm.findFragmentById(R.id.rightPaneBottom);
        if (f != null) ft.remove(f);

        rightPaneFragment = FragmentNewClient_.builder().phoneNumber(phoneNumber).build();
        ft.add(R.id.rightPane, rightPaneFragment).addToBackStack(null).commit();
    }

    /**
     * A new keypad value closes an open address editor, or otherwise the header pane. An open
     * new-client form stays up so it can still be filled in.
     */
    public void onEvent(Keypad.ValueChanged event) {
        phoneNumber = event.newValue;
        FragmentManager fm = getChildFragmentManager();
        Fragment rightPaneFragment = fm.findFragmentById(R.id.rightPane);

        if (rightPaneFragment instanceof FragmentClientAddress)
            popFragment(R.id.rightPane);
        else if (!(rightPaneFragment instanceof FragmentNewClient))
            popFragment(R.id.rightPaneTop);
    }

    public void onEventMainThread(Events.ClientCreated event) {
        popFragment(R.id.rightPane);
    }

    public void onEvent(Events.ClientSelected event) {
        FragmentManager fm = getChildFragmentManager();
        Fragment rightPaneTopFragment = fm.findFragmentById(R.id.rightPaneTop);
        Fragment rightPaneBottomFragment = fm.findFragmentById(R.id.rightPaneBottom);

        // The first selection pushes the header and the detail as one back-stack entry. If the
        // header is already up but the bottom pane holds an editor, one pop returns to the detail
        // instead of stacking a second header.
        if (!(rightPaneTopFragment instanceof FragmentClientHeader)) {

            Fragment bottomPaneFragment = FragmentClientDetail_.builder().typedPhoneNumber(phoneNumber).build();
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_right, 0, 0, R.animator.slide_out_right)
                    .add(R.id.rightPaneTop, new FragmentClientHeader_())
                    .add(R.id.rightPaneBottom, bottomPaneFragment)
                    .addToBackStack(null)
                    .commit();
        } else if (!(rightPaneBottomFragment instanceof FragmentClientDetail))
            fm.popBackStack();
    }

    public void onEventMainThread(Events.ClientDeleted event) {
        popFragment(R.id.rightPaneTop);
    }

    /**
     * Once client data has been picked, this whole screen is popped from the parent manager.
     */
    public void onEvent(Events.ClientDataSelected event) {
        getFragmentManager().popBackStack();
    }

    /**
     * Enter on the keypad acts like the new-client button.
     */
    public void onEvent(FragmentKeypad.EnterKeyEvent event) {
        newClient();
    }

    public void onEvent(Events.UpdateClientInfo event) {
        animateRightPaneBottomVertical(new FragmentClientInfo_());
    }

    public void onEventMainThread(Events.ClientInfoUpdated event) {
        popFragment(R.id.rightPaneBottom);
    }

    public void onEvent(Events.CreatePhone event) {
        animateRightPaneBottomHorizontal(new FragmentClientPhone_());
    }

    public void onEventMainThread(Events.PhoneCreated event) {
        popFragment(R.id.rightPaneBottom);
    }

    public void onEvent(Events.UpdatePhone event) {
        animateRightPaneBottomHorizontal(new FragmentClientPhone_());
    }

    public void onEventMainThread(Events.PhoneUpdated event) {
        popFragment(R.id.rightPaneBottom);
    }

    public void onEvent(Events.CreateAddress event) {
        animateRightPane(new FragmentClientAddress_());
    }

    public void onEventMainThread(Events.AddressCreated event) {
        popFragment(R.id.rightPane);
    }

    public void onEvent(Events.UpdateAddress event) {
        animateRightPane(new FragmentClientAddress_());
    }

    public void onEventMainThread(Events.AddressUpdated event) {
        popFragment(R.id.rightPane);
    }

    /**
     * The info editor slides vertically and the phone editors slide horizontally. Both replace
     * only the bottom half and are undone with one back step.
     */
    private void animateRightPaneBottomVertical(Fragment fragment) {
        showBackButton();
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_in_top, R.animator.slide_out_bottom, R.animator.slide_in_bottom, R.animator.slide_out_top)
                .replace(R.id.rightPaneBottom, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void animateRightPaneBottomHorizontal(Fragment fragment) {
        showBackButton();
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
                .replace(R.id.rightPaneBottom, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The address editor takes the full right pane. The header and bottom fragments are removed in
     * the same back-stack entry, so back brings both of them back. This expects a selected
     * client's two panes to be showing.
     */
    private void animateRightPane(Fragment rightPaneFragment) {
        showBackButton();
        FragmentManager fm = getChildFragmentManager();
        Fragment rightPaneTopFragment = fm.findFragmentById(R.id.rightPaneTop);
        Fragment rightPaneBottomFragment = fm.findFragmentById(R.id.rightPaneBottom);
        fm.beginTransaction()
                .setCustomAnimations(
                        R.animator.fragment_open_enter,
                        R.animator.fragment_open_exit,
                        R.animator.fragment_close_enter,
                        R.animator.fragment_close_exit)
                .remove(rightPaneTopFragment)
                .remove(rightPaneBottomFragment)
                .add(R.id.rightPane, rightPaneFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Goes back only when the pane holds a fragment that is not already leaving. An event for an
     * empty or closing pane therefore does not go back a second step.
     */
    private void popFragment(int p) {
        Fragment f = getChildFragmentManager().findFragmentById(p);
        if (f != null && !f.isRemoving())
            app.onBackPressed();
    }

    @Override public boolean onBackPressed() {
        hideBackButton();

        // Returns true when a child step was popped. With an empty stack it drops the pending
        // order, posts that no client data was chosen and returns false.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            if (numClient >= 0) OrdersManager.deleteOrder(numClient);
            Bus.postSticky(new Events.NoClientDataSelected());
            return false;
        }
    }

    private void showBackButton() {
        txtCancel.setVisibility(View.VISIBLE);
    }

    private void hideBackButton() {
        txtCancel.setVisibility(View.GONE);
    }
}
