// Stand-in for the maker's oauth2 resource library: SsoService, the client of the SSO service
// (only the members this project calls). It asks the SSO server at ${login.base.url} for a token.
package com.dortavik.oauth2.resource.service;

import com.dortavik.oauth2.resource.controller.Response;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class SsoService {

  private final RestTemplate restTemplate = new RestTemplate();

  @Value("${login.base.url}")
  private String ssoUrl;

  /**
   * POSTs the login to {ssoUrl}/token and returns the SSO answer: the token in getResponse() and
   * status SUCCESS, or, when the SSO server refuses the login, no token, status FAILURE and its
   * message.
   */
  public Response<String> getUserAccessToken(String userName, String password) {
    Map<String, String> login = new HashMap<>();
    login.put("username", userName);
    login.put("password", password);
    try {
      return restTemplate.exchange(ssoUrl + "/token", HttpMethod.POST, new HttpEntity<>(login),
          new ParameterizedTypeReference<Response<String>>() {
          }).getBody();
    } catch (HttpStatusCodeException e) {
      return new Response<>(null, "FAILURE", e.getStatusCode() + " " + e.getResponseBodyAsString());
    }
  }
}
