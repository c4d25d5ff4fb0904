/*
 * Carries a ticket's id, URL, type and status as a mutable value, built by builder or constructor
 * and readable from JSON.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The ConstructorProperties names follow the constructor's parameter order, so JSON
 * deserialization can use that constructor, and unknown JSON fields are ignored instead of
 * failing.
 */
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@ConstructorProperties({"ticketId", "ticketUrl",
        "ticketType", "ticketStatus"})))
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class TicketInfo {
    private Long ticketId;

    private String ticketUrl;

    private String ticketType;

    private String ticketStatus;
}
