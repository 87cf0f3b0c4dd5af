/*
 * Subclass that fills ManifestManager's injected fields. On construction and on each rebind, it
 * gets the DBHelper through OpenHelperManager, creates fileInfoDao and sets activity when the
 * context is an Activity.
 */
package com.fenrelia.digicaisse.manifest2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.FileInfo;

import java.sql.SQLException;

public final class ManifestManager_ extends ManifestManager {
    private Context context_;
    private DBHelper dBHelper_;

    private ManifestManager_(Context context) {
        context_ = context;
        init_();
    }

    public static ManifestManager_ getInstance_(Context context) {
        // Every call builds a new instance; nothing is cached or shared.
        return new ManifestManager_(context);
    }

    private void init_() {
        dBHelper_ = OpenHelperManager.getHelper(context_, DBHelper.class);
        try {
            fileInfoDao = dBHelper_.getDao(FileInfo.class);
        } catch (SQLException e) {
            // On failure, fileInfoDao keeps its earlier value (null on a new instance), and the
            // error is only logged.
            Log.e("ManifestManager_", "Could not create DAO fileInfoDao", e);
        }
        if (context_ instanceof Activity) {
            activity = (Activity) context_;
        } else {
            // With a non-Activity context, activity stays null on a new instance, or keeps its
            // earlier value after a rebind.
            Log.w("ManifestManager_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
