/*
 * Static mapping helpers that turn stored payout components into response DTOs and turn parsed
 * spreadsheet upload rows into upload component records. convertToPilotPayoutDetailsDto builds a
 * pilot's payout details and maps each stored component through convertToPilotPayoutComponent,
 * which rounds amounts to whole units. Upload rows go the other way: each row's free-text type and
 * subtype are matched case-insensitively to ComponentCategory and ComponentName constants, and an
 * unmatched value throws PrimeCheckedException, which ends the whole batch conversion. Upload
 * components can be mapped back to component DTOs for display, and spreadsheet read errors are
 * flattened into error detail DTOs. No state is kept between calls.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadErrorDetailDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeCheckedException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutUploadComponent;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PilotPayoutComponentConvertor {

  /**
   * Builds the details response for one pilot and period. user and the component list must be
   * non-null, and payoutAmount and basicEarning must be non-null because they are unboxed for
   * Math.round.
   */
  public static PilotPayoutDetailsDto convertToPilotPayoutDetailsDto(
      Long pilotId,
      Long periodId,
      Double payoutAmount,
      Double basicEarning,
      Long payoutId,
      User user,
      List<PilotPayoutComponent> pilotPayoutComponentList,
      PilotPayoutMetrics metrics) {

    List<PilotPayoutComponentDto> pilotPayoutComponents =
        pilotPayoutComponentList
            .stream()
            .map(PilotPayoutComponentConvertor::convertToPilotPayoutComponent)
            .collect(Collectors.toList());

    // Totals are rounded half up with Math.round and boxed again as Double, so 1234.5 becomes
    // 1235.0 and -2.5 becomes -2.0. A null metrics leaves dutyCount null rather than zero.
    PilotPayoutDetailsDto pilotPayoutDetailsDto =
        PilotPayoutDetailsDto.builder()
            .pilotId(pilotId)
            .periodId(periodId)
            .pilotPayoutId(payoutId)
            .pilotPayoutComponentList(pilotPayoutComponents)
            .pilotCode(user.getEmpCode())
            .pilotName(user.getFirstName())
            .pilotContact(user.getContactNo())
            .dutyCount(metrics == null ? null : metrics.getTotalDuties().longValue())
            .totalPayoutAmount(Double.valueOf(Math.round(payoutAmount)))
            .basicEarningAmount(Double.valueOf(Math.round(basicEarning)))
            .build();

    return pilotPayoutDetailsDto;
  }

  /**
   * Maps one stored component for display. The amount is rounded the same way as the payout
   * totals, and editability and the display name come from the component's ComponentName constant,
   * so that name must not be null.
   */
  public static PilotPayoutComponentDto convertToPilotPayoutComponent(
      PilotPayoutComponent pilotPayoutComponent) {

    return PilotPayoutComponentDto.builder()
        .componentCategory(pilotPayoutComponent.getComponentCategory())
        .componentName(pilotPayoutComponent.getComponentName())
        .amount(Double.valueOf(Math.round(pilotPayoutComponent.getAmount())))
        .remarks(pilotPayoutComponent.getComments())
        .description(pilotPayoutComponent.getDescription())
        .updatedBy(pilotPayoutComponent.getApprovedBy())
        .updatedOn(pilotPayoutComponent.getLastUpdatedTimestamp())
        .isEditable(pilotPayoutComponent.getComponentName().isEditable())
        .imageUrl(pilotPayoutComponent.getImageUrl())
        .deductFromTransaction(pilotPayoutComponent.getDeductFromTransaction())
        .componentNameDescription(pilotPayoutComponent.getComponentName().getName())
        .build();
  }

  /**
   * Turns parsed upload rows into upload component records for one payout period. The same period,
   * transaction type and payout type are stamped on every row, and the output keeps the input
   * order.
   */
  public static List<PilotPayoutUploadComponent>
      convertPayoutUploadDtosToPayoutUploadComponents(
          List<PilotPayoutUploadDto> uploadDtoList,
          Long payoutPeriodId,
          PilotPayoutTransactionType transactionType,
          PilotPayoutType payoutType) {

    List<PilotPayoutUploadComponent> result = new ArrayList<>();

    uploadDtoList.forEach(uploadDto -> {
      // Type and subtype are resolved here. If either matches no constant, the exception escapes
      // forEach and no list is returned for the batch, even for earlier valid rows.
      PilotPayoutUploadComponent uploadComponent = PilotPayoutUploadComponent.builder()
          .pilotId(uploadDto.getPilotId())
          .pilotCode(uploadDto.getPilotCode())
          .componentCategory(getCategoryForType(uploadDto.getType()))
          .componentName(getNameFromSubtype(uploadDto.getSubType()))
          .componentValue(uploadDto.getAmount())
          .comments(uploadDto.getComments())
          .pilotPayoutPeriodId(payoutPeriodId)
          .deductFromTransaction(transactionType)
          .payoutType(payoutType)
          .build();

      result.add(uploadComponent);
    });

    return result;
  }

  /**
   * Maps upload records back to component DTOs. Unlike convertToPilotPayoutComponent, the amount
   * is passed through unrounded and the upload's reason becomes the description. Editability,
   * image URL and name description are left unset.
   */
  public static List<PilotPayoutComponentDto> convertUploadComponentsToComponentDtos(
      List<PilotPayoutUploadComponent> uploadComponents) {

    List<PilotPayoutComponentDto> componentDtos = new ArrayList<>();

    uploadComponents.forEach(uploadComponent -> {
      PilotPayoutComponentDto componentDto = PilotPayoutComponentDto.builder()
          .componentCategory(uploadComponent.getComponentCategory())
          .componentName(uploadComponent.getComponentName())
          .amount(uploadComponent.getComponentValue())
          .updatedBy(uploadComponent.getLastUpdatedBy())
          .updatedOn(uploadComponent.getLastUpdatedTimestamp())
          .description(uploadComponent.getReason())
          .remarks(uploadComponent.getComments())
          .deductFromTransaction(uploadComponent.getDeductFromTransaction())
          .build();

      componentDtos.add(componentDto);
    });

    return componentDtos;
  }

  /**
   * The error message joins the throwable's class and its message. Because Class.toString adds the
   * prefix "class ", a NumberFormatException gives a message like class
   * java.lang.NumberFormatException:For input string: "x".
   */
  public static PilotPayoutUploadErrorDetailDto convertToUploadErrorDto(
      ExcelReadErrorWrapper errorWrapper) {

    PilotPayoutUploadDto uploadDto = (PilotPayoutUploadDto) errorWrapper.getObject();

    PilotPayoutUploadErrorDetailDto result = PilotPayoutUploadErrorDetailDto.builder()
        .columnTitle(errorWrapper.getColumnTitle())
        .errorMessage(errorWrapper.getTh().getClass()
            + ":" + errorWrapper.getTh().getMessage())
        .build();

    return result;
  }

  /**
   * Compares the upper-cased type with each ComponentCategory constant's toString, so "penalty"
   * and "Penalty" both resolve to PENALTY when that constant's toString is its name. A null type
   * throws NullPointerException from toUpperCase.
   */
  private static ComponentCategory getCategoryForType(String type) throws RuntimeException {

    Optional<ComponentCategory> result = Arrays.stream(ComponentCategory.values())
        .filter(x -> type.toUpperCase().equals(x.toString()))
        .findFirst();

    if (result.isPresent()) {
      return result.get();
    }

    throw new PrimeCheckedException("Invalid Component Category: " + type);
  }

  /**
   * Matches the subtype against each ComponentName's display name, ignoring case on both sides. If
   * two constants share a display name, the first in declaration order wins.
   */
  private static ComponentName getNameFromSubtype(String subType) throws RuntimeException {

    Optional<ComponentName> result = Arrays.stream(ComponentName.values())
        .filter(x -> subType.toLowerCase().equals(x.getName().toLowerCase()))
        .findFirst();

    if (result.isPresent()) {
      return result.get();
    }

    throw new PrimeCheckedException("Invalid Component Name: " + subType);
  }
}
