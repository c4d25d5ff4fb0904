/*
 * Carries one user's SSO group, hub id and a map telling, for each management permission, whether
 * it is granted. Lombok generates the builder, both constructors, the accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.PilotManagementPermission;
import com.dortavik.prime.tracking.pilot.common.enums.UserSsoGroup;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@Builder
@NoArgsConstructor
@ToString
public class PilotManagementMetadata {
    private UserSsoGroup group;
    private Long hubId;
    private Map<PilotManagementPermission, Boolean> permissionMap;

}
