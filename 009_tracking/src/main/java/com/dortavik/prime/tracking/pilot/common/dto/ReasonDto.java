/*
 * Describes a reason with its sub-reason, client-facing wording, custom text and category. Lombok
 * adds a builder, accessors, both constructors and toString. When JSON is read into this class,
 * any property without a matching field is ignored instead of causing an error.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Setter(value = AccessLevel.PUBLIC)
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@ToString(callSuper = true)
public class ReasonDto {
    private Long id;
    private String reason;
    private String subReason;
    private String clientFacingReason;
    private String clientFacingSubReason;
    private String customReason;
    private ReasonCategory reasonCategory;
}
