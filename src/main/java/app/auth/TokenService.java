/*
 * Retrofit interface that POSTs a refresh token as the request body to the relative path token
 * with caller-supplied headers, returning a Call of TokenResponse.
 */
package app.auth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {
    @POST("token")
    Call<TokenResponse> requestToken(@HeaderMap Map<String, String> headers, @Body String refreshToken);
}
