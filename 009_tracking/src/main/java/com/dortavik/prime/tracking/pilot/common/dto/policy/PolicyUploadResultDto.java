/*
 * Result of a policy upload as a success flag plus string-keyed messages, with value-based equals
 * and hashCode from Lombok.
 */
package com.dortavik.prime.tracking.pilot.common.dto.policy;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
public class PolicyUploadResultDto {
    private Map<String, String> message;
    private Boolean isSuccessful;
}
