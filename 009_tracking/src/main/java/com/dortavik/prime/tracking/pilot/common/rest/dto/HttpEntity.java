package com.dortavik.prime.tracking.pilot.common.rest.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Body and extra headers of a Request. The headers are merged over the Authorization header and
 * are left out of toString so they never end up in logs.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class HttpEntity {

  @ToString.Exclude
  private Map<String, String> headers;

  private Object body;

}
