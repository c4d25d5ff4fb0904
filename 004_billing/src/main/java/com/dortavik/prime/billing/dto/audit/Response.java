/*
 * Generic reply wrapper holding a status code, a typed payload, a SUCCESS or FAILURE status and
 * error text; unknown JSON properties are skipped when it is deserialized.
 */
package com.dortavik.prime.billing.dto.audit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Response<T> {
  int statusCode;
  private T response;
  private RequestStatus status;
  private String errorMessage;

  public enum RequestStatus {SUCCESS, FAILURE}
}
