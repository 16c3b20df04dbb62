/*
 * Posts one WebResult of twelve figures, six per foot, to the web app. send returns at once, and
 * the caller learns the outcome only from the lab's log.
 */
package pl.fenlenor.sdk;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends the analyzer's averaged results to the web app (WebInterface.saveResult), asynchronously,
 * with the e-mail and credential as HTTP Basic. The address is the system property
 * fenlenor.web.url (ending in '/'), by default the web app's host; the outcome goes to the lab's log.
 */
public class WebResultController {
    public void send(String email, String cred,
                     double leftStepLength, double leftStepTime, double leftCadence, double leftSpeed,
                     double leftPronation, double leftSupination,
                     double rightStepLength, double rightStepTime, double rightCadence, double rightSpeed,
                     double rightPronation, double rightSupination) {
        // Credentials.basic encodes the email and credential as an HTTP Basic Authorization value.
        String auth = Credentials.basic(email, cred);
        // The interceptor rebuilds every outgoing request of this client with that header set.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", auth).build()))
                .build();
        // Retrofit rejects a base URL that does not end in '/', so the system property must keep
        // the trailing slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("fenlenor.web.url", "https://app.sample-lab.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WebResult webResult = new WebResult(leftStepLength, leftStepTime, leftCadence, leftSpeed,
                leftPronation, leftSupination, rightStepLength, rightStepTime, rightCadence, rightSpeed,
                rightPronation, rightSupination);
        // enqueue returns at once, and one of the two callbacks below runs when the call ends.
        retrofit.create(WebInterface.class).saveResult(webResult).enqueue(new Callback<WebResult>() {
            @Override
            public void onResponse(Call<WebResult> call, Response<WebResult> response) {
                // isSuccessful holds for status codes 200 to 299; any other code means the server
                // answered but refused.
                if (response.isSuccessful()) {
                    FenlenorLab.getInstance().log("Web: zapisano wyniki dla " + email);
                } else {
                    FenlenorLab.getInstance().log("ERROR: aplikacja web odrzuciła wyniki (HTTP " + response.code() + ")");
                }
            }

            @Override
            public void onFailure(Call<WebResult> call, Throwable t) {
                // Runs on a network error or when the request or response cannot be converted, and
                // logs the throwable's text.
                FenlenorLab.getInstance().log("ERROR: problem z wysłaniem wyników: " + t);
            }
        });
    }
}
