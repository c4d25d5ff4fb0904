/*
 * Forwards a user's phone data payload to an external events service. It POSTs the payload to a
 * fixed upload path under a configured base URL, using headers supplied by the caller, and hands
 * back the parsed response body.
 */
package com.dortavik.prime.tracking.pilot.common.service.external.impl;

import com.dortavik.prime.tracking.pilot.common.dto.external.UserPhoneDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.VyomBaseResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.external.VyomExternalService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class VyomExternalServiceImpl implements VyomExternalService {

  @Value("${vyom.events.url}")
  public String VYOM_EVENTS_BASE_URL;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  RestTemplate restTemplate;

  @Override
  public VyomBaseResponseDto uploadUserPhoneData(MultiValueMap<String, String> headers,
      UserPhoneDataDto userPhoneDataDto) {
    // The path is appended without a separator, so the configured base URL must end with "/".
    String url = VYOM_EVENTS_BASE_URL + "api/user/data/upload";
    // This removes the header from the caller's own map, so the change stays visible to the caller
    // after the call.
    headers.remove("accept-encoding");
    HttpEntity<UserPhoneDataDto> request = new HttpEntity(userPhoneDataDto, headers);
    ResponseEntity<VyomBaseResponseDto> s = restTemplate
        .exchange(url, HttpMethod.POST, request, VyomBaseResponseDto.class);
    // Only the body is returned and the status code is not inspected here. An empty reply body
    // gives null.
    return s.getBody();
  }
}
