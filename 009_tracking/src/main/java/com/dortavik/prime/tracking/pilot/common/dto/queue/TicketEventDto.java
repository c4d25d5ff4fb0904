/*
 * Carries one ticket event: the ticket's identity, type, state and stage, what generated it, when
 * it happened, and free-form string metadata.
 */
package com.dortavik.prime.tracking.pilot.common.dto.queue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Unrecognised JSON properties are skipped rather than failing deserialization, and the no-arg
 * constructor with setters lets Jackson fill the fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TicketEventDto {
    private String id;
    private String eventType;
    private DateTime eventTimestamp;
    private Long ticketId;
    private String generatorKey;
    private Long generatorId;
    private String ticketType;
    private String ticketState;
    private String ticketStage;
    private Map<String, String> metadata;
}
