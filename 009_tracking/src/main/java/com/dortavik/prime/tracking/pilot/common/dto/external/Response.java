/*
 * Wraps a single FeedbackResponse under the property name response; unlike CmsResponse it has no
 * error code or message, and its constructor takes one argument.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackResponse;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "response" }) }))
@NoArgsConstructor
@Setter
@Getter
public class Response {

  FeedbackResponse response;

}
