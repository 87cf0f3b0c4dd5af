/*
 * Hosts a web page in a WebView that logs in automatically with credentials kept in preferences,
 * lets the user switch among up to three stored accounts, and prints order tickets through a
 * JavaScript bridge. onCreate builds the action-bar title, printer icon and optional account
 * switcher, and onActivityCreated hands them to the action bar through Bus together with either a
 * home button or a back button. Each finished page load fills and submits the login form once per
 * visit to the logon page. On an order-details page it swaps the switcher for the printer icon and
 * prints at once. Printing runs a script that passes the page's third container element to the
 * Android interface, which forwards it to PrinterHelper.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

/**
 * Loader class for ChronoResto page, switches between login/password accounts, enables printing bills
 */

@EFragment(R.layout.fragment_webview)
public class FragmentChronoResto extends Fragment {
    //==============================================================================================
    //region Injected views and fields
    //==============================================================================================

    @ViewById
    protected ProgressBar progressBar;

    @ViewById
    protected WebView webView;

    @Pref
    public Settings_ prefs;

    //endregion

    //==============================================================================================
    //region Fields
    //==============================================================================================

    private Application app;
    private TextView txtTitle;
    /**
     * Stays null when no second login is stored, so the action bar then receives null in place of
     * a switcher.
     */
    private View accountSwitcher;
    private ImageView printer;

    /**
     * Credentials of the account in use; set from the first account in onCreate and replaced by
     * switchAccount.
     */
    private String chronoRestoLogin;
    private String chronoRestoPassword;
    /**
     * Main-thread handler used to delay the auto-login script after a page finishes loading.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the login script is queued for the current logon page and cleared on any other page
     * or on an account switch, so a logon page shown again after a submit is not refilled and
     * resubmitted in a loop.
     */
    private boolean loginAttempted;

    //endregion

