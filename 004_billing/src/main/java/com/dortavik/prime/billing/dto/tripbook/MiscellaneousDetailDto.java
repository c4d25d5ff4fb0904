/*
 * Holds lists of LR dates and GR numbers as a detail entry. The constructor labels it with the
 * static detail section's section and display names, marks data as not missing and clears the
 * inherited value.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class MiscellaneousDetailDto extends BasicDetailDto {

  private List<DateTime> lrDates;

  private List<String> grNumbers;

  public MiscellaneousDetailDto() {
    setSectionName(FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.STATIC_DETAIL_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
