/*
 * Persistent row for one item within a handover. It is linked to its handover by the handover_id
 * column and holds the item's name, its marked status and a conflict flag.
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

@Entity
@Table(name = "vehicle_asset_handover_item_v2")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@Getter
@Setter
public class VehicleAssetHandoverItemV2 extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "handover_id")
  private Long vehicleAssetHandoverId;

  @Column(name = "item_name")
  private String itemName;

  /**
   * Stored as a plain string with no enum mapping, so the value is saved exactly as set.
   */
  @Column(name = "marked_status")
  private String markedStatus;

  /**
   * Boxed, so it can be null when never set.
   */
  @Column(name = "is_conflict")
  private Boolean isConflict;

}
