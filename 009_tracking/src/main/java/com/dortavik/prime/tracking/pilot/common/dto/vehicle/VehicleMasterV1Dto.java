/*
 * Holds one vehicle's master record as a mutable Lombok bean: identity numbers, owner, type,
 * activity flags, capacities and laden or unladen weights. Jackson can fill it from JSON. Lombok's
 * toString and all-args constructor cover only the fields declared here, not those inherited.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleMasterV1Dto extends ElasticSearchCommonFieldDto {

  private String vehicleNumber;
  private String model;
  private String owner;
  private String vehicleType;
  private String updatedBy;
  private String chassisNumber;
  private String engineNumber;
  private Boolean isActive;
  private Boolean isFastTagWorking;
  private Integer length;
  private String manufacturer;
  private String axleType;
  private String containerType;
  private Long fuelCapacity;
  private Float ladenWeightInTon;
  private Float unLadenWeightInTon;
  private Float maxIndentCapacity;

}
