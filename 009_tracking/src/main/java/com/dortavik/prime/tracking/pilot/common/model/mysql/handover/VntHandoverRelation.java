/*
 * JPA entity that links a handover id to a vehicle node tracking id and an activity id, each kept
 * as a plain Long column rather than a mapped association.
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
@Table(name = "vnt_handover_relation")
public class VntHandoverRelation extends AbstractEntity {

	private static final long serialVersionUID = 1654060144726L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "handover_id")
	private Long handoverId;

	/**
	 * The vnt_id column maps to the field vehicleNodeTrackingId, so JPQL queries must use the
	 * field name.
	 */
	@Column(name = "vnt_id")
	private Long vehicleNodeTrackingId;

	@Column(name = "activity_id")
	private Long activityId;
}
