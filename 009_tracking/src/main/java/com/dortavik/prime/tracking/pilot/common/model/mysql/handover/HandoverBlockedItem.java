/*
 * JPA entity, audited by Hibernate Envers, for one item blocked during a vehicle handover: the
 * vehicle number, the handover row it belongs to, the kind of item, a status and a ticket id.
 * Lombok generates the accessors, the constructors and the builder, and the static factory uses
 * that builder to create rows that start in BLOCKED status.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.handover;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.HandoverBlockedItemStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.HandoverBlockedItemName;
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
@Table(name = "handover_blocked_item")
@Entity
@Audited
public class HandoverBlockedItem extends AbstractEntity {

	private static final long serialVersionUID = 1654060144723L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	/**
	 * Held as a plain id rather than a mapped relation, so loading this entity never loads the
	 * handover row.
	 */
	@Column(name = "handover_id")
	private Long vehicleAssetHandoverId;

	/**
	 * Stored as the enum constant's name, so renaming a constant stops existing rows from reading
	 * back.
	 */
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private HandoverBlockedItemStatus status;

	@Column(name = "item")
	@Enumerated(EnumType.STRING)
	private HandoverBlockedItemName item;

	@Column(name = "ticket_id")
	private Long ticketId;

	/**
	 * Builds an unsaved row with a null id, which the database fills on insert through IDENTITY
	 * generation; status is fixed to BLOCKED and the arguments are copied as given, nulls
	 * included.
	 */
	@JsonIgnore
	public static HandoverBlockedItem getNewBlockedItemInstance(
			final String vehicleNumber, final Long vehicleAssetHandoverId,
			final HandoverBlockedItemName itemName, final Long ticketId) {

		return HandoverBlockedItem.builder().vehicleNumber(vehicleNumber)
				.vehicleAssetHandoverId(vehicleAssetHandoverId).status(HandoverBlockedItemStatus.BLOCKED)
				.item(itemName).ticketId(ticketId).build();
	}
}
