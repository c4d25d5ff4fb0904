/*
 * JPA entity for the vehicle_asset table. Each row describes one kind of asset that a vehicle
 * handover can include, with its name, type, url, cost and whether it is mandatory.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.handover;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "vehicle_asset")
public class VehicleAsset extends AbstractEntity {

  /**
   * With IDENTITY generation the database assigns the key on insert, so a newly built object has a
   * null id until it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;

  /**
   * The enum is stored by constant name in the column named type, so renaming a VehicleAssetType
   * constant leaves existing rows unreadable.
   */
  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private VehicleAssetType vehicleAssetType;

  private String url;
  private Integer cost;

  /**
   * This is a Boolean wrapper, so an unset value is null and callers must check it before
   * unboxing.
   */
  @Column(name = "is_mandatory")
  private Boolean isMandatory;

}
