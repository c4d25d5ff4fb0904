/*
 * Generic envelope pairing a payload of type T with an integer error code and message, so one
 * class can wrap any payload type.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "response", "appErrorCode", "errorMessage" }) }))
@NoArgsConstructor
public class CmsResponse<T> {

  private T       response;
  private Integer appErrorCode;
  private String  errorMessage;

  // Labels errorMessage as appErrorMessage in the output, e.g. Response{response=null,
  // appErrorCode=500, appErrorMessage='x'}.
  @Override
  public String toString() {
    return "Response{" + "response=" + response +
        ", appErrorCode=" + appErrorCode +
        ", appErrorMessage='" + errorMessage + '\'' +
        '}';
  }

}
