// Stand-in for Crosswalk (org.xwalk:xwalk_core_library), which no registry serves and whose
// native runtime cannot load on a JVM: only the members this project calls, passed on to
// android.webkit.CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    public XWalkCookieManager() {
    }

    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }
}
