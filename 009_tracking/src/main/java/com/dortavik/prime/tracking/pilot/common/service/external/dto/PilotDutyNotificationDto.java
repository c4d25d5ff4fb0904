/*
 * Mutable carrier for a pilot id, an event timestamp and an event name, with plain getters and
 * setters. Lombok's @ToString generates a string form that lists all three fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.external.dto;

import lombok.ToString;

@ToString
public class PilotDutyNotificationDto {

    private Long pilotId;

    private Long eventTimestamp;

    private String event;

    public Long getPilotId() {
        return pilotId;
    }

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public String getEvent() {
        return event;
    }

    public void setPilotId(final Long pilotId) {
        this.pilotId = pilotId;
    }

    public void setEventTimestamp(final Long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public void setEvent(final String event) {
        this.event = event;
    }
}
