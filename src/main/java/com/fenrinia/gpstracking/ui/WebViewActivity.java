/*
 * Shows a web page inside the app in one WebView, with a loading dialog up until the first page
 * finishes. The address comes from the launching intent's "url" extra, with a fixed fallback
 * address. Every link the page follows loads in the same view. Analytics sessions follow onStart
 * and onStop, and ZmApplication is told when the screen becomes visible or hidden.
 */
package com.fenrinia.gpstracking.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends ZmActivity {

    /**
     * ProgressDialog shown while the page loads
     */
    private ProgressDialog dialog = null;

    /**
     * The current context
     */
    private Context context;

    private WebView webView;

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(WebViewActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        context = this;
        // Shown before the layout is set; onPageFinished below dismisses it, or onDestroy.
        dialog = ProgressDialog.show(this, null, getString(R.string.loading));
        setContentView(R.layout.webview_layout);

        webView = (WebView) findViewById(R.id.webview);

        // JavaScript is on for the loaded pages; multiple windows are turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView and returns true, so navigation never
                // leaves the activity.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire for each page loaded. After the first dismissal
                // isShowing is false, so later pages skip this. A failure to dismiss is logged
                // rather than thrown.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.error(this.getClass().getName(), "WebViewActivity - onPageFinished() - Dismiss ProgressDialog.");
                    }
                }
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A missing or empty "url" extra falls back to the fixed address.
        if (url == null || TextUtils.isEmpty(url))
            url = "http://www.tracker.example";
        webView.loadUrl(url);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "webview_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityVisible();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the activity is destroyed, so it does
        // not outlive its window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
