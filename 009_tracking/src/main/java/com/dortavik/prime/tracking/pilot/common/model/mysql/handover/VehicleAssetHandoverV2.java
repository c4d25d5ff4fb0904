/*
 * Audited persistent record of a vehicle asset handover between two users, with status and type
 * stored as enum names. The static converter turns a CreateHandoverDtoV2 into a new, unsaved
 * entity, and Hibernate Envers keeps a revision history of later changes.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.handover;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.dto.handover.CreateHandoverDtoV2;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "vehicle_asset_handover_v2")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@Getter
@Setter
@Audited
public class VehicleAssetHandoverV2 extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "from_user_id")
  private Long fromUserId;

  @Column(name = "to_user_id")
  private Long toUserId;

  /**
   * EnumType.STRING stores the constant's name, so renaming a constant breaks reading existing
   * rows, while reordering the constants is harmless.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private VehicleAssetHandoverStatus status;

  @Column(name = "handover_type")
  @Enumerated(EnumType.STRING)
  private VehicleAssetHandoverType handoverType;

  @Column(name = "meta_data")
  private String metaData;

  @JsonIgnore
  public static VehicleAssetHandoverV2 convertToVehicleAssetHandOverModel(CreateHandoverDtoV2 handoverDtoV2){
    return VehicleAssetHandoverV2.builder()
        .fromUserId(handoverDtoV2.getFromUser().getId())
        .toUserId(handoverDtoV2.getToUser().getId())
        .vehicleNumber(handoverDtoV2.getVehicleNumber())
        .handoverType(handoverDtoV2.getAssetHandoverType())
        .status(VehicleAssetHandoverStatus.INITIATED)
        .build();
  }

}
