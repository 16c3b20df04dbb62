/*
 * Opens the app host's start page in a WebView after wiping stored web data, cookies, cache,
 * history and form data, so each launch starts without a previous session.
 */
package pl.fenlenor.lab;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {



    public String webUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        webUserName = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new FenlenorWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webSettings.setJavaScriptEnabled(true);
        // Page JavaScript reaches the WebAppInterface object under the name AndroidInterface;
        // JavaScript must be enabled, as above, for the page to call it.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
        webView.loadUrl("https://" + FenlenorWebViewClient.APP_HOST + "/");
    }
}
