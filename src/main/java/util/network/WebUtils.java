/*
 * Configures a WebView with JavaScript, DOM storage, file access and an application cache of 8 MB
 * (1024*1024*8 bytes) in the app's cache directory. When the cache hits its quota, the quota is
 * raised to twice the requested size.
 */
package util.network;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class WebUtils {
    public final static int WEB_CACHE_MAX_SIZE      = 1024*1024*8;

    public static void setCacheSettings(WebView web) {
        WebSettings settings = web.getSettings();
        // Cached copies are used even when they have expired; the network is used only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(WEB_CACHE_MAX_SIZE);
        settings.setAppCachePath(web.getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(requiredStorage * 2);
                super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }
        });
    }
}
