package com.dortavik.prime.billing.config;

import com.dortavik.prime.billing.interceptor.AuthenticationInterceptor;
import com.dortavik.prime.billing.interceptor.RequestContextInterceptor;
import com.dortavik.prime.billing.interceptor.RestClientLoggingInterceptor;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web setup the finance library was to bring: every request outside the unauthenticated paths
 * (oauth2.unauthenticated.paths, the ones the resource server lets through, and Boot's /error)
 * first gets its business context from the Business header, then its user context from the
 * OAuth2 sign-in. RequestContextListener (a ServletRequestListener bean, registered by Boot)
 * clears the context when the request ends. Also the RestTemplate of the plain REST calls, which
 * logs each call.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

  @Value("${oauth2.unauthenticated.paths}")
  private String[] unauthenticatedPaths;

  @Autowired
  private RequestContextInterceptor requestContextInterceptor;

  @Autowired
  private AuthenticationInterceptor authenticationInterceptor;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(requestContextInterceptor)
        .excludePathPatterns(unauthenticatedPaths).excludePathPatterns("/error");
    registry.addInterceptor(authenticationInterceptor)
        .excludePathPatterns(unauthenticatedPaths).excludePathPatterns("/error");
  }

  @Bean
  public RestTemplate restTemplate(RestClientLoggingInterceptor restClientLoggingInterceptor) {
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.setInterceptors(Collections.singletonList(restClientLoggingInterceptor));
    return restTemplate;
  }
}
