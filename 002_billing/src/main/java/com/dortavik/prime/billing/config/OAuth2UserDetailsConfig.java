/*
 * Post-processes every bean after it is initialized, but only changes RemoteTokenServices, giving
 * it a custom access token converter. Every other bean comes back unchanged. The converter first
 * builds the authentication as usual. It then rebuilds it with a copy of the request parameters,
 * extended by the user-detail entries found in the token check's response map.
 */
package com.dortavik.prime.billing.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;

/**
 * AuthenticationInterceptor reads the user's email, mobile, first_name and last_name from the
 * OAuth2 request parameters: the token check's answer carries them, and this converter copies
 * them there (a plain DefaultAccessTokenConverter keeps only the client id).
 */
@Configuration
public class OAuth2UserDetailsConfig implements BeanPostProcessor {

  /**
   * These keys are looked up in the check-token response. A key that is absent or null there is
   * simply not added.
   */
  private static final List<String> USER_DETAILS = Arrays.asList("email", "mobile", "first_name", "last_name");

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) {
    if (bean instanceof RemoteTokenServices) {
      ((RemoteTokenServices) bean).setAccessTokenConverter(new DefaultAccessTokenConverter() {
        @Override
        public OAuth2Authentication extractAuthentication(Map<String, ?> map) {
          OAuth2Authentication authentication = super.extractAuthentication(map);
          // Copied into a new HashMap so the extra entries can be added. For example, a response
          // holding an email and a null mobile adds only email.
          Map<String, String> parameters = new HashMap<>(authentication.getOAuth2Request().getRequestParameters());
          for (String detail : USER_DETAILS) {
            if (map.get(detail) != null) {
              // String.valueOf turns non-string values, such as a numeric mobile, into text.
              parameters.put(detail, String.valueOf(map.get(detail)));
            }
          }
          // createOAuth2Request gives a new request carrying these parameters, and the original
          // user authentication is kept as is.
          return new OAuth2Authentication(authentication.getOAuth2Request().createOAuth2Request(parameters),
              authentication.getUserAuthentication());
        }
      });
    }
    return bean;
  }
}
