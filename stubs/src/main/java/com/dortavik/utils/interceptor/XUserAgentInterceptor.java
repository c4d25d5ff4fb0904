// Stand-in for the maker's utils library: a RestTemplate interceptor that names the calling service
// in the X-User-Agent header of every request (only the members this project calls).
package com.dortavik.utils.interceptor;

import java.io.IOException;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class XUserAgentInterceptor implements ClientHttpRequestInterceptor {

  private final String userAgent;

  public XUserAgentInterceptor(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body,
      ClientHttpRequestExecution execution) throws IOException {
    request.getHeaders().set("X-User-Agent", userAgent);
    return execution.execute(request, body);
  }
}
