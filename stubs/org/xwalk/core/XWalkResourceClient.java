// Stand-in for Crosswalk (org.xwalk:xwalk_core_library), which no registry serves and whose
// native runtime cannot load on a JVM: only the members this project calls or overrides. XWalkView
// calls it from the WebViewClient and WebChromeClient of its android.webkit.WebView.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /**
     * By default the page with the certificate error is not loaded.
     */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
