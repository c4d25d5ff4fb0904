/*
 * Plain Lombok bean for one incidental charge (id, name, description, amount), buildable through
 * the builder or either constructor.
 */
package com.dortavik.prime.billing.dto.tripbook;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class IncidentalChargeDto {

  private Long id;

  private String chargeName;

  private String description;

  private BigDecimal charges;
}
