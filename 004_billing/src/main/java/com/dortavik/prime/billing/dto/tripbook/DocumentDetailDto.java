/*
 * Carries the trip-book document section: a list of scanned documents plus the section name,
 * display name, missing-data flag and value inherited from BasicDetailDto.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class DocumentDetailDto extends BasicDetailDto {

  private List<ScannedDocumentDto> scannedDocumentDtos;

  /**
   * Only this constructor presets the section fields; the Lombok all-args constructor sets just
   * scannedDocumentDtos, leaving inherited fields at BasicDetailDto defaults.
   */
  public DocumentDetailDto() {
    setSectionName(FieldPropertySection.DOCUMENT_SECTION.getSectionName());
    setDisplayName(FieldPropertySection.DOCUMENT_SECTION.getDisplayName());
    setDataMissing(false);
    setValue(null);
  }
}
