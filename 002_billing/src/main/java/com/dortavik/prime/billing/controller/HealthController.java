/*
 * Provides two GET probes with no path prefix. ping reports liveness and the first active Spring
 * profile. feign returns the service types fetched through CmsServiceClient for the caller's
 * business context.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.client.CmsServiceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

  @Autowired
  private Environment environment;

  @Autowired
  private CmsServiceClient client;

  @RequestMapping(value = "ping", method = RequestMethod.GET)
  public Map<String, String> ping() {
    final Map<String, String> map = new HashMap<>();
    map.put("status", "alive");
    // Only the first active profile is reported. With no active profile, the environment key is
    // left out and the map holds only status.
    if (0 < environment.getActiveProfiles().length) {
      map.put("environment", environment.getActiveProfiles()[0]);
    }
    return map;
  }

  @RequestMapping(value = "feign", method = RequestMethod.GET)
  public Response<List<ServiceType>> feign() {
    // Passes the business context name when it is set and null otherwise, and returns the client's
    // Response unchanged.
    return client.getServiceTypes(
        UserContext.current().getBusinessContext() != null ? UserContext.current().getBusinessContext().name()
            : null);
  }
}
