/*
 * Pod custom-field section that adds a list of PodCustomFieldDto entries to the shared detail
 * fields.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class CustomPodFieldDetailDto extends BasicDetailDto {
  private List<PodCustomFieldDto> podCustomFieldDtos;

  /**
   * Labels the section with the pod field names and starts with no missing data and a null value;
   * the Lombok all-args constructor does not run this.
   */
  public CustomPodFieldDetailDto() {
    setSectionName(FieldPropertySection.POD_FIELD_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.POD_FIELD_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
