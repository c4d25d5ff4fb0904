/*
 * Carries the settings for one REST call, addressed by a host key and a path rather than a full
 * URL. It also holds flags for fail-fast, authentication and retry, an optional token and the
 * expected response type. Lombok generates the constructor, accessors and builder, while toString
 * is written by hand.
 */
package com.dortavik.prime.tracking.pilot.common.rest.dto;

import com.dortavik.prime.tracking.pilot.common.rest.enums.HttpMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.core.ParameterizedTypeReference;

@AllArgsConstructor
@Data
@Builder
public class Request<T> {

  private String hostKey;
  private String path;

  private HttpMethod httpMethod;

  private HttpEntity httpEntity;

  private Class<T> responseTypeClass;
  private ParameterizedTypeReference<T> responseTypeRef;

  /**
   * Boxed, so it stays null when the builder leaves it unset, and callers must treat null
   * separately from false.
   */
  private Boolean failFast;

  private Boolean isAuthenticated;

  private Boolean retry;

  private Object[] uriVariables;

  private String token;

  // Headers and token are masked so they never end up in logs.
  @Override
  public String toString() {
    // The token value is never appended, only a placeholder. uriVariables is appended as an array
    // object, so its default object string shows rather than its elements.
    return new StringBuilder().append("Request(hostKey=").append(getHostKey()).append(", path=").append(getPath())
        .append(", httpMethod=").append(getHttpMethod()).append(", httpHeaders=").append("[Filtered]")
        .append(", httpEntity=").append(getHttpEntity()).append(", responseTypeClass=")
        .append(getResponseTypeClass()).append(", responseTypeRef=").append(getResponseTypeRef())
        .append(", failFast=").append(getFailFast()).append(", isAuthenticated=").append(getIsAuthenticated())
        .append(", retry=").append(getRetry()).append(", uriVariables=").append(getUriVariables())
        .append(", token=").append("[Filtered]").append(")").toString();
  }

}
