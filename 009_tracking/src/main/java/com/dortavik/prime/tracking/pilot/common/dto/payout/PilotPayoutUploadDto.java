/*
 * Holds one uploaded payout row for a pilot and turns its free-text type and subtype into a typed
 * component category and name.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Setter
@Getter
@ToString
public class PilotPayoutUploadDto {

  private String pilotCode;
  private Long pilotId;
  private Long pilotDutyId;
  private String type;
  private String subType;
  private Double amount;
  private String comments;
  private String approvedBy;

  /**
   * Both strings are upper-cased before valueOf. A string that matches no constant throws
   * IllegalArgumentException, and a null type or subType throws NullPointerException.
   */
  public CategoryDto getCategoryDto() {
    return new CategoryDto(ComponentCategory.valueOf(type.toUpperCase()),
        ComponentName.valueOf(subType.toUpperCase()));
  }
}
