/*
 * Hibernate entity for Client_Ware_House, marked @Immutable, so Hibernate ignores changes to
 * loaded instances. Through IPrimeNodeGeo it exposes its id and coordinates as a CLIENT_WAREHOUSE
 * node. It also builds a display name and a unique code from its two codes and its id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNodeGeo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Immutable;

@Setter
@Getter
@ToString
@Immutable
@Entity
@Table(name = "Client_Ware_House")
public class ClientWarehouse implements IPrimeNodeGeo {

  @Id
  private Long id;

  /**
   * The field code maps to the column "name", and clientCode maps to the column "code". Queries
   * must use the column names.
   */
  @Column(name = "name")
  private String code;

  @Column(name = "code")
  private String clientCode;

  @Column(name = "client_id")
  private Integer clientId;

  private Double latitude;

  private Double longitude;

  @Column(name = "radius_meter")
  private Double radiusMeters;

  private Integer pincode;

  /**
   * The address is read from the remarks column.
   */
  @Column(name = "remarks")
  private String address;

  private String service;

  private String city;

  @Column(name = "unloading_duration")
  private Double unloadingDuration;
  
  @Column(name = "is_active")
  private Boolean isActive;
  
  @Column(name = "hub_id")
  private Long hubId;
  
  @Column(name = "updated_by")
  private String updatedBy;

  @Column(name = "created_by")
  private String createdBy;
  
  @Column(name = "new_city")
  private String newCity;
  
  @Column(name = "state_code")
  private String stateCode;
  
  @Column(name = "location_accuracy")
  private String locationAccuracy;
  
  /**
   * UNKNOWN applies only to newly constructed instances. Loaded rows take whatever value is stored
   * in the column.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "location_accuracy_new")
  private ClientWareHouseLocationAccuracy locationAccuracyNew = ClientWareHouseLocationAccuracy.UNKNOWN;
  
  @Column(name = "is_break_bulk_enabled")
  private Boolean isBreakBulkEnabled;
  
  @Column(name = "region_polygon_id")
  private Long regionPolygonId;
  
  @Column(name = "no_entry_applicable")
  private Boolean noEntryApplicable;
  
  @Column(name = "city_code")
  private String cityCode;
  
  /**
   * JPA needs this no-argument constructor to create instances when it loads rows.
   */
  public ClientWarehouse() {}
  
  // Avoids repeating the client code when the warehouse name already contains it.
  public String getDisplayName() {
    // For example, clientCode "AC" with code "AC-WH1" returns "AC-WH1", while code "WH1" gives
    // "AC:WH1". If either value is null, the concatenation writes the text null in its place.
    if (clientCode != null && code != null && code.contains(clientCode) ) {
      return code;
    }
    return clientCode + ":" + code;
  }

  @JsonIgnore
  public String getUniqueCode() {
    // Appending the id separates warehouses that share a display name, for example "AC:WH1:42".
    return this.getDisplayName() + ":" + this.getId();
  }

  /**
   * Because this method is written by hand, Lombok does not generate its own getter for the field.
   * A null value reads as false.
   */
  public boolean getIsBreakBulkEnabled() {
    return isBreakBulkEnabled == Boolean.TRUE;
  }
  
  @Override
  public NodeType getNodeType() {
    return NodeType.CLIENT_WAREHOUSE;
  }

  @Override
  public Long getNodeId() {
    return id;
  }

  @Override
  public Double getLat() {
    return latitude;
  }

  @Override
  public Double getLng() {
    return longitude;
  }
}
