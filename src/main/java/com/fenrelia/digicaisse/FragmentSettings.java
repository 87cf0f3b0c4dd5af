/*
 * Shows the settings list and reacts to its selections: onCreate fills the inherited settings and
 * fragments arrays from resources, onActivityCreated posts an action bar with the home button and
 * a title, and onEvent handles list picks tagged "Settings". Product management swaps in the card
 * fragment. Logout asks for confirmation before signing out of Firebase and resetting the shared
 * State. Closing kills the process, and any other label is passed on to the parent's handler.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.androidannotations.annotations.EFragment;

@EFragment
public class FragmentSettings extends SettingsFragment {

    private Application app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is cast to Application, so any other host fails here; app then
        // supplies the home button and the context for inflating views and starting the login
        // screen.
        app = (Application) getActivity();

        settings = getResources().getStringArray(R.array.settings);
        fragments = getResources().getStringArray(R.array.settingsFragments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("Paramètres");
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
    }

    @Override
    public void onEvent(SimpleListFragment.SelectedItemEvent event) {
        // Events from other lists are ignored, and the switch matches the displayed labels
        // literally, so renaming a label in the resource needs the same change here.
        if (event.tag.equals("Settings")) {
            switch (event.item) {
                case "Gestion des produits":
                    Fragments.replace(new FragmentCard_(), "Card");
                    break;
                case "Déconnexion":
                    Popup.dialog("Déconnexion", "Êtes-vous sûr de vouloir vous déconnecter? " +
                            "Si vous vous déconnecter, il faudra vous reconnecter avec votre login/mot de passe pour accéder à votre caisse.",
                            "Confirmer", "Annuler", () -> {
                                FirebaseAuth.getInstance().signOut();
                                // The shared State is reset before the login screen starts, so
                                // training mode and admin rights do not carry over to the next
                                // user.
                                State.isInTrainingMode = false;
                                State.currentUserIsAdmin = false;
                                State.currentUserName = "";
                                Popup.clear();
                                ActivityLogin_.intent(app).start();
                                app.finish();
                            });
                    break;
                case "Fermer l'application":
                    android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                    app.finish();
                    break;
                default:
                    super.onEvent(event);
            }
        }
    }

}
