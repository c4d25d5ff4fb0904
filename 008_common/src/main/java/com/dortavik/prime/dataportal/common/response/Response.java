/*
 * Generic response wrapper that holds a payload, a status and an error message. It can be built
 * with a builder or with either constructor.
 */
package com.dortavik.prime.dataportal.common.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Response<T> {

  T response;
  RequestStatus status;
  String errorMessage;

  /**
   * For error replies: the response payload stays null.
   */
  public Response(RequestStatus status, String errorMessage) {
    this.status = status;
    this.errorMessage = errorMessage;
  }

  public enum RequestStatus {
    SUCCESS,
    FAILURE,
    INVALID_REQUEST
  }
}
