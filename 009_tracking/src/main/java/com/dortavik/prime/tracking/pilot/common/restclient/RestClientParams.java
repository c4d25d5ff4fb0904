/*
 * Carrier for one REST call's settings, built through the Lombok builder or the two constructors
 * and read through getters.
 */
package com.dortavik.prime.tracking.pilot.common.restclient;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * All arguments of one IPrimeRestClient.execute call. A null retry counts as true.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RestClientParams<T> {

  private String url;

  private HttpMethod httpMethod;

  private HttpHeaders httpHeaders;

  private Object payload;

  private Class<T> responseTypeClass;

  /**
   * Alternative to responseTypeClass for generic response types such as lists, whose element type
   * a Class cannot carry.
   */
  private ParameterizedTypeReference<T> responseTypeRef;

  private boolean failFast;

  private boolean isAuthenticated;

  private Boolean retry;

  private boolean disableResponseLogs;

  private String token;

  private List<Object> uriVariables;

  /**
   * Written by hand with the get prefix; the other two accessors below follow the same pattern for
   * primitive booleans.
   */
  public boolean getFailFast() {
    return failFast;
  }

  public boolean getIsAuthenticated() {
    return isAuthenticated;
  }

  public boolean getDisableResponseLogs() {
    return disableResponseLogs;
  }
}
