/*
 * Describes one outgoing HTTP call for a Connection: the URL, method, extra headers, body, URI
 * template values and expected response type.
 */
package com.dortavik.prime.tracking.pilot.common.rest.dto;

import com.dortavik.prime.tracking.pilot.common.rest.enums.HttpMethod;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import org.springframework.core.ParameterizedTypeReference;

@AllArgsConstructor
@Data
@Builder
@ToString
public class Event<T> {

  private String url;
  private HttpMethod httpMethod;
  private Map<String, String> httpHeaders;
  private Object payload;
  private Object[] uriVariables;

  private Class<T> responseTypeClass;
  /**
   * When this is non-null, RestTemplateConnection uses it in preference to responseTypeClass.
   */
  private ParameterizedTypeReference<T> responseTypeRef;

}
