// Stand-in for Crosswalk (org.xwalk:xwalk_core_library), which no registry serves and whose
// native runtime cannot load on a JVM: only the members this project calls, passed on to the settings
// of the android.webkit.WebView inside XWalkView.
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {

    private final WebSettings settings;

    XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }
}
