/*
 * Holds a journey's upload data: LR dates and GR numbers, quantities, POD/CWH details, and keyed
 * custom fields, charges and not-available field lists. validate reports whether the LR and GR
 * lists agree, while checkLrGrPair resets both lists when they do not.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Builder
@ToString
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class DataUploadTriggerDto extends BaseMessage {

  private Long journeyId;
  private List<Long> lrDates;
  private List<String> grNumbers;
  private Double uomQuantity;
  private Double actualWeight;
  private List<PodCwhDetailsDto> podCwhDetailsDtos;
  private Map<String, String> customPodFields;
  private Map<String, String> customClientFields;
  private Map<String, BigDecimal> incidentalCharges;
  private Map<String, BigDecimal> otherCharges;
  Map<String, List<String>> notAvailableFields;


  /**
   * Returns true when both lists are empty, or both are non-empty with equal sizes. A null list
   * counts as empty, so 2 dates with 3 numbers gives false, and 2 with 2 gives true.
   */
  public Boolean validate() {
    if (!CollectionUtils.isEmpty(lrDates)) {
      return !CollectionUtils.isEmpty(grNumbers) && lrDates.size() == grNumbers.size();
    }
    return CollectionUtils.isEmpty(grNumbers);
  }

  // Clears both lists unless they are non-empty and of the same size.
  public void checkLrGrPair() {
    if (CollectionUtils.isEmpty(lrDates) || CollectionUtils.isEmpty(grNumbers)) {
      // A null list is also replaced here by a new empty list, so callers afterwards get empty
      // lists rather than null.
      lrDates = new ArrayList<>();
      grNumbers = new ArrayList<>();
    } else if (lrDates.size() != grNumbers.size()) {
      lrDates = new ArrayList<>();
      grNumbers = new ArrayList<>();
    }

  }

}
