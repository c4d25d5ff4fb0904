/*
 * Holds a code, check-in and check-out times and two charge amounts, with a Lombok-built builder,
 * constructors, accessors and toString; isNull tests whether all of them are unset.
 */
package com.dortavik.prime.billing.dto.tripbook;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MarketLoadedCwhInfo {
  private String cwhCode;
  private DateTime checkInTimestamp;
  private DateTime checkOutTimestamp;
  private BigDecimal detentionCharges;
  private BigDecimal loadingUnloadingCharges;

  // True when no field carries any information
  public Boolean isNull() {
    // An empty code counts as unset, just like null, but a zero charge makes this false.
    return StringUtils.isEmpty(this.cwhCode) && this.checkInTimestamp == null
        && this.checkOutTimestamp == null && this.detentionCharges == null
        && this.loadingUnloadingCharges == null;
  }
}
