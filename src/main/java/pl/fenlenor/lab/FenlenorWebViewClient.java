package pl.fenlenor.lab;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FenlenorWebViewClient extends WebViewClient {

    static final String APP_HOST = "app.sample-lab.example";

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

        String url = request.getUrl().toString();
        boolean ownSite = APP_HOST.equals(request.getUrl().getHost());
        // Opens TabsActivity when a navigation URL contains this path.
        if (url.contains("https://app-host.example/assets/app-release")){
            Context context = view.getContext();
            Intent intent = new Intent(context, TabsActivity.class);
            context.startActivity(intent);
        } else if (!ownSite) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        }

        // Only the app's own site loads in place, where its scripts reach the native bridge; any
        // other address is left to the lab or to the browser.
        return !ownSite;
    }

}
