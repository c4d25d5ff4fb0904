/*
 * A workshop location read from the workshop table. It is exposed through IPrimeNodeGeo as a node
 * of type WORKSHOP, so code that works on nodes can place it by id and coordinates like any other
 * node.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNodeGeo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "workshop")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Workshop implements IPrimeNodeGeo {

  @Id
  private Long id;

  @Column(name = "name")
  private String name;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "address")
  private String address;

  @Override
  public NodeType getNodeType() {
    return NodeType.WORKSHOP;
  }

  /**
   * Hidden from JSON because it only repeats id.
   */
  @Override
  @JsonIgnore
  public Long getNodeId() {
    return id;
  }

  /**
   * Returns the boxed column value as stored, so it is null when latitude is unset.
   */
  @Override
  public Double getLat() {
    return latitude;
  }

  @Override
  public Double getLng() {
    return longitude;
  }
}
