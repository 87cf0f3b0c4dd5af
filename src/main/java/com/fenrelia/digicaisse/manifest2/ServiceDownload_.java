/*
 * Subclass started through IntentBuilder_. onCreate gets the DBHelper and wraps its FileInfo DAO
 * in a RuntimeExceptionDao before the service handles any intent, and onDestroy releases the
 * helper.
 */
package com.fenrelia.digicaisse.manifest2;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.FileInfo;

import java.sql.SQLException;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ServiceDownload_ extends ServiceDownload {
    private DBHelper dBHelper_;

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void onCreate() {
        // init_ runs before super.onCreate so that fileInfoDao exists before any intent reaches
        // onHandleIntent.
        init_();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Releases the helper taken in init_, then clears the reference.
        OpenHelperManager.releaseHelper();
        dBHelper_ = null;
        super.onDestroy();
    }

    private void init_() {
        dBHelper_ = OpenHelperManager.getHelper(this, DBHelper.class);
        try {
            fileInfoDao = new RuntimeExceptionDao<FileInfo, String>(dBHelper_.getDao(FileInfo.class));
        } catch (SQLException e) {
            Log.e("ServiceDownload_", "Could not create DAO fileInfoDao", e);
        }
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            // The intent targets ServiceDownload_ rather than the base class, so the subclass with
            // the wired DAO is the one started.
            super(context, ServiceDownload_.class);
        }

    }

}
