/*
 * Extends the generic Response with an integer error code. The four-argument constructor passes
 * response, status and message to the parent and keeps the code.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.Response;

import java.beans.ConstructorProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
@NoArgsConstructor
public class ResponseApp<T> extends Response<T> {

  private Integer errorCode;

  @ConstructorProperties({"response", "status", "errorMessage", "errorCode"})
  public ResponseApp(T response, RequestStatus status, String errorMessage, Integer errorCode) {
    super(response, status, errorMessage);
    this.errorCode = errorCode;
  }

  /**
   * Passes null for status and message and leaves errorCode null.
   */
  @ConstructorProperties({"response"})
  public ResponseApp(T response) {
    super(response, null, null);
  }

  /**
   * Sets only the error code; the parent is built by its no-argument constructor.
   */
  @ConstructorProperties({"errorCode"})
  public ResponseApp(Integer errorCode) {
    this.errorCode = errorCode;
  }
}
