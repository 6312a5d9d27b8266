/*
 * Full-screen WebView that loads the "url" extra after passing it through
 * ActionManager.signatureWapUrl. It exposes a DoJSAction bridge to page script under the name
 * "maiquan" and keeps navigation to the starting host inside the view. Bridge callbacks either
 * close the screen or forward an action string to ActionManager, with the "logo" extra appended
 * after "|".
 */
package me.weiwei.person;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.ActionManager;

public class InnerWebActivity extends BaseActivity {

    WebView mWeb;
    
    /**
     * Callbacks from page script through DoJSAction; publish does nothing here.
     */
    DoJSAction.JSListener mListener = new DoJSAction.JSListener() {
        @Override
        public void publish(String id) {
        }

        @Override
        public void back() {
            finish();
        }

        @Override
        public void doAction(String action) {
            // The page's action gets "|" and the logo extra appended: an action "a" with logo "b"
            // becomes "a|b".
            ActionManager.doAction(InnerWebActivity.this, action + "|" + getIntent().getStringExtra("logo"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @SuppressLint("JavascriptInterface")
    void initView() {
        setContentView(R.layout.activity_inner_web);
        mWeb = (WebView) findViewById(R.id.webview);
        mWeb.addJavascriptInterface(new DoJSAction(this, mListener), "maiquan");
        mWeb.getSettings().setJavaScriptEnabled(true);
        // webview缓存
        WebSettings settings = mWeb.getSettings();
        // Cached content is used whenever present, even if stale, and the network only when
        // nothing is cached. The app cache starts at 8 MB in the app's cache directory.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(8*1024*1024);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Each time the cache limit is hit, the quota is raised to twice the needed size;
                // 10 MB needed gives a 20 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
                super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }
        });
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the opened page's own site stays here with the page's bridge; other sites
                // open in the browser.
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra("url")).getHost())) {
                    view.loadUrl(url);
                } else {
                    ActionManager.doAction(InnerWebActivity.this, ActionManager.ACTION_TYPE_OPEN_BROWSER + "|" + url);
                }
                // Returning true in both branches means the WebView never navigates on its own;
                // same-host pages are loaded explicitly above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading indicator after the first page finishes; later loads leave it
                // hidden.
                findViewById(R.id.progress).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        String url = getIntent().getStringExtra("url");
        mWeb.loadUrl(ActionManager.signatureWapUrl(url));
    }

    public static void launch(Context context, String url, String logo) {
        Intent intent = new Intent(context, InnerWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("logo", logo);
        // NEW_TASK lets a context that is not an activity start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    } 
    

}
