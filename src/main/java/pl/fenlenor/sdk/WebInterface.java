/*
 * Retrofit endpoint that POSTs a WebResult as the JSON request body to /api/results.
 */
package pl.fenlenor.sdk;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface WebInterface {
    @Headers("Accept: application/json")
    @POST("/api/results")
    Call<WebResult> saveResult(@Body WebResult webResult);
}
