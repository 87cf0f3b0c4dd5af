/*
 * Shows the update page from R.string.url_update in a WebView and downloads APK links through
 * DownloadManager. The web client starts a download only for .apk URLs whose host, or the current
 * page's host, matches the update URL's host, and it shows an indeterminate progress dialog. A
 * receiver registered between onStart and onStop waits for download completion and dismisses the
 * dialog. It then looks up the download's status and, on success, opens the file with the
 * package-archive install intent; otherwise it shows an error popup.
 */
package com.fenrelia.digicaisse.settings;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_update)
public class FragmentUpdate extends Fragment {

    @ViewById
    protected WebView webView;

    @ViewById
    protected ProgressBar progressBar;

    @SystemService
    protected DownloadManager dm;

    /**
     * Created in init and shown by startDownload; the receiver dismisses it.
     */
    private ProgressDialog progressDialog;

    private class InAppWebClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Check if it's an APK file
            if(url.endsWith(".apk") && (isUpdateHost(view.getUrl()) || isUpdateHost(url))) {
                //Start the download of the APK file
                startDownload(url);
            }
            // Returning false lets the WebView load the URL as well, so navigation continues
            // whether or not a download started.
            return false;
        }

        @Override public void onPageFinished(WebView webView, String url) { }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    public void init() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Merci de patienter pendant le téléchargement, cela peut prendre quelques minutes selon la vitesse de votre connexion...");
        progressDialog.setIndeterminate(true);

        // JavaScript is enabled for the update page, which is why the lint warning is suppressed
        // on init.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebClient());
        webView.loadUrl(getActivity().getString(R.string.url_update));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so completions arriving while the fragment is
        // stopped are not delivered here.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(receiver);
        super.onStop();
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                progressDialog.dismiss();

                // Only the id carried by the broadcast is queried, so the cursor holds at most
                // that download's row.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                        // COLUMN_LOCAL_URI gives the saved file's URI, which is passed to the
                        // installer with the APK MIME type.
                        columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String uriString = c.getString(columnIndex);

                        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(uriString),
                                        "application/vnd.android.package-archive")

                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(promptInstall);

                    }
                    else {
                        Popup.dialog("Téléchargement", "Une erreur s'est produite pendant le téléchargement.");
                    }
                }
                // Closed whether or not a row was found.
                c.close();
            }
        }
    };

    /**
     * Returns false for a null URL or one with no host; hosts are compared ignoring case.
     */
    private boolean isUpdateHost(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        String updateHost = Uri.parse(getActivity().getString(R.string.url_update)).getHost();
        return host != null && host.equalsIgnoreCase(updateHost);
    }

    private void startDownload(String fileUrl) {

        Uri downloadUri = Uri.parse(fileUrl);

        // The last path segment becomes the file name in the public Downloads directory, e.g. a
        // URL ending in /app-2.apk is saved as app-2.apk.
        String strFileName = downloadUri.getLastPathSegment();

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strFileName);

        this.dm.enqueue(request);
        progressDialog.show();
    }
}
