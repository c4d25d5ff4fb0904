/*
 * Payload with a nullable isLrRequired flag and a list of required document names; for the boxed
 * Boolean field Lombok generates getIsLrRequired and setIsLrRequired.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "isLrRequired", "requiredDocumentNames" }) }))
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PrimeBillingPodDocumentResponse {

  Boolean isLrRequired;
  List<String> requiredDocumentNames;
}
