package app.mobile;

import android.content.Context;

import app.printer.data.local.config.ConfigStore;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

import h.a0;
import h.f0;
import h.i0;
import h.j0;
import h.y;
import h.z;

import java.util.LinkedHashMap;

public class AuthInterceptor implements a0 {

  public final Context applicationContext;

  public AuthInterceptor(Context context) {
    this.applicationContext = context.getApplicationContext();
  }

  @Override public j0 a(a0.a chain) {
    f0 request = chain.a();

    try {
      ConfigurationDto configurationDto = ConfigStore.getInstance().getConfiguration(applicationContext);
      String imei = configurationDto != null ? configurationDto.getImei() : null;
      if (imei != null && imei.trim().length() > 0) {
        // rebuild the request with the Authorization header
        z url = request.b;
        String method = request.c;
        i0 body = request.e;
        LinkedHashMap tags;
        if (request.f_3.isEmpty()) {
          tags = new LinkedHashMap<>();
        } else {
          tags = new LinkedHashMap<>(request.f_3);
        }
        y.a headers = request.d_4.c();
        headers.e("Authorization", "Bearer " + imei);
        if (url == null) {
          throw new IllegalStateException("url == null");
        }
        return chain.b(new f0(url, method, headers.c(), body, h.q0.a.H(tags)));
      }
    } catch (Throwable e) {
      // on any failure the original request is sent
    }

    return chain.b(request);
  }
}
