/*
 * Maps a hub row onto the node interfaces used for geographic lookups. Every hub reports itself as
 * a PITSTOP node whose node id is the row id, and exposes its latitude and longitude through
 * getLat and getLng. Identity and hashing rest on id alone.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNodeGeo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "Hub")
@Getter
@Setter
public class Hub implements IPrimeNodeGeo {

  /**
   * Not generated, so the id must be set before persisting; equals and hashCode dereference it and
   * throw NullPointerException while it is null.
   */
  @Id private Long id;

  @Column(name = "hub_code")
  private String code;

  private Double latitude;

  private Double longitude;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "hub_available")
  private Boolean hubAvailable;

  @Column(name = "helpline_number")
  private String helpLineNumber;

  @Column(name = "gstin")
  private String gstin;

  @Column(name = "city")
  private String city;

  @Column(name = "pitstop_email_id")
  private String pitstopEmailId;

  @Column private Long pincode;

  private String address;

  @Override
  public NodeType getNodeType() {
    return NodeType.PITSTOP;
  }

  @Override
  @JsonIgnore
  public Long getNodeId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Hub hub = (Hub) o;
    return id.equals(hub.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Returns only the hub code, which may be null.
   */
  @Override
  public String toString() {
    return code;
  }

  @Override
  public Double getLat() {
    return latitude;
  }

  @Override
  public Double getLng() {
    return longitude;
  }

  /**
   * Builds a fresh DTO from id and code each call, and is kept out of JSON output.
   */
  @JsonIgnore
  public NodeDto getNodeDto() {
    return new NodeDto(getNodeId(), NodeType.PITSTOP, getCode());
  }
}
