/*
 * Carries two lists of field names, one to mark as required and one as not required.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@Getter
@Builder
public class ConfigRequirementUpdateDto {
    List<String> requiredFieldNames;

    List<String> notRequiredFieldNames;
}
