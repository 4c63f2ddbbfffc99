/*
 * Builds the MobileV10Api Retrofit client with a Gson converter and an OkHttp client. Its
 * interceptors run in the order they are added: request id headers, then the Authorization header,
 * then logging, which sees both. The base URL is read from the stored configuration once, when the
 * api is created, so a changed ip or port only applies to a newly created api. The Authorization
 * header, by contrast, is looked up on every request.
 */
package app.mobile;

import android.content.Context;
import android.util.Log;

import app.reference.DataManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MobileApiFactory {

  public static MobileV10Api createApi(Context mContext) {
    Context applicationContext = mContext.getApplicationContext();
    OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

    // Nulls are written into request bodies, and lenient parsing accepts loosely formed JSON in
    // responses.
    Gson gson = new GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create();

    // OkHttp
    okBuilder.connectTimeout(10L, TimeUnit.SECONDS);
    // Slow responses get twice the connect timeout: 20 seconds to read or write against 10 to
    // connect.
    okBuilder.readTimeout(20L, TimeUnit.SECONDS);
    okBuilder.writeTimeout(20L, TimeUnit.SECONDS);
    okBuilder.addInterceptor(new RequestIdInterceptor());
    okBuilder.addInterceptor(new AuthInterceptor(applicationContext));

    try {
      HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
          Log.d("PulsarMobile", message);
        }
      };
      HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
      // BASIC logs only request and response lines, so the redaction matters only if the level is
      // raised.
      loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

      // keep the Authorization header out of the log
      loggingInterceptor.redactHeader("Authorization");

      okBuilder.addInterceptor(loggingInterceptor);
    } catch (Throwable e) {
      // logging is optional
    }

    String serverUrl = "http://127.0.0.1:8080/";
    ConfigurationDto configurationDto = DataManager.instance.getConfigStore().loadConfiguration(applicationContext);
    if (configurationDto != null && configurationDto.getIp() != null && configurationDto.getPort() != null) {
      serverUrl = "http://" + configurationDto.getIp() + ":" + configurationDto.getPort() + "/";
    }


    // Retrofit initialization
    return new Retrofit.Builder()
        .baseUrl(serverUrl)
        .client(okBuilder.build())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(MobileV10Api.class);
  }
}
