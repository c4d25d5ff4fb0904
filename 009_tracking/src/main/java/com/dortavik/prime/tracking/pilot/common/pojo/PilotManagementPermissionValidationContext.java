/*
 * Abstract base for validation contexts; subclasses reach its private metadata only through the
 * generated getter and setter.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class PilotManagementPermissionValidationContext {
    private PilotManagementMetadata metadata;
}
