// Stand-in for the maker's meta-store library: the green tax of a vehicle type (only the members this project calls).
package com.dortavik.meta.dtos;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class GreenTaxDTO {
  private String vehicleType;
  private BigDecimal loadedGreenTax;
  private BigDecimal unloadedGreenTax;
}
