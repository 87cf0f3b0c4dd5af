/*
 * Loads every client row into FragmentCRM's static list, then opens the login screen or the main
 * screen depending on whether an app id is saved in the preferences, and closes itself. The list
 * is filled before either screen starts, so the CRM can read it without querying.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The launcher: loads the clients once for the CRM, then opens the login screen, or the main screen
 * when an account is already logged in.
 */
@EActivity(R.layout.activity_splash)
public class SplashScreen extends Activity {
    @Pref
    protected Settings_ prefs;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Client, Integer> clientDAO;

    @AfterViews
    protected void start() {
        try {
            // If the query fails, an empty list is used so the CRM is never left without a list,
            // and the error goes to both crash reporters.
            FragmentCRM.allClients = clientDAO.queryForAll();
        } catch (SQLException e) {
            FragmentCRM.allClients = new ArrayList<>();
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
        if (prefs.appId().get() == ActivityLogin.NOT_LOGGED_IN) {
            ActivityLogin_.intent(this).start();
        } else {
            Application_.intent(this).start();
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
