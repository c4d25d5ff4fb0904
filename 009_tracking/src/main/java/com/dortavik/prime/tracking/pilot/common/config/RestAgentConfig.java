/*
 * Builds two RestAgent beans that differ only in the RestTemplate that carries their calls: the
 * default one, or the one qualified as having a 10-second timeout. Both beans get their setup from
 * getRestClientSource, which bundles the shared ObjectMapper, a token fetcher backed by the SSO
 * service, and one endpoint entry for each RestEndpoint constant it handles. Each bean method
 * calls init on its agent before returning it, so callers receive an agent that is ready to use.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.enums.RestEndpoint;
import com.dortavik.prime.tracking.pilot.common.rest.RestAgent;
import com.dortavik.prime.tracking.pilot.common.rest.dto.RestClientEndpointInfo;
import com.dortavik.prime.tracking.pilot.common.rest.dto.RestClientSource;
import com.dortavik.prime.tracking.pilot.common.rest.interfaces.RestClientTokenFetcher;
import com.dortavik.prime.tracking.pilot.common.service.SSOSuperTokenFetcherService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestAgentConfig {

  @Autowired private ObjectMapper objectMapper;

  @Autowired private RestTemplate restTemplate;

  @Autowired
  @Lazy
  private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

  // Config variables

  @Value("${vehicle.internalurl}")
  private String vehicleTrackingBaseUrl;

  @Value("${login.base.url}")
  private String ssoUrl;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplateWith10SecTimeout;

  @Bean
  public RestAgent restAgent() {
    final RestAgent restAgent = new RestAgent();
    restAgent.init(getRestClientSource(restTemplate));
    return restAgent;
  }

  @Bean
  @Qualifier("restAgent_with_10s_timeout")
  public RestAgent restAgentWith10sTimeout() {
    final RestAgent restAgent = new RestAgent();
    restAgent.init(getRestClientSource(restTemplateWith10SecTimeout));
    return restAgent;
  }

  /**
   * Endpoints are keyed by the enum constant name; for example, VEHICLE_TRACKING maps to the
   * vehicle.internalurl property, so callers pass that name as the host key.
   */
  private RestClientSource getRestClientSource(RestTemplate restTemplate) {
    final RestClientSource source = new RestClientSource();
    source.setObjectMapper(objectMapper);
    source.setRestTemplate(restTemplate);
    source.setTokenFetcher(ssoSuperTokenFetcherService);
    System.out.println("====>" + ssoUrl);
    // This anonymous fetcher replaces the one set just above. Every token request, including the
    // forced revalidation after an authorization error, goes to getSsoToken with the same validate
    // flag.
    source.setTokenFetcher(
        new RestClientTokenFetcher() {
          @Override
          public String getToken(boolean validate) {
            return ssoSuperTokenFetcherService.getSsoToken(validate);
          }
        });

    for (final RestEndpoint endpoint : RestEndpoint.values()) {
      RestClientEndpointInfo info = null;
      switch (endpoint) {
        case VEHICLE_TRACKING:
          info =
              RestClientEndpointInfo.builder()
                  .displayName(endpoint.getDisplayName())
                  .key(endpoint.name())
                  .endpoint(vehicleTrackingBaseUrl)
                  .build();
          break;
        case SSO_SERVICE:
          info =
              RestClientEndpointInfo.builder()
                  .displayName(endpoint.getDisplayName())
                  .key(endpoint.name())
                  .endpoint(ssoUrl)
                  .build();
          break;
      }
      // Constants without a case above leave info null and get no entry, so a request that uses
      // their name as a host key is sent to that name itself as the URL.
      if (null != info) {
        source.registerEndpoint(info);
      }
    }
    return source;
  }
}
