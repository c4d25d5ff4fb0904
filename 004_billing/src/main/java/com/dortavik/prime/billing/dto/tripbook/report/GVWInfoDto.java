/*
 * Plain Lombok bean for a report's GVW charge basis, rate and charges; its basis enum comes from
 * the cms package, and no value is derived here.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import com.dortavik.cms.enums.GVWChargeBasis;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class GVWInfoDto {
  private GVWChargeBasis gvwChargeBasis;
  private BigDecimal ratePerChargeBasis;
  private BigDecimal charges;
}
