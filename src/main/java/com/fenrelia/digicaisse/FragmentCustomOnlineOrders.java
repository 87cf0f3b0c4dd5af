/*
 * Shows an online-orders web page inside the app, loaded from the customOnlineOrdersURL preference
 * into a WebView with JavaScript and cookies enabled. InAppWebClient keeps every navigation in the
 * WebView, hides the progress bar when a page finishes loading, and cancels loads that raise a
 * certificate error. The action bar gets a home button, or a back button when an Order fragment
 * exists. Cookie syncing is started in onResume and stopped in onPause, so it runs only while the
 * fragment is in the foreground.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_webview)
public class FragmentCustomOnlineOrders extends Fragment {

	private Application app;

    @Pref
    public Settings_ prefs;
	
	@ViewById
    protected WebView webView;
	@ViewById
	protected ProgressBar progressBar;
	
	private TextView txtTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();

		txtTitle = (TextView)View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Commandes en ligne");
		
		// The sync manager must be created here before onResume and onPause call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(app);
        CookieManager.getInstance().setAcceptCookie(true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@AfterViews
    public void init() {
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebClient());
        // The URL is read from preferences each time the views are set up, so a changed setting
        // applies the next time the fragment opens.
        webView.loadUrl(app.prefs.customOnlineOrdersURL().get());
	}
	
	private class InAppWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself instead of handing it to
			// another app.
			return false;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Fires for every finished page, but the bar is never shown again, so it stays hidden
			// for later navigations.
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops loading any page whose certificate check fails, and no error is
			// shown.
			handler.cancel();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same check as the current-orders screen: when an Order fragment exists, a back
		// button that pops this fragment replaces the home button.
		boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null || getFragmentManager().findFragmentByTag("Order_") != null;
		if (!fragOrder) {
			Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
		} else {
			ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
			View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
			btnGoBack.setOnClickListener(view -> Fragments.pop());
			Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, Actionbar.EMPTY));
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
}
