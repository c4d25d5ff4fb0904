/*
 * Envelope with the same three property names as CmsResponse but a fixed
 * PrimeBillingPodDocumentResponse payload, so it maps without generic type information.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "response", "appErrorCode", "errorMessage" }) }))
@NoArgsConstructor
@ToString
public class PrimeBillingPodDocumentDto {

  PrimeBillingPodDocumentResponse response;
  Integer appErrorCode;
  String errorMessage;
}
