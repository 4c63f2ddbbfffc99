/*
 * Adds a bearer Authorization header, built from the stored configuration's imei, to each outgoing
 * OkHttp request. The configuration is reloaded through DataManager's config store on every call.
 * If it is missing, the imei is blank, or loading fails with anything other than IOException, the
 * request goes out unchanged.
 */
package app.mobile;

import android.content.Context;

import app.reference.DataManager;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

  public final Context applicationContext;

  public AuthInterceptor(Context context) {
    // Keeps the application context rather than the one passed in, so the interceptor does not
    // hold a shorter-lived context.
    this.applicationContext = context.getApplicationContext();
  }

  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();

    try {
      ConfigurationDto configurationDto = DataManager.instance.getConfigStore().loadConfiguration(applicationContext);
      String imei = configurationDto != null ? configurationDto.getImei() : null;
      // Whitespace-only values count as absent: "  " trims to length 0.
      if (imei != null && imei.trim().length() > 0) {
        // rebuild the request with the Authorization header
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer " + imei).build());
      }
    } catch (IOException e) {
      // a failure of the authorized call itself is the caller's, not resent without the header
      throw e;
    } catch (Throwable e) {
      // on any other failure the original request is sent
    }

    return chain.proceed(request);
  }
}
