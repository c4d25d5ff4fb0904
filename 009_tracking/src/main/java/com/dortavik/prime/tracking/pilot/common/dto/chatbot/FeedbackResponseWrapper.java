/*
 * Wraps feedback submit results with a SUCCESS or FAILURE status and optional error details. The
 * Lombok constructor takes errorMessage before errorCode, while the hand-written four-argument one
 * takes errorCode first. Their signatures differ, so both compile.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FeedbackResponseWrapper {


  private List<FeedbackSubmitResponse> response;
  private RequestStatus status;
  private String errorMessage;
  private Integer errorCode;

  /**
   * Failure-style shortcut: response and errorCode stay null.
   */
  public FeedbackResponseWrapper(RequestStatus status, String errorMessage) {
    this.status = status;
    this.errorMessage = errorMessage;
  }

  /**
   * The annotation maps parameters to property names in this order, so property-based construction
   * such as Jackson's fills the right fields.
   */
  @ConstructorProperties({"response", "status", "errorCode", "errorMessage"})
  public FeedbackResponseWrapper(List<FeedbackSubmitResponse> response, RequestStatus status, Integer errorCode,
      String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.status = status;
    this.response = response;
  }


  public enum RequestStatus {
    SUCCESS, FAILURE
  }

}
