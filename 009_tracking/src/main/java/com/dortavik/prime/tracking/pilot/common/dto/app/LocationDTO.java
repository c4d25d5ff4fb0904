/*
 * A location shown in the pilot app: identity, node type, coordinates, address, contact numbers,
 * coordinator details and a navigate flag. Three constructors fill it from another LocationDTO, a
 * Hub or a FuelPump. The hub and fuel pump constructors set only a few fields and leave the rest
 * null for the caller.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LocationDTO {

  private Long id;
  private NodeType type;
  private String name;
  private String code;
  private Double latitude;
  private Double longitude;
  private String address;
  private String contactNo;
  private String pseContactNo;
  private String coordinatorName;
  private String coordinatorContactNo;
  private String rpClientName;
  private Boolean navigate;

  /**
   * Copies each field in turn; location must not be null. Every field is an immutable type (boxed
   * numbers, String, enum), so the copy shares no mutable state with the source.
   */
  public LocationDTO(LocationDTO location) {
    this.id = location.getId();
    this.type = location.getType();
    this.name = location.getName();
    this.code = location.getCode();
    this.latitude = location.getLatitude();
    this.longitude = location.getLongitude();
    this.address = location.getAddress();
    this.contactNo = location.getContactNo();
    this.pseContactNo = location.getPseContactNo();
    this.coordinatorName = location.getCoordinatorName();
    this.coordinatorContactNo = location.getCoordinatorContactNo();
    this.rpClientName = location.getRpClientName();
    this.navigate = location.getNavigate();
  }
  
  /**
   * Sets only id, code, coordinates and address; type, name, contacts and navigate stay null.
   */
  public LocationDTO(Hub hub) {
    this.id = hub.getId();
    this.code = hub.getCode();
    this.latitude = hub.getLatitude();
    this.longitude = hub.getLongitude();
    this.address = hub.getAddress();
  }

  /**
   * Only the pump's id and address are set; the coordinates stay null.
   */
  public LocationDTO(FuelPump fuelPump) {
    this.id = fuelPump.getId();
    this.address = fuelPump.getAddress();
  }
}
