/*
 * One payout component line: a category and a name enum with a free-text name description, an
 * amount, an image URL, description and remarks, who last updated it and when, an edit flag, and
 * the transaction type it is deducted from.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PilotPayoutComponentDto {
  private ComponentCategory componentCategory;
  private ComponentName componentName;
  private String componentNameDescription;
  private Double amount;
  private String imageUrl;
  private String description;
  private String remarks;
  private Long updatedBy;
  private DateTime updatedOn;
  /**
   * Boxed, so it can be null as well as true or false.
   */
  private Boolean isEditable;
  private PilotPayoutTransactionType deductFromTransaction;
}
