/*
 * Holds one trip's business development surcharge: the charge basis, the rate per basis unit,
 * whether the surcharge applies, and the total. Each instance is labelled with the business
 * development section's name and display name from FieldPropertySection.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.BDSurchargeBasis;
import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BusinessDevelopmentSurchargeDetailDto extends BasicDetailDto{
    Long id;
    BDSurchargeBasis chargeBasis;
    BigDecimal ratePerChargeBasis;
    Boolean bdSurchargeApplicable;
    BigDecimal total;

    /**
     * Only this constructor sets the section labels. The builder and the all-args constructor skip
     * it, so instances made that way have no section name or display name until these are set
     * afterwards.
     */
    public BusinessDevelopmentSurchargeDetailDto(){
        this.setSectionName(FieldPropertySection.BUSINESS_DEVELOPMENT_SECTION.getSectionName());
        this.setDisplayName(FieldPropertySection.BUSINESS_DEVELOPMENT_SECTION.getDisplayName());
        this.setDataMissing(false);
        this.setValue(null);
    }
}
