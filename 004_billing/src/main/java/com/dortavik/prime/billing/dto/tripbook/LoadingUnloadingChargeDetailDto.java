/*
 * Wraps loading or unloading charge entries, with separate loading and unloading applicability
 * values, in a detail section. Its name depends on the warehouse type passed to the constructor.
 * Only getters come from Lombok; the three setters are written out.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LoadingUnloadingChargeDetailDto extends BasicDetailDto {

  private List<LoadingUnloadingChargeDto> loadingUnloadingChargeDtos;

  private LoadingUnloadingChargeApplicability loadingApplicability;

  private LoadingUnloadingChargeApplicability unloadingApplicability;

  /**
   * Picks the section by type; for example, UNLOADING takes both names from
   * UNLOADING_CHARGE_SECTION, and TOUCHING takes them from the TP loading/unloading section.
   */
  public LoadingUnloadingChargeDetailDto(ClientWarehouseType type) {
    String sectionName = null;
    String displayName = null;
    // Switching on a null type throws NullPointerException before any name is set.
    switch (type) {
      case LOADING:
        sectionName = FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName();
        displayName = FieldPropertySection.LOADING_CHARGE_SECTION.getDisplayName();
        break;
      case UNLOADING:
        sectionName = FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName();
        displayName = FieldPropertySection.UNLOADING_CHARGE_SECTION.getDisplayName();
        break;
      case TOUCHING:
        sectionName = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName();
        displayName = FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getDisplayName();
        break;
    }
    // A type matched by no case leaves both names null here.
    this.setSectionName(sectionName);
    this.setDisplayName(displayName);
    this.setDataMissing(false);
    this.setValue(null);
  }

  /**
   * Plain field assignment; the list is stored as given, with no copy or null check.
   */
  public void setLoadingUnloadingChargeDtos(
      List<LoadingUnloadingChargeDto> loadingUnloadingChargeDtos) {
    this.loadingUnloadingChargeDtos = loadingUnloadingChargeDtos;
  }

  public void setLoadingApplicability(
      LoadingUnloadingChargeApplicability loadingApplicability) {
    this.loadingApplicability = loadingApplicability;
  }

  public void setUnloadingApplicability(
      LoadingUnloadingChargeApplicability unloadingApplicability) {
    this.unloadingApplicability = unloadingApplicability;
  }

  /**
   * Sets no section names, missing flag or value, unlike the typed constructor.
   */
  public LoadingUnloadingChargeDetailDto() {
  }
}
