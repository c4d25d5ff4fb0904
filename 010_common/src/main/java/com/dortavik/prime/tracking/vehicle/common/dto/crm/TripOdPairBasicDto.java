package com.dortavik.prime.tracking.vehicle.common.dto.crm;

import java.math.BigInteger;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A trip with its origin-destination route; properties are named as the query's column aliases.
 */
@Data
@NoArgsConstructor
public class TripOdPairBasicDto {

  private BigInteger trip_id;
  private String trip_code;
  private String vehicle_number;
  private String vehicle_type;
  private String client_code;
  private BigInteger placement_time;
  private Date creation_time;
  private String Client_type;
  private String Route;
  private Boolean is_active;
}
