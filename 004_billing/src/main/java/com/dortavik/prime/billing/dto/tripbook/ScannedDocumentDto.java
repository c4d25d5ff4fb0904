/*
 * Holds one scanned document's IDs, name, URL, description, grNumber, and its approval, dispatch
 * and receipt flags with Joda timestamps; Lombok generates the getters, setters, toString, builder
 * and constructors.
 */
package com.dortavik.prime.billing.dto.tripbook;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder()
@AllArgsConstructor()
@NoArgsConstructor()
public class ScannedDocumentDto {

    private Long id; // scanned document ID
    private Long documentId;
    private String documentName;
    /**
     * These flags are boxed Booleans and may be null, so callers must check for null before
     * unboxing them.
     */
    private Boolean isAvailable;
    private Boolean hasBeenApproved;
    private Boolean hasBeenDispatched;
    private Boolean hasBeenReceived;
    private DateTime approvedTimestamp;
    private DateTime dispatchedTimestamp;
    private DateTime receivedTimestamp;
    private String description;
    private String grNumber;
    private String documentUrl;

}
