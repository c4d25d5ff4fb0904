/*
 * Pairs one POD document tracking id with a received flag; the flag is a Boolean wrapper, so it
 * can be null as well as true or false.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"podDocumentTrackingId", "isReceived"})))
@NoArgsConstructor
public class PfnPodDocumentReceivedDTO {
    private Long podDocumentTrackingId;
    private Boolean isReceived;
}
