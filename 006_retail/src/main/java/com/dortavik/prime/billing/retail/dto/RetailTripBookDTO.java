/*
 * Describes one retail trip booking as a mutable bean. It holds identifiers, route and vehicle
 * details, dispatch and billing status, and the trip start and end. It also holds a total charge,
 * lists of charge, property and invoice records, and the full client record.
 */
package com.dortavik.prime.billing.retail.dto;

import com.dortavik.cms.constants.RouteType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The constructor's parameter names follow the field declaration order, so any new field must go
 * into both the field list and the names array at the same position.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"orderId", "journeyId", "routeType",
    "routeDistance", "vehicleNumber", "vehicleType", "dispatchStatus", "billingStatus", "tripStartDate",
    "tripEndDate", "totalCharge", "chargeDTOs", "propertyDTOs", "invoiceDTOs", "retailClientDTO"})))
@NoArgsConstructor
@Builder
public class RetailTripBookDTO {
  private String orderId;
  private String journeyId;
  private RouteType routeType;
  private String routeDistance;
  private String vehicleNumber;
  private String vehicleType;
  private String dispatchStatus;
  private String billingStatus;
  // The start and end dates are boxed Longs, so either may be null.
  private Long tripStartDate;
  private Long tripEndDate;
  // BigDecimal keeps the total as an exact decimal value.
  private BigDecimal totalCharge;
  private List<ChargeDTO> chargeDTOs;
  private List<PropertyDTO> propertyDTOs;
  private List<InvoiceDTO> invoiceDTOs;
  private RetailClientDTO retailClientDTO;
}
