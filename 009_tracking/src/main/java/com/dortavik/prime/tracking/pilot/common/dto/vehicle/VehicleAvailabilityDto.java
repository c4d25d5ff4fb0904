package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.athena.utility.enums.NodeType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * This class represents the vehicle availability information
 * It tells where and when a vehicle is available
 */

@Getter
@Setter
public class VehicleAvailabilityDto implements Serializable {

  /**
   * Keep this value fixed while the serialized form stays compatible, because changing it makes
   * earlier serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 9055580097870984244L;

  private String vehicleNumber;
  private NodeType availableNodeType;
  private Long availableNodeId;
  private Double latitude;
  private Double longitude;
  private DateTime availableTime;
  private String clientCode;
  private DateTime nodeReachTime;
}
