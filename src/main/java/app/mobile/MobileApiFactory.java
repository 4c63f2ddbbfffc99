package app.mobile;

import android.content.Context;
import android.util.Log;

import app.printer.data.local.config.ConfigStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import app.pulsar.compat.f_2;

import h.d0;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import k.e0;
import k.h_2;
import k.i_2;

public class MobileApiFactory {

  public static MobileV10Api createApi(Context mContext) {
    Context applicationContext = mContext.getApplicationContext();
    d0.a okBuilder = new d0.a();

    Gson gson = new GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create();

    // OkHttp
    okBuilder.y = h.q0.a.e("timeout", 10L, TimeUnit.SECONDS);
    okBuilder.z = h.q0.a.e("timeout", 20L, TimeUnit.SECONDS);
    okBuilder.A = h.q0.a.e("timeout", 20L, TimeUnit.SECONDS);
    okBuilder.a(new RequestIdInterceptor());
    okBuilder.a(new AuthInterceptor(applicationContext));

    try {
      h.r0.a.b logger = new h.r0.a.b() {
        @Override
        public void a(String message) {
          Log.d("PulsarMobile", message);
        }
      };
      h.r0.a loggingInterceptor = new h.r0.a(logger);
      loggingInterceptor.b = h.r0.a.a_2.BASIC;

      // keep the Authorization header out of the log
      Comparator comparator = String.CASE_INSENSITIVE_ORDER;
      TreeSet redactedHeaders = new TreeSet<>(comparator);
      f_2.b(redactedHeaders, loggingInterceptor.a_3);
      redactedHeaders.add("Authorization");
      loggingInterceptor.a_3 = redactedHeaders;

      okBuilder.a(loggingInterceptor);
    } catch (Throwable e) {
      // logging is optional
    }

    String serverUrl = "http://127.0.0.1:8080/";
    ConfigurationDto configurationDto = ConfigStore.getInstance().getConfiguration(applicationContext);
    if (configurationDto != null && configurationDto.getIp() != null && configurationDto.getPort() != null) {
      serverUrl = "http://" + configurationDto.getIp() + ":" + configurationDto.getPort() + "/";
    }


    // Retrofit initialization
    k.z platform = k.z.c;
    List<h_2.a> converterFactories = new ArrayList<>();
    List<k.e_2.a> adapterFactories = new ArrayList<>();

    // Build with serverUrl
    Objects.requireNonNull(serverUrl, "baseUrl == null");
    h.z.a builder = new h.z.a();
    builder.d(null, serverUrl);
    h.z baseUrl = builder.a();
    Objects.requireNonNull(baseUrl, "baseUrl == null");
    List<String> pathSegments = baseUrl.g_3;
    if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
      throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
    }
    // ---- end url builder

    if (gson == null) throw new NullPointerException("gson == null");
    converterFactories.add((h_2.a) Objects.requireNonNull(new k.j0.a.a(gson), "factory == null"));

    // call factory builder
    h.f_2.a callFactory = Objects.requireNonNull(
      (h.f_2.a) Objects.requireNonNull(new d0(okBuilder), "client == null"), "factory == null");
    if (callFactory == null) callFactory = new d0(new d0.a());
    // ---- end factory builder

    Executor callbackExecutor = platform.a();
    List<k.e_2.a> callAdapterFactories = new ArrayList<>(adapterFactories);
    i_2 defaultCallAdapter = new i_2(callbackExecutor);
    List<k.e_2.a> defaultCallAdapterFactories = platform.a
            ? Arrays.asList(new k.e_2.a[]{k.g_2.a, defaultCallAdapter})
            : Collections.singletonList(defaultCallAdapter);
    callAdapterFactories.addAll(defaultCallAdapterFactories);

    List<h_2.a> converterFactorieses = new ArrayList<>(1 + converterFactories.size() + (platform.a ? 1 : 0));
    converterFactorieses.add(new k.c());
    converterFactorieses.addAll(converterFactories);
    converterFactorieses.addAll(platform.a
            ? Collections.singletonList(k.v.a)
            : Collections.emptyList());

    e0 retrofit = new e0(
      callFactory, baseUrl, Collections.unmodifiableList(converterFactorieses),
      Collections.unmodifiableList(callAdapterFactories), callbackExecutor, false);
    // end retrofit build

    Class<MobileV10Api> service = MobileV10Api.class;
    if (!service.isInterface()) {
      throw new IllegalArgumentException("API declarations must be interfaces.");
    }
    Deque<Class<?>> check = new ArrayDeque<>(1);
    check.add(service);
    while (!check.isEmpty()) {
      Class<?> candidate = check.removeFirst();
      if (candidate.getTypeParameters().length != 0) {
        StringBuilder message = new StringBuilder("Type parameters are unsupported on ").append(candidate.getName());
        if (candidate != service) {
          message.append(" which is an interface of ").append(service.getName());
        }
        throw new IllegalArgumentException(message.toString());
      }
      Collections.addAll(check, candidate.getInterfaces());
    }
    if (retrofit.f) {
      k.z platform1 = k.z.c;
      for (Method method : service.getDeclaredMethods()) {
        if (!(platform1.a && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
          retrofit.b(method);
        }
      }
    }
    return (MobileV10Api) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
      new k.d0(retrofit, service));
  }
}
