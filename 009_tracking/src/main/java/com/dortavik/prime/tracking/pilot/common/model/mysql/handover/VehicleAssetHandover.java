/*
 * JPA entity, audited by Envers, for one handover of a vehicle from one user to another, with its
 * type, status, an optional vehicle node tracking id and free-form metadata text. Both users are
 * stored by id only, not as associations. The static converter maps a CreateHandoverDto into a new
 * unsaved instance in INITIATED status and leaves id, vehicleNodeTrackingId and metaData unset.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.handover;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.dto.handover.CreateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "vehicle_asset_handover_v2")
@Audited
public class VehicleAssetHandover extends AbstractEntity {

	private static final long serialVersionUID = 1654060144724L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	@Column(name = "from_user_id")
	private Long fromUserId;

	@Column(name = "to_user_id")
	private Long toUserId;

	@Column(name = "vehicle_node_tracking_id")
	private Long vehicleNodeTrackingId;

	/**
	 * Both enums are stored by constant name, so existing rows depend on those names staying the
	 * same.
	 */
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private VehicleAssetHandoverStatus status;

	@Column(name = "handover_type")
	@Enumerated(EnumType.STRING)
	private VehicleAssetHandoverType handoverType;

	@Column(name = "meta_data")
	private String metaData;

	/**
	 * Calls getFromUser().getId() and getToUser().getId() directly, so a DTO without either user
	 * throws NullPointerException; the id stays null until the database assigns it on insert.
	 */
	@JsonIgnore
	public static VehicleAssetHandover convertToVehicleAssetHandOverModel(
			CreateHandoverDto handoverDtoV2) {

		return VehicleAssetHandover.builder().fromUserId(handoverDtoV2.getFromUser().getId())
				.toUserId(handoverDtoV2.getToUser().getId())
				.vehicleNumber(handoverDtoV2.getVehicleNumber())
				.handoverType(handoverDtoV2.getAssetHandoverType())
				.status(VehicleAssetHandoverStatus.INITIATED).build();
	}

}
