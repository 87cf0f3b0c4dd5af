/*
 * Hosts the AlloResto extranet in a Crosswalk web view, logs in with stored credentials and prints
 * order tickets through a JavaScript bridge. onCreate reads the credentials from preferences and
 * builds the action bar views, init configures the injected web view and loads the start page, and
 * ResourceClient.onLoadFinished then drives everything else. On each finished load it auto-fills
 * the login form, swaps the right action bar view between the account switcher and the printer
 * button, and records the URL that onBackPressed checks. The counter, the credential fields and
 * the handler are shared between the switch listener, the load callback and onDestroy.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrelia.digicaisse.Actionbar;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Fragments;
import com.fenrelia.digicaisse.IBackCallback;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.Popup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

@EFragment(R.layout.lb_action_2_lines)
public class FragmentAlloRestoXWalk extends Fragment implements IBackCallback {

    @ViewById
    protected ProgressBar progressBar;

    @ViewById
    protected XWalkView webView;

    @Pref
    public Settings_ prefs;

    private final XWalkCookieManager cookieManager = new XWalkCookieManager();

    /**
     * Number of automatic login submissions since the last account choice; switchAccount resets it
     * to 0 and onLoadFinished stops at 1.
     */
    private int counter = 0;
    private TextView txtTitle;
    private Application app;
    private View accountSwitcher;
    private ImageView printer;
    private String alloRestoLogin, alloRestoPassword;
    /**
     * Chooses credentials by the clicked view's String tag; any tag other than "2" or "3" falls to
     * the first account. Cookies and cache are cleared and the counter reset before reloading the
     * login page, so the new credentials are submitted once.
     */
    private final View.OnClickListener switchAccount = view -> {
        final String tag = (String) view.getTag();
        switch (tag) {
            default:
            case "1":
                alloRestoLogin = app.prefs.alloRestoLogin().get();
                alloRestoPassword = app.prefs.alloRestoPassword().get();
                break;
            case "2":
                alloRestoLogin = app.prefs.alloRestoLogin2().get();
                alloRestoPassword = app.prefs.alloRestoPassword2().get();
                break;
            case "3":
                alloRestoLogin = app.prefs.alloRestoLogin3().get();
                alloRestoPassword = app.prefs.alloRestoPassword3().get();
                break;
        }
        cookieManager.removeAllCookie();
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        counter = 0;
        webView.loadUrl("https://www.alloresto.fr/biz_r/extranet_login.php");
    };

    /**
     * The injected script hands the whole page HTML to the "Android" bridge registered in init.
     * evaluateJavascript is used from KitKat on, and older versions run it as a javascript: URL.
     * The view argument is ignored, which lets onLoadFinished call it with null.
     */
    private final View.OnClickListener printTicket = v -> {
        final String javaScript = "javascript:Android.print(document.documentElement.innerHTML);";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(javaScript, null);
        else
            webView.loadUrl(javaScript);
    };

    /**
     * Created on the thread that builds the fragment; it runs the delayed login script, and
     * onDestroy cancels anything still pending.
     */
    private final Handler handler = new Handler();

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; for example O'Neil becomes O\'Neil and stays inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private class ResourceClient extends XWalkResourceClient {

        public ResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(final XWalkView view, final String url) {
        }

        @Override
        public void onLoadFinished(final XWalkView view, final String url) {
            // Stored for onBackPressed, even when this fragment is not the one shown.
            currentURL = url;
            final FragmentManager fm = getFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                final Fragment f = fm.findFragmentById(R.id.min);
                // Only the fragment currently in the R.id.min container touches the progress bar
                // and action bar, so a page finishing behind another screen changes nothing.
                if (f == FragmentAlloRestoXWalk.this) {
                    progressBar.setVisibility(View.GONE);

                    if (url.contains("extranet_login.php")) {
                        // only submit the login form automatically once per chosen account
                        if (counter == 1)
                            return;
                        counter++;

                        final String javaScript = "javascript:document.getElementById('login').value='" + escapeJs(alloRestoLogin) + "';" +
                                "document.getElementById('password').value='" + escapeJs(alloRestoPassword) + "';" +
                                "document.getElementById('login-form').submit()";
                        // The script runs one second after the load finishes rather than
                        // immediately.
                        handler.postDelayed(() -> webView.evaluateJavascript(javaScript, null), 1000);
                    }

                    // On the print page the printer button replaces the account switcher and
                    // printing starts without a click; every other page shows the account
                    // switcher.
                    if (url.contains("print_order.php")) {
                        Bus.post(new Actionbar.Events.SetRight(printer));
                        printTicket.onClick(null);
                    } else
                        Bus.post(new Actionbar.Events.SetRight(accountSwitcher));
                }
            }
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            super.onReceivedSslError(view, callback, error);
            Log.msg("received error ssl");
        }
    }

    ///////////////////////
    /// ANDROID BRIDGE ///
    /////////////////////

    private static class WebAppInterface {
        @JavascriptInterface
        public void print(String orderHtml) {
            // Called by page JavaScript through the "Android" name, with the full document HTML as
            // the order ticket.
            PrinterHelper.printAlloRestoTicket(orderHtml);
        }
    }

    /////////////////////
    /// LIFECYLE HOOKS //
    /////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cookies are accepted before any page loads so the extranet session set by the login form
        // persists.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptFileSchemeCookies(true);

        // The hosting activity is assumed to be this app's Application class; the stored
        // preferences and home button are read from it.
        app = (Application) getActivity();

        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("Allo Resto CrossWalk");

        printer = new ImageView(app);
        printer.setImageResource(R.drawable.sym_keyboard_delete);
        printer.setOnClickListener(printTicket);
        printer.setScaleX(0.6f);
        printer.setScaleY(0.6f);

        String alloRestoLogin2 = app.prefs.alloRestoLogin2().get();
        // The switcher is built only when a second login is stored; otherwise accountSwitcher
        // stays null and that null is what gets posted to the action bar.
        if (!alloRestoLogin2.isEmpty()) {
            accountSwitcher = View.inflate(app, R.layout.actionbar_account_switcher, null);
            // This button asks for confirmation and clears the web cache instead of switching
            // account.
            accountSwitcher.findViewById(R.id.account2).setOnClickListener(v -> {
                Popup.dialog("Cache",
                        "Êtes-vous sûr de vouloir effacer le cache?", "Oui", "Non",
                        () -> webView.clearCache(true));

            });
            accountSwitcher.findViewById(R.id.account3).setOnClickListener(switchAccount);
            accountSwitcher.findViewById(R.id.btnSwitchToItems).setOnClickListener(switchAccount);
            String alloRestoLogin3 = app.prefs.alloRestoLogin3().get();
            // The third-account button is hidden unless a third login is stored.
            if (!alloRestoLogin3.isEmpty())
                accountSwitcher.findViewById(R.id.btnSwitchToOptions).setOnClickListener(switchAccount);
            else
                accountSwitcher.findViewById(R.id.btnSwitchToOptions).setVisibility(View.GONE);
        }
        // The first account is the default until the switcher is used.
        alloRestoLogin = app.prefs.alloRestoLogin().get();
        alloRestoPassword = app.prefs.alloRestoPassword().get();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover lifecycle calls that arrive while no view is injected.
        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks keeps the delayed login script from running on a web view
        // that is being destroyed.
        handler.removeCallbacksAndMessages(null);
        webView.onDestroy();
    }

    @AfterViews
    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        // JavaScript, the resource client and the bridge are all set before loadUrl, so the first
        // page load already reaches onLoadFinished and can call Android.print.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setResourceClient(new ResourceClient(webView));
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.loadUrl(app.getString(R.string.alloresto));
    }

    //////////////////////
    // LIFECYCLE EVENTS //
    //////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An open order is detected by either fragment tag; in that case the left action bar view
        // pops back to it instead of going home.
        final boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null ||
                getFragmentManager().findFragmentByTag("Order_") != null;

        if (!fragOrder) {
            Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, accountSwitcher));
        } else {
            final ViewGroup layout = (ViewGroup) app.findViewById(R.id.flash).findViewById(R.id.start);

            final View v = app.getLayoutInflater().inflate(R.layout.cash_keypad, layout, false);
            v.setOnClickListener(v1 -> Fragments.pop());

            Bus.post(new Actionbar.Events.SetAll(v, txtTitle, accountSwitcher));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean backPressed = false;
        // Returns true only when the back press was handled here: leaving the print page reloads
        // the start page. Any other page returns false.
        if (currentURL.contains("print_order.php")) {
            webView.loadUrl(app.getString(R.string.alloresto));
            backPressed = true;
        }
        return backPressed;
    }

    /**
     * Starts empty so onBackPressed can call contains before the first page has finished loading.
     */
    private String currentURL = "";

}
