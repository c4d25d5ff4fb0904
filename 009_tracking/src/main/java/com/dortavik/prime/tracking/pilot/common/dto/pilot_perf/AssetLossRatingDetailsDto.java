/*
 * Holds the details of one asset-loss rating on top of the base rating fields, built through the
 * Lombok builder or either constructor; the builder, the all-args constructor and toString cover
 * only the fields declared here, not the inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class AssetLossRatingDetailsDto extends BaseRatingDetailsDto {

  private String empCode;

  private Long pilotDutyId;

  private Long pilotTripId;

  private Long vntId;

  private Long vehicleAssetHandoverId;

  private String vehicleNumber;

  private VehicleAssetHandoverType handoverType;

  private DateTime handoverTimestamp;

  private String assetIdsLost;
}
