/*
 * Embeds a partner web site in a WebView, fills in and submits stored credentials whenever a login
 * page on the partner host finishes loading, and passes page HTML to the printer helper through a
 * JavaScript bridge named "Android". onCreate builds the action bar pieces and loads the first
 * account's credentials; init sets up the WebView and opens the start page; onActivityCreated
 * posts the action bar. The counter field caps auto-login attempts, and currentURL, set each time
 * a page finishes loading, drives back-key handling. When a print_order page loads, the printer
 * icon replaces the account switcher and the page is printed at once.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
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
import org.json.JSONObject;

@EFragment(R.layout.fragment_webview)
public class FragmentAlloResto extends Fragment implements IBackCallback {
	private static final String LOGIN_URL = "https://partner.just-eat.fr/login";
	@ViewById protected ProgressBar progressBar;
	@ViewById protected WebView webView;
	@Pref
	public Settings_ prefs;
	private Application app;
	/**
	 * Auto-login submissions since creation or the last account switch; onPageFinished stops
	 * submitting once it reaches 3.
	 */
	private int counter = 0;
	private TextView txtTitle;
	private ImageView printer;
	private View accountSwitcher;
	/**
	 * Credentials injected by onPageFinished; switchAccount replaces them.
	 */
	private String alloRestoLogin;
	private String alloRestoPassword;
	/**
	 * The clicked button's tag picks the account, with "1" or any unknown tag falling back to the
	 * first. Cookies are cleared so the old session ends, and the counter resets so the new
	 * account gets three fresh login attempts. The cache is disabled before the login page
	 * reloads.
	 */
	private final View.OnClickListener switchAccount = view -> {
		String tag = (String) view.getTag();
		switch (tag) {
			case "1":
			default:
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
		CookieManager.getInstance().removeAllCookie();
		counter = 0;
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(LOGIN_URL);
	};
	/**
	 * Calls the bridge's print with the whole document HTML. evaluateJavascript is used from
	 * KitKat on, a javascript: URL before that. The view argument is ignored, so onPageFinished
	 * can call it with null.
	 */
	private final View.OnClickListener printTicket = v -> {
		String script = "javascript:Android.print(document.documentElement.innerHTML);";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			webView.loadUrl(script);
		}
	};
	/**
	 * Bound to the looper of the thread that builds the fragment; it delays the login script.
	 */
	private final Handler handler = new Handler();
	private String currentURL = "";

	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be this app's Application activity, or the cast fails.
		app = (Application) getActivity();
		
		// Prepare the actionbar
		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Allo Resto");
		
		printer = new ImageView(app);
		printer.setImageResource(R.drawable.printer_white);
		printer.setOnClickListener(printTicket);
		printer.setScaleX(.6f);
		printer.setScaleY(.6f);
		
		// The sync manager must exist before onResume and onPause call getInstance.
		CookieSyncManager.createInstance(app);
		CookieManager.getInstance().setAcceptCookie(true);
		
		// The switcher is built only when a second login is stored. Otherwise accountSwitcher
		// stays null and null is posted to the action bar.
		String alloRestoLogin2 = app.prefs.alloRestoLogin2().get();
		if (!alloRestoLogin2.isEmpty()) {
			// Set every account buttons
			accountSwitcher = View.inflate(app, R.layout.actionbar_account_switcher, null);
			accountSwitcher.findViewById(R.id.btnClearCache).setOnClickListener(v -> Popup.dialog("Cache", "Êtes-vous sûr de vouloir effacer le cache?", "Oui", "Non", () -> webView.clearCache(true)));
			accountSwitcher.findViewById(R.id.account1).setOnClickListener(switchAccount);
			accountSwitcher.findViewById(R.id.account2).setOnClickListener(switchAccount);
			String alloRestoLogin3 = app.prefs.alloRestoLogin3().get();
			if (!alloRestoLogin3.isEmpty()) {
				accountSwitcher.findViewById(R.id.account3).setOnClickListener(switchAccount);
			} else {
				accountSwitcher.findViewById(R.id.account3).setVisibility(View.GONE);
			}
		}
		alloRestoLogin = app.prefs.alloRestoLogin().get();
		alloRestoPassword = app.prefs.alloRestoPassword().get();
		
	}
	@SuppressLint("SetJavaScriptEnabled")
	@AfterViews
	public void init() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.setWebViewClient(new InAppWebClient());
		// The name "Android" must match the Android.print calls in the injected scripts.
		webView.addJavascriptInterface(new WebAppInterface(app), "Android");
		webView.loadUrl(app.getString(R.string.url_alloresto));
	}
	
	@Override
	public void onActivityCreated(
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A fragment tagged "Order" or "Order_" means this screen was opened from an order.
		boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null || getFragmentManager().findFragmentByTag("Order_") != null;
		if(!fragOrder) {
			// We are in normal mode
			Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, accountSwitcher));
		} else {
			// Opened from an order: the left button goes back instead of home
			ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
			View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
			btnGoBack.setOnClickListener(view -> Fragments.pop());
			Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, accountSwitcher));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	@Override
	public void onPause() {
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}
	
	private boolean isSameOrigin(String url, String reference) {
		Uri uri = Uri.parse(url);
		Uri ref = Uri.parse(reference);
		// Compares scheme and host only, ignoring case, port and path. A URL with no scheme or
		// host, such as a relative path, gives false.
		return uri.getScheme() != null && uri.getHost() != null
				&& uri.getScheme().equalsIgnoreCase(ref.getScheme())
				&& uri.getHost().equalsIgnoreCase(ref.getHost());
	}
	
	private boolean isPartnerPage(String url) {
		// A null URL is never a partner page.
		return url != null && (isSameOrigin(url, LOGIN_URL) || isSameOrigin(url, app.getString(R.string.url_alloresto)));
	}
	
	@Override
	public boolean onBackPressed() {
		boolean backKeyIntercepted = false;
		// Consumes the back key only on a print page, returning to the start page; false lets the
		// caller handle it.
		if(currentURL.contains("print_order.php")) {
			webView.loadUrl(app.getString(R.string.url_alloresto));
			backKeyIntercepted = true;
		}
		return backKeyIntercepted;
	}
	
	private static class WebAppInterface {
		Context mContext;
		WebAppInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void print(String html) {
			// JavascriptInterface methods run on a WebView thread, not the UI thread.
			PrinterHelper.printAlloRestoTicket(html);
		}
	}
	
	private class InAppWebClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(
				WebView view, String url) {
			Log.msg("shouldOverrideUrlLoading url", url);
			// Returning false lets the WebView load every link itself; both overloads cover older
			// and newer API levels.
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(
				WebView view, WebResourceRequest request) {
			Log.msg("shouldOverrideUrlLoading2 request", request);
			return false;
		}
		
		@Override
		public void onLoadResource(
				WebView view, String url) {
			Log.msg("onLoadResource url", url);
			super.onLoadResource(view, url);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {
			Log.msg("shouldInterceptRequest url", url);
			return super.shouldInterceptRequest(view, url);
		}
		
		@Nullable @Override
		public WebResourceResponse shouldInterceptRequest(
				WebView view, WebResourceRequest request) {
			Log.msg("shouldInterceptRequest request", request);
			return super.shouldInterceptRequest(view, request);
		}
		
		@Override
		public void onPageFinished(
				WebView webView, String url) {
			// Stored before the visibility checks, so back handling sees the latest page even when
			// another fragment is shown.
			currentURL = url;
			FragmentManager fm = getFragmentManager();
			// Stops when detached or when another fragment fills R.id.main, so action bar events
			// don't overwrite another screen.
			if (fm == null || fm.isDestroyed()) {
				return;
			}
			Fragment fragment = fm.findFragmentById(R.id.main);
			if (fragment != FragmentAlloResto.this) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			if (url.contains("/login") && isPartnerPage(url)) {
				// Give up auto-login after three attempts
				if (counter == 3) {
					return;
				}
				counter++;
				// JSONObject.quote wraps each value in double quotes and escapes it, so quotes in
				// a password don't break the script.
				final String login = "javascript:document.getElementsByName('login')[0].value=" + JSONObject.quote(alloRestoLogin) + ";document.getElementsByName('password')[0].value=" + JSONObject.quote(alloRestoPassword) + ";document.forms[0].submit()";
				// The script runs 500 ms after the page finishes loading.
				handler.postDelayed(() -> {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.evaluateJavascript(login, null);
					} else {
						webView.loadUrl(login);
					}
				}, 500);
			}
			// A print page shows the printer icon and prints immediately.
			if (url.contains("print_order.php")) {
				Bus.post(new Actionbar.Events.SetRight(printer));
				printTicket.onClick(null);
			} else {
				Bus.post(new Actionbar.Events.SetRight(accountSwitcher));
			}
		}
		
		@Override
		public void onReceivedSslError(
				WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load.
			handler.cancel();
		}
	}
}
