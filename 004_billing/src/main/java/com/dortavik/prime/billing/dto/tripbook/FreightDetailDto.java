package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Freight charge section of a trip book.
 */
@Getter
@Setter
@AllArgsConstructor
public class FreightDetailDto extends BasicDetailDto {

  private Long id;
  /** The Contract route. **/
  private String contractRoute;
  /** The Contract code. **/
  private String contractCode;
  /** The Contract route code. **/
  private String contractRouteCode;
  /** The Trip contract route. **/
  private String tripContractRoute;
  private String chargeBasis;
  private Boolean isCustom;
  /** The Rate per charge basis. **/
  private BigDecimal ratePerChargeBasis;
  /** The Charge basis quantity. **/
  private Double chargeBasisQuantity;
  /** Actual Weight **/
  private Double actualWeight;
  private BigDecimal freightCharge;

  /**
   * Only this constructor sets the inherited section fields; the Lombok all-args constructor calls
   * the parent's no-arg constructor and leaves them as that one sets them.
   */
  public FreightDetailDto() {
    super.setSectionName(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName());
    super.setDisplayName(FieldPropertySection.FREIGHT_CHARGE_SECTION.getDisplayName());
    super.setDataMissing(Boolean.FALSE);
    super.setValue(null);
  }
}
