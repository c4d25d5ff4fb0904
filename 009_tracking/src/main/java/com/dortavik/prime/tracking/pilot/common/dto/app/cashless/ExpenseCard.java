/*
 * Holds one duty's expense card, with its sections, credited and debited amounts, timer info and a
 * status-to-amount map, and orders cards by duty end time. Unknown JSON properties are skipped
 * when deserializing.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpenseCard implements Comparable<ExpenseCard> {

  /**
   * Both constructors replace a null value with false; only the setter can leave it null.
   */
  private Boolean isEditable;
  private Long dutyId;
  private Long dutyEndTimeStamp;

  private List<KharchaLogSectionDto> sectionInfo;

  private Double amountCredited;
  private TimerInfoDto timerInfoDto;

  private Double amountDebited;
  private String transactionType;

  private Map<String, String> statusWithAmountMap;

  public ExpenseCard() {
      this.isEditable = Boolean.FALSE;
  }

  /**
   * Lombok's builder calls this constructor, so a card built without isEditable also gets false.
   */
  public ExpenseCard(Boolean isEditable, Long dutyId, Long dutyEndTimeStamp,
      List<KharchaLogSectionDto> sectionInfo, Double amountCredited, TimerInfoDto timerInfoDto,
      Double amountDebited, String transactionType, Map<String, String> statusWithAmountMap) {
    // a missing editable flag defaults to false
    this.isEditable = isEditable == null ? Boolean.FALSE : isEditable;
    this.dutyId = dutyId;
    this.dutyEndTimeStamp = dutyEndTimeStamp;
    this.sectionInfo = sectionInfo;
    this.amountCredited = amountCredited;
    this.timerInfoDto = timerInfoDto;
    this.amountDebited = amountDebited;
    this.transactionType = transactionType;
    this.statusWithAmountMap = statusWithAmountMap;
  }

  /**
   * Returns 1 when this card ends earlier than the other, so a sort puts later end times first.
   * For example, 100 vs 200 gives 1. Equal timestamps give 0; a null timestamp sorts first.
   */
  @Override
  public int compareTo(ExpenseCard object) {
    // Passing the other card's timestamp first reverses the natural order, which is what puts
    // later end times first; Long.compare avoids the overflow a subtraction could hit.
    if ((dutyEndTimeStamp != null) && (object.dutyEndTimeStamp != null)) {
      return Long.compare(object.dutyEndTimeStamp, dutyEndTimeStamp);
    }

    return dutyEndTimeStamp == null ? (object.dutyEndTimeStamp == null ? 0 : -1) : 1;
  }
}
