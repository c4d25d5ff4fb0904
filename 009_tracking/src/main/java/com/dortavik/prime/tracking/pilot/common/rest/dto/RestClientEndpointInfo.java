/*
 * Mutable description of one REST endpoint: a lookup key, the endpoint string, a display name and
 * the response type, which must implement ServiceResponse.
 */
package com.dortavik.prime.tracking.pilot.common.rest.dto;

import com.dortavik.prime.tracking.pilot.common.rest.interfaces.ServiceResponse;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RestClientEndpointInfo {

    String key;

    String endpoint;

    String displayName;

    Class<? extends ServiceResponse> responseClass;
}
