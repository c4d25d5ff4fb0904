/*
 * Describes one document in a reply by its id, name, asset type, expiry timestamp and URL, built
 * either through the builder or through the five-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"documentId", "name", "documentType",
    "expiryTimestamp", "documentUrl"})))
@NoArgsConstructor
public class PilotVehicleDocumentResponseDto {

  private Long documentId;
  private String name;
  private AssetType documentType;
  private Long expiryTimestamp;
  private String documentUrl;
}
