/*
 * Shows a web page in a WebView with JavaScript enabled, loading the "url" extra or a fixed
 * default address when it is null or empty. A progress dialog is shown from creation until the
 * first page finishes, and lifecycle callbacks report to analytics and the application's pause and
 * resume hooks.
 */
package com.fenrinia.familysafety.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.gpstracking.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

	private WebView webView;
	private Context context;

	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.context = this;

		// The dialog is shown before the content view. onPageFinished fires for every page, so the
		// isShowing check makes later calls do nothing.
		this.progressDialog = ProgressDialog.show(this, null, this.getString(R.string.loading));
		this.setContentView(R.layout.webview_layout);
		this.webView = (WebView) this.findViewById(R.id.webview);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportMultipleWindows(false);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (WebViewActivity.this.progressDialog != null && WebViewActivity.this.progressDialog.isShowing()) {
					WebViewActivity.this.progressDialog.dismiss();
				}
			}
		});

		String url = this.getIntent().getStringExtra("url");

		if (url == null || TextUtils.isEmpty(url)) {
			url = "http://www.portal.example";
		}

		this.webView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
		Analytics.trackEvent("open", "webview_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.onActivityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.onActivityResumed();
	}
}
