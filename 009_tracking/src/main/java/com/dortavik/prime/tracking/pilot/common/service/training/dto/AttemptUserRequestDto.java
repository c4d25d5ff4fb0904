/*
 * Identifies one user in these training requests by a string id and a client key, written as JSON
 * keys id and client_key; unknown properties are ignored on read.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttemptUserRequestDto {

    @JsonProperty(value = "id")
    private String id;

    @JsonProperty(value = "client_key")
    private String clientKey;
}
