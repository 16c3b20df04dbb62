/*
 * Lets JavaScript running in a WebView store the user's name, email and a credential string in the
 * app's private "webApp" preferences, each under its own key. The three setters work the same way
 * and differ only in the key they write.
 */
package pl.fenlenor.lab;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
        /**
         * This context is used only to open the "webApp" preferences file.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setAndroidUsername(String webAppUsername) {

            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    "webApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("webAppUsername", webAppUsername);
            editor.apply();

        }

        @JavascriptInterface
        public void setAndroidEmail(String webAppEmail) {

            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    "webApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("webAppEmail", webAppEmail);
            editor.apply();

        }

        @JavascriptInterface
        public void setAndroidCred(String webAppCred) {

            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    "webApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("webAppCred", webAppCred);
            editor.apply();

        }
    }
