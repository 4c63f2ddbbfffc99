package app.mobile;

import h.a0;
import h.f0;
import h.i0;
import h.j0;
import h.y;
import h.z;

import java.util.LinkedHashMap;
import java.util.UUID;

public class RequestIdInterceptor implements a0 {
  @Override public j0 a(a0.a chain) {
    f0 request = chain.a();
    String requestId = UUID.randomUUID().toString();

    // rebuild the request with the request id and JSON headers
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
    headers.e("X-Request-ID", requestId);
    headers.e("Accept", "application/json");
    headers.e("Content-Type", "application/json; charset=utf-8");
    if (url == null) {
      throw new IllegalStateException("url == null");
    }

    return chain.b(new f0(url, method, headers.c(), body, h.q0.a.H(tags)));
  }
}
