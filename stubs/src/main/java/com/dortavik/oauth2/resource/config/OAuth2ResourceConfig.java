// Stand-in for the maker's OAuth2 resource-server library: resource-server setup: bearer tokens checked at the SSO server's check_token URL, method security on (only the members this project calls).
package com.dortavik.oauth2.resource.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;

@Configuration
@EnableResourceServer
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class OAuth2ResourceConfig extends ResourceServerConfigurerAdapter {

  @Value("${oauth2.check-token.url:http://127.0.0.1:9999/oauth/check_token}")
  private String checkTokenUrl;

  @Value("${oauth2.client.id:prime-billing}")
  private String clientId;

  @Value("${oauth2.client.secret:}")
  private String clientSecret;

  /**
   * Paths listed in oauth2.unauthenticated.paths (comma separated) are served without a token.
   */
  @Value("${oauth2.unauthenticated.paths:/ping,/unauth/**,/static/**}")
  private String[] unauthenticatedPaths;

  @Bean
  public RemoteTokenServices remoteTokenServices() {
    RemoteTokenServices tokenServices = new RemoteTokenServices();
    tokenServices.setCheckTokenEndpointUrl(checkTokenUrl);
    tokenServices.setClientId(clientId);
    tokenServices.setClientSecret(clientSecret);
    return tokenServices;
  }

  @Override
  public void configure(ResourceServerSecurityConfigurer resources) {
    resources.tokenServices(remoteTokenServices()).stateless(true);
  }

  @Override
  public void configure(HttpSecurity http) throws Exception {
    http.csrf().disable()
        .authorizeRequests()
        .antMatchers(unauthenticatedPaths).permitAll()
        .anyRequest().authenticated();
  }
}
