/*
 * JPA entity for one asset line in a vehicle handover, linked by handover id, with the asset id, a
 * responsible user id, a free-text marked status and a conflict flag. Unlike the other handover
 * entities here, it has no Envers @Audited annotation, so its changes get no audit history.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "vehicle_asset_handover_item_v2")
public class VehicleAssetHandoverItem extends AbstractEntity {

	private static final long serialVersionUID = 1654060144725L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "handover_id")
	private Long vehicleAssetHandoverId;

	@Column(name = "item_name")
	private String itemName;

	@Column(name = "vehicle_asset_id")
	private Long vehicleAssetId;

	@Column(name = "responsible_user_id")
	private Long responsibleUserId;

	@Column(name = "marked_status")
	private String markedStatus;

	/**
	 * Boxed Boolean, so a row can hold null as well as true or false.
	 */
	@Column(name = "is_conflict")
	private Boolean isConflict;

}
