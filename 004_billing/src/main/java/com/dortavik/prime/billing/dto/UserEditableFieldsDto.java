/*
 * Holds the billing fields a user may edit on a record, as single values, lists and key-value
 * maps, and its validate method rejects charge names that repeat within either charge list.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.dto.tripbook.IncidentalChargeDto;
import com.dortavik.prime.billing.dto.tripbook.OtherChargeDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields not set through the builder or the no-arg constructor stay null, including the two charge
 * lists that validate reads.
 */
@Setter
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserEditableFieldsDto {

  private List<Long> lrDate;

  private List<String> grNumber;

  private String contractRoute;

  private String contractRouteCode;

  private Double uomQuantity;

  private Double actualWeight;

  private List<CwhEditableFieldsDto> cwhFields;

  private List<IncidentalChargeDto> incidentalCharges;

  private List<OtherChargeDto> otherCharges;

  private Map<String, String> clientFields;

  private Map<String, String> podFields;

  private List<FieldPropertyDto> propertyApplicabilityList;

  /**
   * Rejects duplicate charge names within the incidental charges and within the other charges.
   */
  public void validate() {
    // Each list gets its own set, so "Toll" in both lists passes, while "Toll" twice among the
    // incidental charges throws 400.
    Set<String> incidentalChargeNames = new HashSet<>();
    Set<String> otherChargeNames = new HashSet<>();

    // Both charge lists must be non-null here, because they are iterated directly.
    for (IncidentalChargeDto incidentalCharge : incidentalCharges) {
      // Names are compared with exact, case-sensitive String equality; two null names also count
      // as a duplicate, because HashSet holds null.
      if (incidentalChargeNames.contains(incidentalCharge.getChargeName())) {
        throw new PrimeBillingException(400,
          "Duplicate Charge Name: " + incidentalCharge.getChargeName());
      }
      incidentalChargeNames.add(incidentalCharge.getChargeName());
    }

    for (OtherChargeDto otherCharge : otherCharges) {
      if (otherChargeNames.contains(otherCharge.getChargeName())) {
        throw new PrimeBillingException(400,
          "Duplicate Charge Name: " + otherCharge.getChargeName());
      }
      otherChargeNames.add(otherCharge.getChargeName());
    }

  }
}
