/*
 * Lombok data holder for a ticket: generator and generator ticket id, type, subject, body, string
 * metadata and tags.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class BaseTicketDto {
    private String generatorId;
    private String generatorTicketId;
    private String ticketType;
    private String subject;
    private String body;
    private Map<String, String> metadata;
    private List<String> tags;
    /**
     * This is a boxed Boolean, so it stays null unless set rather than defaulting to false.
     */
    private Boolean autoClose;
}
