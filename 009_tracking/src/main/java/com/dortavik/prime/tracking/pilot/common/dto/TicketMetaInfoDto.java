/*
 * Metadata for one ticket, keyed by a numeric generator id. Lombok supplies the setters, toString
 * and both constructors, while the getters are hand-written. Unknown JSON properties are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketMetaInfoDto implements Serializable {

    /**
     * A fixed serialization id keeps serialized instances compatible while the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = -2520767140019111231L;

    private Long generatorId;

    private Map<String, String> metaData;

    private Long ticketId;

    public Long getGeneratorId() {
        return generatorId;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public Long getTicketId() {
        return ticketId;
    }
}
