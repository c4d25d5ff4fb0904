/*
 * Lists required document names, the LR flag and the POD requirement, with Lombok adding public
 * accessors over package-private fields.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.PodRequirement;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RequiredDocumentDto {

  List<String> requiredDocumentNames;

  /**
   * Boxed, so null (unset) is distinct from false.
   */
  Boolean isLrRequired;

  PodRequirement podRequirement;
}
