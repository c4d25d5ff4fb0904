/*
 * Holds a list of other-charge rows as one detail section, whose section and display names come
 * from the other-charge entry of FieldPropertySection.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class OtherChargeDetailDto extends BasicDetailDto {
    private List<OtherChargeDto> otherChargeDtos;

    /**
     * The Lombok all-args constructor takes only the list, so only this constructor sets the
     * section labels.
     */
    public OtherChargeDetailDto() {
        super();
        setSectionName(FieldPropertySection.OTHER_CHARGE_SECTION.getSectionName());
        setDisplayName(FieldPropertySection.OTHER_CHARGE_SECTION.getDisplayName());
        setDataMissing(false);
        setValue(null);
    }
}
