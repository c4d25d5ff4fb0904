/*
 * Holds one unbilled trip's client, route, vehicle, timing and amounts as a mutable bean. Lombok
 * generates its getters, setters, a builder, a no-argument constructor and an all-argument
 * constructor.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.TripType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-argument constructor takes its parameters in field declaration order, and the
 * ConstructorProperties names are matched to those parameters by position. Any added, removed or
 * reordered field must therefore be mirrored in this list.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
    "tripBookId", "clientCode", "contractRouteCode", "clientName", "route", "routeCities",
    "fromStateCode", "toStateCode", "tripId", "tripStartDate", "tripEndDate", "vehicleNumber", "vehicleType",
    "tripType", "freightType", "preTaxAmount", "baseFreight", "nonFreight", "lastEditedDate",
    "clientAddressHash", "invoiceGroup", "returnTrip"})))
@NoArgsConstructor
public class UnbilledTripDTO {
  private Long tripBookId;

  private String clientCode;

  private String contractRouteCode;

  private String clientName;

  private String route;

  private String routeCities;

  private String fromStateCode;

  private String toStateCode;

  private String tripId;

  private Long tripStartDate;

  private Long tripEndDate;

  private String vehicleNumber;

  private String vehicleType;

  private TripType tripType;

  private FreightType freightType;

  private BigDecimal preTaxAmount;

  private BigDecimal baseFreight;

  private BigDecimal nonFreight;

  private Long lastEditedDate;

  private String clientAddressHash;

  private String invoiceGroup;

  // Nests another instance of this same type, so one trip can carry a second trip, which can
  // itself nest another.
  private UnbilledTripDTO returnTrip;
}
