package pl.fenlenor.lab;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FenlenorWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

        String url = request.getUrl().toString();
        // Opens TabsActivity when a navigation URL contains this path.
        if (url.contains("https://app-host.example/assets/app-release")){
            Context context = view.getContext();
            Intent intent = new Intent(context, TabsActivity.class);
            context.startActivity(intent);
        }

        // Returning false lets the WebView load the URL itself as well.
        return false;
    }

}
