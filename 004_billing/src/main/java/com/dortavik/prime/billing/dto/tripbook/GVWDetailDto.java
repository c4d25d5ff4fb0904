/*
 * Carries a trip's GVW charge: the charge basis that applies on the contract route, the rate per
 * basis unit and the computed charges. Each instance is labelled with the GVW section from
 * FieldPropertySection.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.cms.enums.GVWChargeBasis;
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
public class GVWDetailDto extends BasicDetailDto{
    Long id;
    /**
     * The basis type comes from the cms enums, while the other section rows here use billing enums
     * for their charge basis.
     */
    GVWChargeBasis contractRouteApplicability;
    BigDecimal ratePerChargeBasis;
    BigDecimal charges;

    public GVWDetailDto() {
        this.setSectionName(FieldPropertySection.GVW_SECTION.getSectionName());
        this.setDisplayName(FieldPropertySection.GVW_SECTION.getDisplayName());
        this.setDataMissing(false);
        this.setValue(null);
    }
}
