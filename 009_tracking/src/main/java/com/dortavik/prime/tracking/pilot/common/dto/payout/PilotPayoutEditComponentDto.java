/*
 * Holds one requested change to a payout component: category and name, description, amount,
 * reason, an optional uploaded file and the transaction type to deduct from. Lombok adds getters,
 * setters and a builder over two handwritten constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@Builder
public class PilotPayoutEditComponentDto {

  private ComponentCategory componentCategory;
  private ComponentName componentName;
  private String description;
  private Double amount;
  private String updateReason;
  private MultipartFile file;
  private PilotPayoutTransactionType deductFromTransaction;

  /**
   * Needed by binders that first create an empty instance and then fill it through the setters.
   */
  public PilotPayoutEditComponentDto() {
  }

  /**
   * Lombok's builder calls this constructor with the fields in declaration order, so the parameter
   * order must keep matching the fields. The annotation gives each parameter its property name for
   * java.beans-aware tools.
   */
  @ConstructorProperties({"componentCategory", "componentName", "description", "amount", "updateReason", "file",
      "deductFromTransaction"})
  public PilotPayoutEditComponentDto(
      ComponentCategory componentCategory, ComponentName componentName, String description, Double amount,
      String updateReason, MultipartFile file, PilotPayoutTransactionType deductFromTransaction) {
    this.componentCategory = componentCategory;
    this.componentName = componentName;
    this.description = description;
    this.amount = amount;
    this.updateReason = updateReason;
    this.file = file;
    this.deductFromTransaction = deductFromTransaction;
  }
}
