/*
 * Describes a plan entry for a date and a pair of pit stops: client, expected revenue, trip count
 * and service type, plus version, active flag and creation audit fields.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.cms.constants.ServiceType;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PlanDto {

  private Date date;
  private String originPitStop;
  private String destinationPitStop;
  private String clientCode;
  private BigDecimal revenue;
  private Long numberOfTrips;
  private ServiceType serviceType;
  private Integer version;
  private Boolean isActive;
  /**
   * Creation time is a Long, unlike the Date used for the plan date.
   */
  private Long createdAt;
  private String createdBy;
}
