/*
 * Generic envelope that pairs a payload with a status and an error message; unknown JSON
 * properties are ignored when reading. success stores the payload with SUCCESS and no error
 * message, while failure sets FAILURE and a message and leaves the payload null.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Response<T> {

  private T response;
  private RequestStatus status;
  private String errorMessage;

  /**
   * Leaves response null; failure builds its result through this constructor.
   */
  public Response(RequestStatus status, String errorMessage) {
    this.status = status;
    this.errorMessage = errorMessage;
  }

  public static <T> Response<T> success(T response) {
    return new Response<>(response, RequestStatus.SUCCESS, null);
  }

  public static <T> Response<T> failure(String errorMessage) {
    return new Response<>(RequestStatus.FAILURE, errorMessage);
  }

  public enum RequestStatus {
    SUCCESS, FAILURE, INVALID_REQUEST
  }
}
