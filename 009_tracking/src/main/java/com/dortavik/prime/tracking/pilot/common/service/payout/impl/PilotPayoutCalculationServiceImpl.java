/*
 * Builds and saves each pilot's payout for one payout period and sub-period. generatePayout first
 * loads everything in bulk: metrics per pilot, existing payouts and their components, fixed
 * components, cashbook debits, previous carry-forward deductions, asset handover debits, detention
 * allowances and users. For each pilot it then calls calculateBreakup to produce component DTOs
 * and hands them to the payout service to create or update that pilot's payout. calculateBreakup
 * relies on calculateBasicEarnings for salary, joining bonus and penalty amounts, and on
 * isLastWorkingDayInPreviousMonth to decide whether fixed components apply. A failure for one
 * pilot is logged and the run moves on.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutAssetHandoverDebits;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutFixedComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAssetHandoverDebitsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPayoutCalculationServiceImpl implements PilotPayoutCalculationService {

   private static final Logger log = LoggerFactory.getLogger(PilotPayoutCalculationServiceImpl.class);

   @Autowired
   PilotPayoutService pilotPayoutService;

   @Autowired
   PilotPayoutTransactionService pilotPayoutTransactionService;

   @Autowired
   PilotPayoutPeriodService pilotPayoutPeriodService;

   @Autowired
   PilotPayoutComponentService pilotPayoutComponentService;

   @Autowired
   PilotPayoutCashbookDebitService pilotPayoutCashbookDebitService;

   @Autowired
   PilotPayoutAssetHandoverDebitsService assetHandoverDebitsService;

   @Autowired
   UserService userService;

   /**
    * Read once per pilot for three feature flags (not-reported penalty, asset handover debit,
    * overflow deduction), each taken as false by default.
    */
   @Autowired
   PrimePropertyService primePropertyService;

   @Autowired
   PilotPayoutDetentionAllowanceService detentionAllowanceService;

   @Autowired
   PilotPayoutDutyReportService dutyReportService;

   @Autowired
   PilotPayoutMetricsService pilotPayoutMetricsService;

    @Autowired
    PilotPayoutDataProcessingUtilService dataProcessingUtilService;

   /**
    * Metrics must hold at most one entry per pilot: Collectors.toMap below throws
    * IllegalStateException on a repeated pilot id, which ends the whole run before any pilot is
    * processed.
    */
   @Override
   public void generatePayout(List<PilotPayoutMetricsDto> metricsList,
                              PilotPayoutCalculationInputParamsDto inputParams, Long actionUserId) {

      log.info("Started processing basic earning component....");

      Map<Long, PilotPayoutMetricsDto> pilotMetricsMap = metricsList.stream().collect(Collectors.toMap(x
              -> x.getPilotId(), x -> x));

      // Existing payouts are matched on both period and payout type, so only payouts of the
      // sub-period's payout type are passed on to be updated.
      List<PilotPayout> payoutTransactions = pilotPayoutService.getPayoutsByPayoutPeriodIdAndPayoutType(inputParams.getPilotPayoutPeriodId(),
              inputParams.getSubPeriodType().getPayoutType());

      Map<Long, PilotPayout> pilotPayoutMap = payoutTransactions.stream().collect(Collectors.toMap(x
              -> x.getPilotId(), x -> x));

      // Components of those existing payouts, keyed by payout id, so each payout can be handed
      // over together with its own components.
      Map<Long, List<PilotPayoutComponent>> pilotComponentsMap = pilotPayoutComponentService.getPilotPayoutComponentsForPayoutIds(new ArrayList<>(payoutTransactions.stream()
              .map(x -> x.getId()).collect(Collectors.toList())));

      PilotPayoutPeriod pilotPayoutPeriod = pilotPayoutPeriodService.getById(inputParams.getPilotPayoutPeriodId());
      List<PilotPayoutFixedComponent> fixedComponents = pilotPayoutComponentService.getAllPilotFixedComponents();

        Map<Long, List<PilotPayoutCashbookDebit>> cashbookDebits = pilotPayoutCashbookDebitService.getPayoutDebitMap(inputParams.getPilotPayoutPeriodId(),
                inputParams.getSubPeriodType());

      // The sub-period type supplies the period whose carry-forward deductions apply; when its
      // answer is not the current period id, the period service's previous period is used in its
      // place.
      Long previousPeriodId = inputParams.getSubPeriodType().getPreviousPayoutPeriodId(inputParams.getPilotPayoutPeriodId());
      if (previousPeriodId != inputParams.getPilotPayoutPeriodId()) {
         previousPeriodId = pilotPayoutPeriodService.getPreviousPayoutPeriodId(inputParams.getPilotPayoutPeriodId());
      }
      // Keyed by pilot id; a pilot with no carry-forward gets null here and, if the overflow flag
      // is on, a zero deduction.
      Map<Long, PilotPayoutComponent> previousPayoutCarryForwardDeduction =
          pilotPayoutComponentService.getPreviousPayoutCarryForwardDeductions(previousPeriodId);

      Map<Long, List<PilotPayoutAssetHandoverDebits>> assetHandoverDebits =
              assetHandoverDebitsService.getPilotToAsstHandoverDebitsMap(inputParams.getPilotPayoutPeriodId());

      Map<Long, List<PilotPayoutDetentionAllowance>> detentionAllowanceMap =
              detentionAllowanceService.getPilotToDetentionAllowanceMap(inputParams.getPilotPayoutPeriodId(), inputParams.getSubPeriodType());

        // Keyed by pilot id; a pilot missing from it gets a null user, which only matters when
        // cashbook debits need its employee code.
        Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

        // Pilots are the union of those with metrics and those with cashbook debits. A pilot with
        // only cashbook debits is processed with null metrics, so salary and penalties come out as
        // 0 and fixed components are skipped. Pilots with only asset handover debits or detention
        // allowances are not visited.
        Set<Long> pilotIds = new HashSet<>();
        pilotIds.addAll(pilotMetricsMap.keySet());
        pilotIds.addAll(cashbookDebits.keySet());

        pilotIds
            .stream()
            .forEach(x -> {
                // The try block keeps one pilot's failure, such as a null user when cashbook
                // debits exist, from stopping the others; the error is only logged and nothing
                // after the failing step runs for that pilot.
                try {

                  List<PilotPayoutComponentDto> components =
                          calculateBreakup(pilotMetricsMap.get(x), inputParams.getSubPeriodType(), fixedComponents,
                                  cashbookDebits.get(x), previousPayoutCarryForwardDeduction.get(x), assetHandoverDebits.get(x),
                                  detentionAllowanceMap.get(x),
                                  userMap.get(x), pilotPayoutPeriod);

                  // The pilot's existing payout and its components are passed when found; for a
                  // pilot without one, both are null.
                  PilotPayoutWrapperDto payoutWrapperDto = pilotPayoutService
                          .createAndUpdatePilotPayout(x, pilotPayoutMap.get(x),
                                  pilotPayoutMap.get(x) != null ? pilotComponentsMap.get(pilotPayoutMap.get(x).getId()) : null,
                                  components, pilotPayoutPeriod, actionUserId, inputParams.getSubPeriodType().getPayoutType());

                 // The maps are updated with the payout and components the service returns,
                 // keeping them in step with what was saved.
                 pilotPayoutMap.put(payoutWrapperDto.getPilotId(), payoutWrapperDto.getPayout());
                 pilotComponentsMap.put(payoutWrapperDto.getPayout().getId(), payoutWrapperDto.getComponentList());
                 log.info("Processed pilot id {}", x);
                } catch (Exception e) {
                  log.error("Error while processing pilot Id : {} :: error {}", x, e);
                }
            });
      log.info("Finished processing basic earning component....");
   }

    /**
     * Builds the pilot's components in a fixed order: basic salary, the FNF-only recoverable
     * joining bonus, duty penalties, fixed components, cashbook debits, asset handover, overflow
     * deduction and detention. Most components are added even with a 0 amount. When the sub-period
     * gives no transaction type, deductions default to MONTHLY_TRANSACTION_1, while detention
     * defaults to MONTHLY_TRANSACTION_2. The joining bonus and cashbook debits take the
     * transaction type as it is, null included.
     */
    private List<PilotPayoutComponentDto> calculateBreakup(PilotPayoutMetricsDto pilotPayoutMetricsDto, PilotPayoutSubPeriodType subPeriodType,
                                                           List<PilotPayoutFixedComponent> fixedComponents, List<PilotPayoutCashbookDebit> cashbookDebits,
                                                           PilotPayoutComponent previousPayoutCarryForwardDeduction,
                                                           List<PilotPayoutAssetHandoverDebits> assetHandoverDebits,
                                                           List<PilotPayoutDetentionAllowance> detentionAllowances,
                                                           User user, PilotPayoutPeriod payoutPeriod) {

      List<PilotPayoutComponentDto> componentDtos = new ArrayList<>();
      Double basicEarnings = calculateBasicEarnings(pilotPayoutMetricsDto, subPeriodType.getPayoutType(),
          ComponentName.BASIC_SALARY);
      componentDtos.add(PilotPayoutComponentDto.builder()
          .amount(basicEarnings)
          .componentCategory(ComponentCategory.BASIC_EARNING)
          .componentName(ComponentName.BASIC_SALARY)
              .build());

      // The recoverable joining bonus is added as a DEDUCTION only for FNF_PAYOUT.
      if(subPeriodType.getPayoutType().equals(PilotPayoutType.FNF_PAYOUT)) {
          Double joiningBonusRecoverableAmount = calculateBasicEarnings(pilotPayoutMetricsDto, subPeriodType.getPayoutType(),
                  ComponentName.RECOVERABLE_JOINING_BONUS);
          componentDtos.add(PilotPayoutComponentDto.builder()
                  .amount(joiningBonusRecoverableAmount)
                  .componentCategory(ComponentCategory.DEDUCTION)
                  .componentName(ComponentName.RECOVERABLE_JOINING_BONUS)
                  .deductFromTransaction(subPeriodType.getTransactionType())
                  .build());
      }

      // All three penalty kinds are priced by calculateBasicEarnings at the same per-count rate.
      Double penaltyDeduction = calculateBasicEarnings(pilotPayoutMetricsDto, subPeriodType.getPayoutType(),
              ComponentName.DUTY_NOT_ACCEPTED_PENALTY);
      componentDtos.add(PilotPayoutComponentDto.builder()
              .amount(penaltyDeduction)
              .componentCategory(ComponentCategory.PENALTY)
              .componentName(ComponentName.DUTY_NOT_ACCEPTED_PENALTY)
              .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                      PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                      subPeriodType.getTransactionType())
              .build());



        penaltyDeduction = calculateBasicEarnings(pilotPayoutMetricsDto, subPeriodType.getPayoutType(),
                ComponentName.LATE_REPORTED_PENALTY);
        componentDtos.add(PilotPayoutComponentDto.builder()
                .amount(penaltyDeduction)
                .componentCategory(ComponentCategory.PENALTY)
                .componentName(ComponentName.LATE_REPORTED_PENALTY)
                .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                        PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                        subPeriodType.getTransactionType())
                .build());

        // With the default of false, the not-reported penalty component is absent rather than zero
        // unless the property is set.
        Boolean createComponent = primePropertyService.getValueOrDefault(PrimePropertyName.ENABLE_NOT_REPORTED_PENALTY_COMPONENT_FOR_PILOT_PAYOUT,
                false, Boolean.class);

        if (createComponent) {
            penaltyDeduction = calculateBasicEarnings(pilotPayoutMetricsDto, subPeriodType.getPayoutType(),
                    ComponentName.NOT_REPORTED_PENALTY);
            componentDtos.add(PilotPayoutComponentDto.builder()
                    .amount(penaltyDeduction)
                    .componentCategory(ComponentCategory.PENALTY)
                    .componentName(ComponentName.NOT_REPORTED_PENALTY)
                    .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                            subPeriodType.getTransactionType())
                    .build());
        }


      // Fixed components need metrics. They are skipped only for SUB_PERIOD_3 when the last
      // working timestamp falls before 23:59:59 on the last day of the period's end month. For
      // other sub-periods, or a null last working timestamp, they are added, each taking its
      // amount, category and name from the fixed component record.
      if (pilotPayoutMetricsDto != null && ((!subPeriodType.equals(PilotPayoutSubPeriodType.SUB_PERIOD_3) || (subPeriodType.equals(PilotPayoutSubPeriodType.SUB_PERIOD_3) && !isLastWorkingDayInPreviousMonth(pilotPayoutMetricsDto.getLastWorkingTimestamp(), payoutPeriod))))
                && !CollectionUtils.isEmpty(fixedComponents)) {
         fixedComponents.forEach(x -> componentDtos.add(PilotPayoutComponentDto.builder()
                 .amount(x.getAmount())
                 .componentCategory(x.getPilotPayoutComponentCategory())
                 .componentName(x.getPilotPayoutComponentName())
               .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                        PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                        subPeriodType.getTransactionType())
                 .build()));
      }

        // Each cashbook debit becomes its own component through the cashbook service, tagged with
        // the user's employee code, so this step needs a user for the pilot.
        if (!CollectionUtils.isEmpty(cashbookDebits)) {
            componentDtos
                    .addAll(cashbookDebits.stream().map(x -> pilotPayoutCashbookDebitService.convertToPayoutComponentDto(x, user.getEmpCode()
                            , subPeriodType.getTransactionType())).collect(Collectors.toList()));
       }

        createComponent = primePropertyService.getValueOrDefault(PrimePropertyName.ENABLE_ASSET_HANDOVER_DEBIT_COMPONENT_FOR_PILOT_PAYOUT,
                false, Boolean.class);

        // The asset handover deduction is a single component holding the sum of the pilot's active
        // debits for the period. Each cost is cut to int before summing; for example, costs 500
        // and 250 give 750.0, and no debits give 0.
        if (createComponent) {
            componentDtos.add(PilotPayoutComponentDto.builder()
                    .amount(!CollectionUtils.isEmpty(assetHandoverDebits) ? assetHandoverDebits.stream()
                            .collect(Collectors.summingDouble(x -> x.getVehicleAssetCost().intValue())) : 0d)
                    .componentCategory(ComponentCategory.DEDUCTION)
                    .componentName(ComponentName.ASSET_HANDOVER)
                    .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                            subPeriodType.getTransactionType())
                    .build());
        }

        createComponent = primePropertyService.getValueOrDefault(PrimePropertyName.ENABLE_OVER_FLOW_DEDUCTION_FOR_PILOT_PAYOUT,
                false, Boolean.class);

        // Carries the previous period's carry-forward amount into this payout as
        // OVER_FLOW_DEDUCTION, or 0 when the pilot had none.
        if (createComponent) {
            componentDtos.add(PilotPayoutComponentDto.builder()
                    .amount(previousPayoutCarryForwardDeduction != null ?
                            previousPayoutCarryForwardDeduction.getAmount().doubleValue() : 0d)
                    .componentCategory(ComponentCategory.DEDUCTION)
                    .componentName(ComponentName.OVER_FLOW_DEDUCTION)
                    .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 :
                            subPeriodType.getTransactionType())
                    .build());
        }

        // Detention allowances are summed into one ARREARS component, skipping null amounts; for
        // example, 300, null and 200 give 500.0.
        componentDtos.add(PilotPayoutComponentDto.builder()
                .amount(!CollectionUtils.isEmpty(detentionAllowances) ? detentionAllowances.stream()
                        .filter(x -> x.getDetentionAllowanceAmount() != null)
                        .collect(Collectors.summingDouble(x -> x.getDetentionAllowanceAmount())) : 0d)
                .componentCategory(ComponentCategory.ARREARS)
                .componentName(ComponentName.DETENTION)
                .deductFromTransaction(subPeriodType.getTransactionType() == null ?
                        PilotPayoutTransactionType.MONTHLY_TRANSACTION_2 :
                        subPeriodType.getTransactionType())
                .build());

      return componentDtos;
   }

   /**
    * Returns 0 for null metrics, and for payout types other than MONTHLY_PAYOUT and FNF_PAYOUT.
    * The joining bonus is computed only for FNF_PAYOUT. Basic salary is prorated by paid time, and
    * each penalty is its count times DUTY_NOT_CONFIRMED_PENALTY.
    */
   private Double calculateBasicEarnings(PilotPayoutMetricsDto pilotPayoutMetricsDto,
                                         PilotPayoutType payoutType,
                                         ComponentName componentName) {
      Double componentEarning = 0D;
      if(pilotPayoutMetricsDto != null) {
         if (payoutType == PilotPayoutType.MONTHLY_PAYOUT ||
                 payoutType == PilotPayoutType.FNF_PAYOUT) {
            if (componentName == ComponentName.BASIC_SALARY) {
               // Pay days are held in milliseconds, so the divisor is the month's length in
               // milliseconds: 15 pay days in a 30-day month give half the monthly constant,
               // rounded to a whole number. The long cast matters because 86,400,000 ms times 31
               // days is 2,678,400,000, past the int maximum, so int arithmetic would overflow.
               componentEarning
                       = (double) Math.round(PilotPayoutCalculationConstants.BASIC_MONTHLY_SALARY * pilotPayoutMetricsDto.getTotalPayDaysInMillis() /
                       ((long) DateTimeConstants.MILLIS_PER_DAY * pilotPayoutMetricsDto.getMaxDaysInMonth()));
            } else if(componentName == ComponentName.DUTY_NOT_ACCEPTED_PENALTY) {
               componentEarning = pilotPayoutMetricsDto.getTotalNotConfirmedPenalty()
                       * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY;
            }  else if(componentName == ComponentName.LATE_REPORTED_PENALTY) {
                componentEarning = pilotPayoutMetricsDto.getTotalLateReportedPenalty()
                        * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY;
            } else if(componentName == ComponentName.NOT_REPORTED_PENALTY) {
                componentEarning = pilotPayoutMetricsDto.getTotalNotReportedPenalty()
                        * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY;
            }
         }
        if (payoutType == PilotPayoutType.FNF_PAYOUT &&
                componentName == ComponentName.RECOVERABLE_JOINING_BONUS) {
            // Unlike the salary, this amount is not rounded; the ratio of extrapolated days to
            // days in the month scales the monthly salary.
            componentEarning = PilotPayoutCalculationConstants.BASIC_MONTHLY_SALARY *
                    (pilotPayoutMetricsDto.getTotalExtraolatedDays()/ pilotPayoutMetricsDto.getMaxDaysInMonth());
        }
      }
      return componentEarning;
   }

   /**
    * Builds a cut-off of 23:59:59 in the IST zone constant on the last calendar day of the month
    * containing the period's end timestamp. It is true only for a non-null last working timestamp
    * strictly before that cut-off; for a period ending in a 30-day month, the cut-off is day 30 at
    * 23:59:59.
    */
   private Boolean isLastWorkingDayInPreviousMonth(DateTime lastWorkingTimestamp,
                                                   PilotPayoutPeriod payoutPeriod) {
       DateTime lastDayOfPreviousMonth = new DateTime(payoutPeriod.getEndTimestamp().getYear(),
               payoutPeriod.getEndTimestamp().getMonthOfYear(),
               payoutPeriod.getEndTimestamp().dayOfMonth().getMaximumValue(),
               23, 59, ChronosConstants.IST).withSecondOfMinute(59);
      return lastWorkingTimestamp != null && lastWorkingTimestamp.isBefore(lastDayOfPreviousMonth);
   }
}
