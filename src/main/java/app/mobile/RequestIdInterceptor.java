/*
 * Tags every outgoing request with a fresh random UUID in X-Request-ID and forces JSON Accept and
 * Content-Type headers, replacing any values already set.
 */
package app.mobile;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestIdInterceptor implements Interceptor {
  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    String requestId = UUID.randomUUID().toString();

    // rebuild the request with the request id and JSON headers
    return chain.proceed(request.newBuilder()
        .header("X-Request-ID", requestId)
        .header("Accept", "application/json")
        .header("Content-Type", "application/json; charset=utf-8")
        .build());
  }
}