    //==============================================================================================
    //region Lifecycle
    //==============================================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be this app's Application type, or this cast throws.
        app = (Application) getActivity();
        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("PagesJaunes Resto");
        printer = new ImageView(app);
        printer.setImageResource(R.drawable.printer_white);
        printer.setOnClickListener(printTicket);
        printer.setScaleX(0.6f);
        printer.setScaleY(0.6f);
        // CookieSyncManager must exist before onResume and onPause call getInstance; cookies are
        // accepted so the login session lasts across page loads.
        CookieSyncManager.createInstance(app);
        CookieManager.getInstance().setAcceptCookie(true);
        String chronoRestoLogin2 = app.prefs.chronoRestoLogin2().get();
        // The switcher is built only when a second login exists, and its third entry is hidden
        // when no third login is stored.
        if (!chronoRestoLogin2.isEmpty()) {
            accountSwitcher = View.inflate(app, R.layout.actionbar_account_switcher, null);
            accountSwitcher.findViewById(R.id.account1).setOnClickListener(switchAccount);
            accountSwitcher.findViewById(R.id.account2).setOnClickListener(switchAccount);
            String chronoRestoLogin3 = app.prefs.chronoRestoLogin3().get();
            if (!chronoRestoLogin3.isEmpty()) {
                accountSwitcher.findViewById(R.id.account3).setOnClickListener(switchAccount);
            } else {
                accountSwitcher.findViewById(R.id.account3).setVisibility(View.GONE);
            }
        }
        chronoRestoLogin = app.prefs.chronoRestoLogin().get();
        chronoRestoPassword = app.prefs.chronoRestoPassword().get();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    public void init() {
        // JavaScript is needed both by the auto-login script and by the print bridge registered
        // under the name Android.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebClient());
        webView.addJavascriptInterface(new WebAppInterface(app), "Android");
        webView.loadUrl(app.getString(R.string.url_chronoresto));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When an order fragment is present, the left button pops back to it instead of going
        // home.
        boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null ||
                getFragmentManager().findFragmentByTag("Order_") != null;
        if (!fragOrder)
            Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, accountSwitcher));
        else {
            ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
            View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
            btnGoBack.setOnClickListener(v -> Fragments.pop());
            Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, accountSwitcher));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the fragment is resumed.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    //endregion

    //==============================================================================================
    //region JS interface for printing
    //==============================================================================================

    private static class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Print the ticket content sent by the web page
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void print(String content) {
            // Called by the page script on a WebView background thread, not the UI thread, with
            // the HTML of the chosen container.
            PrinterHelper.printChronoRestoTicket(content);
        }
    }


    //endregion

    //==============================================================================================
    //region Actions
    //==============================================================================================

    private final View.OnClickListener switchAccount = v -> {
        // Each account view carries its number as a string tag; any tag other than "2" or "3"
        // selects the first account.
        String tag = (String) v.getTag();
        switch (tag) {
            case "2":
                chronoRestoLogin = app.prefs.chronoRestoLogin2().get();
                chronoRestoPassword = app.prefs.chronoRestoPassword2().get();
                break;
            case "3":
                chronoRestoLogin = app.prefs.chronoRestoLogin3().get();
                chronoRestoPassword = app.prefs.chronoRestoPassword3().get();
                break;
            case "1":
            default:
                chronoRestoLogin = app.prefs.chronoRestoLogin().get();
                chronoRestoPassword = app.prefs.chronoRestoPassword().get();
                break;
        }
        // Removing all cookies ends the current session, and resetting loginAttempted lets
        // onPageFinished fill in the new credentials when the logon page loads.
        CookieManager.getInstance().removeAllCookie();
        loginAttempted = false;
        webView.loadUrl("https://extranet.chronoresto.fr/Account/LogOn");
    };

    private final View.OnClickListener printTicket = view -> {
        // Index 2 selects the third element with class container; the script runs in the page and
        // calls the print bridge.
        String js = "javascript:Android.print(document.getElementsByClassName('container')[2].innerHTML);";
        // evaluateJavascript exists from KitKat on; older versions run the same javascript: URL
        // through loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webView.evaluateJavascript(js, null);
        else webView.loadUrl(js);
    };

    //endregion

    //==============================================================================================
    //region Helpers
    //==============================================================================================

    private class InAppWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {

            FragmentManager fm = getFragmentManager();
            // Page loads can finish after the fragment is detached or its manager is destroyed, so
            // those callbacks are ignored.
            if (fm == null || fm.isDestroyed()) return;
            Fragment fragment = fm.findFragmentById(R.id.main);
            if (fragment != FragmentChronoResto.this) return; // only act while this fragment is displayed
            progressBar.setVisibility(View.GONE);
            if (url.contains("/Account/LogOn") && !loginAttempted) {
                loginAttempted = true;
                // credentials are quoted as JS string literals so that quotes in them can't break the script
                final String login = "javascript:document.getElementById('UserName').value=" + JSONObject.quote(chronoRestoLogin)
                        + ";document.getElementById('Password').value=" + JSONObject.quote(chronoRestoPassword)
                        + ";document.getElementById('RememberMe').checked=true;document.forms[0].submit()";
                // postDelayed runs the login script 500 ms later on the main thread, with the same
                // KitKat split as printTicket.
                handler.postDelayed(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript(login, null);
                    else webView.loadUrl(login);
                }, 500);
            } else if (!url.contains("/Account/LogOn")) loginAttempted = false;
            // On an order-details page the printer icon replaces the switcher and the ticket
            // prints at once; printTicket ignores its view argument, so passing null is harmless.
            if (url.contains("/Orders/Details/")) {
                Bus.post(new Actionbar.Events.SetRight(printer));
                printTicket.onClick(null);
            } else Bus.post(new Actionbar.Events.SetRight(accountSwitcher));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load rather than proceeding.
            handler.cancel();
        }

    }

    //endregion

}
