/*
 * Describes one client warehouse stop, with its type, check-in and check-out times, operating
 * hours, quantity and charges; Lombok generates accessors, builder and constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.ClientWarehouseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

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
public class PodCwhDetailsDto {

  private Long cwhId;
  private String cwhCode;
  private ClientWarehouseType cwhType ;
  private Long checkInTime;
  private Long checkOutTime;
  private List<CwhOperatingHoursDto> cwhOperatingHours ;
  /**
   * Quantity is a Double, unlike the BigDecimal charges below, so any arithmetic on it uses binary
   * floating point.
   */
  private Double uomQuantity;
  private BigDecimal loadingUnloadingCharges;
  private BigDecimal manualDetentionCharges;
  /**
   * Declared without private, so it is package-visible, though class-level Getter and Setter still
   * add its accessors.
   */
  Map<String, List<String>> notAvailableFields;
}
