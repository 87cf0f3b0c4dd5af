/*
 * Hosts a WebView on a partner back-office site, auto-fills and submits stored credentials on
 * login pages, switches between up to three stored accounts, and prints order pages. onCreate
 * builds the action bar views and reads the first account; init, run after view injection, enables
 * JavaScript, installs the client and the "Android" bridge, and loads the start page. Each
 * finished page updates currentURL and the action bar, and on print pages the page HTML goes
 * through the bridge to PrinterHelper. counter and the credential fields are shared between the
 * account switcher and onPageFinished.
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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_webview_new)
public class FragmentAlloRestoNew extends Fragment implements IBackCallback {
    /**
     * Counts login-form auto-submissions; onPageFinished stops at 3 and switchAccount resets it to
     * 0.
     */
    private int counter = 0;
    @Pref
    public Settings_ prefs;
    @ViewById
    protected WebView webView;
    @ViewById
    protected ProgressBar progressBar;
    private String alloRestoLogin;
    private String alloRestoPassword;
    private Application app;
    private ImageView printer;
    private TextView txtTitle;
    private View accountSwitcher;
    /**
     * The clicked button's tag picks the stored pair ("2" gives the second login and password);
     * any other string falls back to the first account.
     */
    private final View.OnClickListener switchAccount = view -> {
        String tag = (String) view.getTag();
        switch (tag) {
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
            default:
                alloRestoLogin = app.prefs.alloRestoLogin().get();
                alloRestoPassword = app.prefs.alloRestoPassword().get();
                break;
        }
        //Clear cookies and bypass the cache before logging in with the selected account
        CookieManager.getInstance().removeAllCookie();
        // Nothing here resets the cache mode, so every later load in this WebView also bypasses
        // the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Resetting the counter lets the new account get its own three auto-fill attempts.
        counter = 0;
        webView.loadUrl("https://partner.just-eat.fr/login");
    };
    /**
     * Sends the whole page HTML to the bridge registered as "Android" in init; API 19+ uses
     * evaluateJavascript, older versions a javascript: URL. onPageFinished calls it with a null
     * view, which works because v is never read.
     */
    private final View.OnClickListener printTicket = new View.OnClickListener() {
        public void onClick(View v) {
            String javascriptCode = "javascript:Android.print(document.documentElement.innerHTML);";
            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(javascriptCode, null);
            } else {
                webView.loadUrl(javascriptCode);
            }
        }
    };
    /**
     * Created on the thread that builds the fragment, so the delayed login script runs on that
     * thread's looper, as WebView calls require.
     */
    private final Handler handler = new Handler();
    /**
     * URL of the last finished page, read by onBackPressed.
     */
    private String currentURL = "";

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be the app's Application class, which supplies prefs, btnGoHome
        // and the action bar; any other activity throws ClassCastException.
        app = (Application) getActivity();
        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        ((TextView) txtTitle).setText("Allo Resto");

        printer = new ImageView(app);
        printer.setImageResource(R.drawable.printer_white);
        printer.setOnClickListener(printTicket);
        printer.setScaleX(0.6f);
        printer.setScaleY(0.6f);
        //Enable cookies
        CookieSyncManager.createInstance(app);
        // createInstance must precede onResume, which calls CookieSyncManager.getInstance().
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String secondAllo = app.prefs.alloRestoLogin2().get();
        // The switcher is built only when a second login is stored; otherwise accountSwitcher
        // stays null and null is posted as the right-hand view.
        if (!secondAllo.isEmpty()) {
            accountSwitcher = View.inflate(app, R.layout.actionbar_account_switcher, null);
            accountSwitcher.findViewById(R.id.btnClearCache).setOnClickListener(v ->
                    Popup.dialog("Cache", "Êtes-vous sûr de vouloir effacer le cache?", "Oui", "Non", () -> webView.clearCache(true))
            );
            accountSwitcher.findViewById(R.id.account1).setOnClickListener(switchAccount);
            accountSwitcher.findViewById(R.id.account2).setOnClickListener(switchAccount);
            String third = app.prefs.alloRestoLogin3().get();
            // An empty third login hides the third account button.
            if (!third.isEmpty()) {
                accountSwitcher.findViewById(R.id.account3).setOnClickListener(switchAccount);
            } else {
                accountSwitcher.findViewById(R.id.account3).setVisibility(View.GONE);
            }
        }
        // Auto-fill starts with the first account until a switch button is clicked.
        alloRestoLogin = app.prefs.alloRestoLogin().get();
        alloRestoPassword = app.prefs.alloRestoPassword().get();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    public void init() {
        // JavaScript is needed both for the login auto-fill and for the print bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebClient());
        webView.addJavascriptInterface(new WebAppInterface(app), "Android");
        webView.loadUrl(app.getString(R.string.url_alloresto));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When an order fragment is present under either tag, the left slot gets a back button
        // that pops this fragment instead of the home button.
        boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null
                || getFragmentManager().findFragmentByTag("Order_") != null;
        if (!fragOrder) {
            Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, accountSwitcher));
        } else {
            ViewGroup left = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
            // Inflated against left for layout params but not attached, so SetAll can place it.
            @SuppressLint("InflateParams") View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, left, false);
            btnGoBack.setOnClickListener(view -> Fragments.pop());
            Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, accountSwitcher));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync runs only while resumed and is stopped in onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        boolean backHandled = false;
        // On a print page, Back returns to the start page; elsewhere false leaves Back to the
        // caller.
        if (currentURL.contains("print_order.php")) {
            webView.loadUrl(app.getString(R.string.url_alloresto));
            backHandled = true;
        }
        return backHandled;
    }

    //Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added for quotes aren't doubled again: a'b
        // becomes a\'b. A null value stays null and is concatenated as the text null.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //region InAppWebClient
    private class InAppWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every navigation inside this WebView.
            return false;
        }

        //Important: Run in an async thread!
        @SuppressWarnings("NullableProblems")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.msg("url", url);
            // Returning null lets the WebView fetch each request itself; the URL is only logged.
            return null;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            currentURL = url;
            @SuppressLint("CommitTransaction")
            FragmentManager fm = getFragmentManager();
            // Callbacks arriving after the fragment is detached or replaced in R.id.main are
            // ignored.
            if (fm == null || fm.isDestroyed()) return;
            Fragment fragment = fm.findFragmentById(R.id.main);
            if (fragment != FragmentAlloRestoNew.this) return;
            progressBar.setVisibility(View.GONE);
            if (url.contains("/login")) {
                //Give up after three login attempts
                if (counter == 3) {
                    return;
                }
                // Switching accounts resets the attempt counter, so the form is auto-filled on at
                // most three login page loads for each selected account.
                counter++;
                // Fills the fields named login and password and submits the page's first form.
                String js = "javascript:document.getElementsByName('login')[0].value='"
                        + escapeJs(alloRestoLogin) + "';document.getElementsByName('password')[0].value='"
                        + escapeJs(alloRestoPassword) + "';document.forms[0].submit()";
                //Fill in and submit the login form after a short delay
                handler.postDelayed(() -> {
                    // The 500 ms delay gives the login page time before the script runs.
                    if (Build.VERSION.SDK_INT >= 19) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl(js);
                    }
                }, 500);
            }
            // Print pages show the printer button and print at once; every other page shows the
            // account switcher.
            if (url.contains("print_order.php")) {
                Bus.post(new Actionbar.Events.SetRight(printer));
                printTicket.onClick(null);
            } else {
                Bus.post(new Actionbar.Events.SetRight(accountSwitcher));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of continuing.
            handler.cancel();
        }
    }
    //endregion

    private static class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Print the page's HTML as an Allo Resto ticket
         */
        @JavascriptInterface
        public void print(String html) {
            // Bridge methods run on a WebView background thread, not the UI thread.
            PrinterHelper.printAlloRestoTicket(html);
        }
    }
}
