/*
 * Shows the list of failed actions and lets the user retry one, discard one or clear them all.
 * Failed actions arrive as ActionFailed events and are added to the adapter on the main thread.
 * ActionFailedAdapterChanged events say whether the list is empty; they toggle both buttons and,
 * when the list is empty, post a drawer action. While the fragment is started, it also handles
 * action bar SetAll and SetRight events, swapping the requested right-hand view for its own
 * container, which holds that view as well as its own button.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenrelia.digicaisse.adapters.AdapterFailedActions;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_action_failed)
public class FragmentActionFailed extends HardwareAcceleratedFragment {
    private ViewGroup actionbarRight;
    private View btnShowActionFragment;
    @SystemService
    protected LayoutInflater inflater;
    @ViewById
    public ListView listFailedActions;
    @ViewById
    protected View btnDeleteAll;
    @Bean
    public AdapterFailedActions adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once in onCreate with no parent, so the same container survives view recreation
        // and can be handed to the action bar as a standalone view.
        actionbarRight = (ViewGroup) View.inflate(getActivity(), R.layout.actionbar_right, null);
        btnShowActionFragment = actionbarRight.findViewById(R.id.btnShowActionFragment);
        btnShowActionFragment.setOnClickListener(view -> Bus.post(new NavigationDrawer.Action(1, Gravity.END)));

    }

    @AfterViews
    public void bindAdapter() {
        listFailedActions.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the event handlers below run only while the
        // fragment is started.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @ItemClick(R.id.listFailedActions)
    public void showActionDialog(final int position) {
        // Both answers remove the row at the clicked position, and Relancer also executes the
        // action that was removed; the position is captured at click time, so it must still point
        // to the same row when the user answers.
        Popup.dialog("Action échouée", "Que souhaitez-vous faire?", "Relancer", "Annuler",
                () -> adapter.remove(position).execute(),
                () -> adapter.remove(position)
        );
    }

    @Click(R.id.btnDeleteAll)
    protected void deleteAll() {
        Popup.dialog("Nettoyage", "Êtes-vous sûr de vouloir tout effacer?", "Tout effacer", "Ne rien faire",
                () -> adapter.clear()
        );
    }

    public void onEventMainThread(MrepEvents.ActionFailed event) {
        adapter.add(event.action);
    }

    public void onEvent(MrepEvents.ActionFailedAdapterChanged event) {
        btnDeleteAll.setVisibility(event.isEmpty ? View.GONE : View.VISIBLE);
        btnShowActionFragment.setVisibility(!event.isEmpty ? View.VISIBLE : View.GONE);
        if (event.isEmpty) Bus.post(new NavigationDrawer.Action(2, Gravity.END));
    }

    public void onEvent(Actionbar.Events.SetAll event) {
        event.rightView = wrapRightView(event.rightView);
    }

    public void onEvent(Actionbar.Events.SetRight event) {
        event.rightView = wrapRightView(event.rightView);
    }

    private View wrapRightView(View v) {
        // Wrapped views always go in at index 0, so when the container holds more than one child
        // the previously wrapped view is removed first and views never stack.
        if (actionbarRight.getChildCount() > 1) actionbarRight.removeViewAt(0);
        // Actionbar.EMPTY is never added, so a request for an empty right side still yields the
        // container with the fragment's own content.
        if (v != Actionbar.EMPTY) actionbarRight.addView(v, 0);
        return actionbarRight;
    }
}
