// Stand-in for the maker's distributed library: Feign configuration that passes the caller's Authorization header on to the called service (only the members this project calls).
package com.dortavik.distributed.config;

import feign.RequestInterceptor;
import javax.servlet.http.HttpServletRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AuthorizationFeignClientConfig {

  private static final String AUTHORIZATION = "Authorization";

  /**
   * Copies the Authorization header of the request being served, if any, onto the Feign call.
   */
  @Bean
  public RequestInterceptor authorizationRequestInterceptor() {
    return template -> {
      ServletRequestAttributes attributes =
          (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      if (attributes == null) {
        return;
      }
      HttpServletRequest request = attributes.getRequest();
      String authorization = request.getHeader(AUTHORIZATION);
      if (authorization != null) {
        template.header(AUTHORIZATION, authorization);
      }
    };
  }
}
