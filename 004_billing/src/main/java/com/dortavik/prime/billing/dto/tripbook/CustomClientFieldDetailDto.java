/*
 * Client custom-field section that adds a list of ClientCustomFieldDto entries to the shared
 * detail fields.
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
public class CustomClientFieldDetailDto extends BasicDetailDto {
  private List<ClientCustomFieldDto> clientCustomFieldDtos;

  /**
   * Labels the section with the client field names and starts with no missing data and a null
   * value; the Lombok all-args constructor does not run this.
   */
  public CustomClientFieldDetailDto() {
    setSectionName(FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.CLIENT_FIELD_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
