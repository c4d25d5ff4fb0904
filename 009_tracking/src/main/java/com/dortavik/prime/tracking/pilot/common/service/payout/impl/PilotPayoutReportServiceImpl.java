/*
 * Builds a flat payout report with one row per payout transaction, plus a fixed list of column
 * headers. Each row combines the transaction with its payout, the pilot's user record, attendance
 * metrics, payout components and bank details. Both public entry points load every payout period
 * and fetch transactions through different filtered queries. They derive a sub-period type from
 * the filter's payout and transaction type, then hand off to one shared row builder. That builder
 * batch-loads its data into maps keyed by payout id, pilot id or period id, then walks the payouts
 * and their transactions in memory, logging a failure on one payout without stopping the others.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutReportDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.MonthlyTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Apart from the injected services the class keeps no fields, and every call builds its maps and
 * result list locally, so concurrent calls share no mutable state.
 */
@Service
public class PilotPayoutReportServiceImpl implements PilotPayoutReportService {

  /**
   * Used only by the per-payout catch in the row builder.
   */
  private static final Logger log = LoggerFactory.getLogger(PilotPayoutReportServiceImpl.class);

  /**
   * Supplies the full period list that feeds the transaction query, the metrics lookup and each
   * row's start and end times.
   */
  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;

  /**
   * Loads the payout records behind the fetched transactions, by payout id.
   */
  @Autowired
  PilotPayoutService pilotPayoutService;

  /**
   * Returns each payout's components grouped by payout id; these drive the amount and deduction
   * columns.
   */
  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;

  /**
   * Returns metrics keyed by (pilot id, period id) for the requested sub-period type.
   */
  @Autowired
  PilotPayoutMetricsService pilotPayoutMetricsService;

  /**
   * Filters transactions and also decides what share of the basic earning a transaction row shows.
   */
  @Autowired
  PilotPayoutTransactionService pilotPayoutTransactionService;

  /**
   * Looks users up by id regardless of their active flag, so rows are still built for inactive
   * pilots.
   */
  @Autowired
  UserService userService;

  /**
   * Returns bank and PAN details keyed by pilot id; a pilot may have no entry.
   */
  @Autowired
  DriverErpService driverErpService;

  /**
   * All periods are loaded, not only the filtered one, because the same list is passed to the
   * transaction query and the row builder. filters must really be a MonthlyTransactionFilter: the
   * cast on the next lines throws ClassCastException, after the transactions have already been
   * fetched, if it is not.
   */
  @Override
  public ReportWrapperDto getPayoutReportForPeriodId(TransactionFilter filters) throws Exception {
    List<PilotPayoutPeriod> payoutPeriods = pilotPayoutPeriodService.getAllPayoutPeriods();
    List<PilotPayoutTransaction> payoutTransactions = pilotPayoutTransactionService.getFilteredPilotPayoutTransactions(filters,
            null, new ArrayList<>(), payoutPeriods);
    MonthlyTransactionFilter filter = MonthlyTransactionFilter.class.cast(filters);
    // The sub-period type selects which metrics rows are read, so the day counts in the report
    // match the payout and transaction type requested.
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(filter.getPayoutType(), filter.getTransactionType());
    List<PilotPayoutReportDto> reportList = getPilotPayoutReportDtoList(payoutPeriods,
            payoutTransactions, subPeriodType);
    ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder().pilotPayoutReportList(reportList).headerList(getHeaders())
            .build();
    return reportWrapperDto;
  }

  /**
   * Same pipeline as the method above, except that transactions come from the compass query, which
   * takes only the filter; rows and headers are built identically.
   */
  @Override
  public ReportWrapperDto getPilotPayoutReportForCompass(TransactionFilter filters) throws Exception {
    List<PilotPayoutPeriod> payoutPeriods = pilotPayoutPeriodService.getAllPayoutPeriods();
    List<PilotPayoutTransaction> payoutTransactions = pilotPayoutTransactionService.getFilteredPayoutTransactionsForCompass(filters);
    MonthlyTransactionFilter filter = MonthlyTransactionFilter.class.cast(filters);
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(filter.getPayoutType(), filter.getTransactionType());
    List<PilotPayoutReportDto> reportList = getPilotPayoutReportDtoList(payoutPeriods,
            payoutTransactions, subPeriodType);
    return ReportWrapperDto.builder().headerList(getHeaders())
            .pilotPayoutReportList(reportList).build();
  }

  /**
   * Turns transactions into report rows. It makes one batch call per data source before the loop
   * and then only reads from maps, so the number of service calls does not grow with the number of
   * rows.
   */
  private List<PilotPayoutReportDto> getPilotPayoutReportDtoList(List<PilotPayoutPeriod> payoutPeriods,
                                                                 List<PilotPayoutTransaction> payoutTransactions,
                                                                 PilotPayoutSubPeriodType subPeriodType) {
    List<PilotPayoutReportDto> reportList = new ArrayList<>();
    DecimalFormat df = new DecimalFormat("0.00");

    // Holds one id per transaction, so a payout with several transactions appears here more than
    // once.
    List<Long> pilotPayoutIds = payoutTransactions.stream().map(PilotPayoutTransaction::getPilotPayoutId).collect(Collectors.toList());
    List<PilotPayout> pilotPayouts = pilotPayoutService.getPayoutsById(pilotPayoutIds);

    // distinct makes each pilot appear once in the user, metrics and bank-details lookups.
    List<Long> pilotIds = pilotPayouts.stream().map(PilotPayout::getPilotId).distinct().collect(Collectors.toList());

    List<User> pilots = userService.findByIdInIgnoreActiveFlag(pilotIds);

    // Metrics are requested for every period, and each row then picks the entry for its own
    // payout's period.
    Map<Pair<Long, Long>, PilotPayoutMetrics> metricsMap =
            pilotPayoutMetricsService.getPilotIdAndPeriodIdToMetricsMap(pilotIds, payoutPeriods.stream()
            .map(PilotPayoutPeriod::getId).collect(Collectors.toList()), subPeriodType);

    // Collectors.toMap throws IllegalStateException if two periods share an id.
    Map<Long, PilotPayoutPeriod> periodMap = payoutPeriods.stream()
            .collect(Collectors.toMap(PilotPayoutPeriod::getId, x -> x));

    Map<Long, User> userMap = pilots.stream().collect(Collectors.toMap(User::getId, x -> x));

    Map<Long, PilotBankDetailsDto> pilotBankDetailsMap = driverErpService.getPilotBankDetails(pilotIds);

    // Groups the transactions under their payout. A payout with no transaction here yields null in
    // the loop below, and the resulting NullPointerException is caught and logged.
    Map<Long, List<PilotPayoutTransaction>> payoutTransactionMap = payoutTransactions.stream()
            .collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotPayoutId));

    Map<Long, List<PilotPayoutComponent>> pilotPayoutComponentsMap =
            pilotPayoutComponentService.getPilotPayoutComponentsForPayoutIds(pilotPayoutIds);
    // The try sits inside the per-payout lambda, so an exception stops only that payout's
    // remaining transactions. Rows already added for it, and all other payouts, are kept.
    pilotPayouts.forEach(x -> {
      try {
        for (PilotPayoutTransaction transaction : payoutTransactionMap.get(x.getId())) {

          PilotPayoutReportDto reportDto = new PilotPayoutReportDto();
          // The payout's total is set first and then replaced below by the transaction's own
          // total, so each row ends up showing the transaction amount.
          reportDto.setTotalPayoutAmount(df.format(x.getTotalAmount()));

          // A pilot id missing from userMap gives null here, and the next line throws, which skips
          // this payout.
          User pilot = userMap.get(x.getPilotId());
          reportDto.setPilotId(pilot.getId());
          reportDto.setPilotCode(pilot.getEmpCode());
          reportDto.setPilotName(pilot.getFirstName());
          reportDto.setParentHub(pilot.getCurrentLocation());
          reportDto.setPilotContact(pilot.getContactNo());
          reportDto.setTotalPayoutAmount(df.format(transaction.getTotalAmount()));
          reportDto.setPayoutStatus(transaction.getStatus());
          // When no metrics exist for this pilot and period, all day, leave and duty fields stay
          // unset on the row.
          if (metricsMap.containsKey(Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId()))) {
            PilotPayoutMetrics metrics = metricsMap.get(Pair.of(x.getPilotId(),
                    x.getPilotPayoutPeriodId()));


            // Milliseconds become days by dividing by 86,400,000 and formatting with two decimals;
            // for example 2,592,000,000 ms gives "30.00".
            reportDto.setMaxAvailableDays(df
                    .format(metrics.getTotalMaxPeriodDaysInMillis() / (24 * 60 * 60 * 1000.0)));
            // Available days are the maximum minus leave, absent and inactive time. For example 30
            // max, 2 leave, 1 absent and 0 inactive gives "27.00".
            reportDto.setTotalAvailableDays(df.format(
                    (metrics.getTotalMaxPeriodDaysInMillis() - metrics.getTotalOnLeaveTimeInMillis()
                    - metrics.getTotalAbsentTimeInMillis() - metrics.getTotalInActiveTimeInMillis())
                    / (24 * 60 * 60 * 1000.0)));
            reportDto
                    .setTotalPayDays(df.format(metrics.getTotalPayDaysInMillis() / (24 * 60 * 60 * 1000.0)));

            //Leave Detail

            reportDto.setMaxLeavesAllowed(metrics.getLeavesAllowed());
            reportDto.setTotalLeaves(
                    df.format(metrics.getTotalOnLeaveTimeInMillis() / (24 * 60 * 60 * 1000.0)));
            // Unpaid leave is leave days minus allowed leaves, floored at zero, and is 0.0 if
            // either value is null. For example, 5 leave days with 3 allowed gives "2.00", while 5
            // with 6 allowed gives "0.00".
            reportDto.setTotalUnpaidLeaves(
                    df.format(null != metrics.getLeavesAllowed() && null != metrics.getTotalOnLeaveTimeInMillis()
                    ? (metrics.getTotalOnLeaveTimeInMillis() / (24 * 60 * 60 * 1000.0))
                    - metrics.getLeavesAllowed() >= 0.0
                    ? (metrics.getTotalOnLeaveTimeInMillis() / (24 * 60 * 60 * 1000.0))
                    - metrics.getLeavesAllowed() : 0.0 : 0.0));

            // Special duty is always left null; the column exists in the header list but this
            // builder never fills it.
            reportDto.setTotalOnSpecialDutyDays(null);

            reportDto.setTotalInactiveDays(
                    df.format(metrics.getTotalInActiveTimeInMillis() / (24 * 60 * 60 * 1000.0)));
            reportDto
                    .setTotalAbsentDays(
                            df.format(metrics.getTotalAbsentTimeInMillis() / (24 * 60 * 60 * 1000.0)));

            //Duty Details
            reportDto.setTotalDuties(metrics.getTotalDuties());
            reportDto.setTotalTrips(metrics.getTotalTrips());
            reportDto.setTotalDutiesNotAccepted(
                    metrics.getTotalNotConfirmedPenalty());

            // This value is boxed and may be null; the guard avoids unboxing it in the division,
            // and the column then stays unset.
            if(metrics.getTotalNonPayableDngDaysInMillis() != null){
              reportDto.setTotalNonPayableDngDays(
                      df.format(metrics.getTotalNonPayableDngDaysInMillis() / (24 * 60 * 60 * 1000.0)));
            }
          }

          // The four totals start at zero for every transaction row, so amounts never carry over
          // between rows or payouts.
          List<PilotPayoutComponent> payoutComponents = pilotPayoutComponentsMap.get(x.getId());
          Double totalArrearsAmount = 0.0;
          Double totalDeductionsAmount = 0.0;
          Double totalCashbookDeductionAmount = 0.0;
          Double initialAmount = 0.0;
          if (!CollectionUtils.isEmpty(payoutComponents)) {
            for (PilotPayoutComponent component : payoutComponents) {
              // Every arrears component adds to the arrears total, and a detention component is
              // also shown in its own column.
              if (component.getComponentCategory().equals(ComponentCategory.ARREARS)) {
                if(component.getComponentName() == ComponentName.DETENTION){
                  reportDto.setDetentionAllowance(df.format(component.getAmount()));
                }
                totalArrearsAmount += component.getAmount();

              } else if (component.getComponentCategory().equals(ComponentCategory.BASIC_EARNING)) {
                // The initial amount is the basic earning times a factor chosen from the payout
                // type, this row's transaction type, and whether more than one transaction type is
                // affected. For example, a factor of 0.5 on 10000 gives "5000.00".
                List<PilotPayoutTransactionType> transactionTypes = pilotPayoutTransactionService.getTypeOfTransactionsToBeUpdated(payoutComponents);
                Double percentage = pilotPayoutTransactionService.getPercentageOfBasicEarningAmountForTransaction(x.getPilotPayoutType(),
                        transaction.getPilotPayoutTransactionType(), transactionTypes.size() > 1);
                initialAmount = percentage * component.getAmount();
                reportDto.setInitialPayoutAmount(df.format(initialAmount));
              } else if (component.getComponentCategory().equals(ComponentCategory.PENALTY)) {
                // Only these three penalty names are shown and added to total deductions; other
                // penalty names are ignored. If a name repeats, its column shows the last amount
                // while the total includes every one.
                switch (component.getComponentName()) {
                  case DUTY_NOT_ACCEPTED_PENALTY: {
                    reportDto.setDutyNotAcceptedDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case LATE_REPORTED_PENALTY: {
                    reportDto.setLateReportedDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case NOT_REPORTED_PENALTY: {
                    reportDto.setNotReportedDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                }
              } else if (component.getComponentCategory().equals(ComponentCategory.ALLOWANCE)) {
                // Allowances are only displayed and are not added to any total.
                switch (component.getComponentName()) {
                  case MOBILE:
                    reportDto.setTotalMobileReimbursement(df.format(component.getAmount()));
                    break;
                  case UNIFORM:
                    reportDto.setTotalUniformAllowance(df.format(component.getAmount()));
                    break;
                }
              } else if (component.getComponentCategory().equals(ComponentCategory.REFUND)) {
                // Carry-forward is displayed but stays out of total deductions.
                if(ComponentName.CARRY_FORWARD_DEDUCTION.equals(component.getComponentName())) {
                  reportDto.setCarryForwardDeduction(df.format(component.getAmount()));
                }
              } else if (component.getComponentCategory().equals(ComponentCategory.DEDUCTION)) {
                switch (component.getComponentName()) {
                  case MOBILE: {
                    reportDto.setMobileDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case UNIFORM: {
                    reportDto.setUniformDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  // Cashbook has no column of its own per component; its amounts are summed into
                  // the cashbook total and also into total deductions.
                  case CASHBOOK: {
                    totalCashbookDeductionAmount += component.getAmount();
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case TOOLKIT: {
                    reportDto.setToolkitDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case MOBILE_ADVANCE: {
                    reportDto.setMobileAdvanceDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case SALARY_ADVANCE: {
                    reportDto.setAdvanceSalaryDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case AROGYA: {
                    reportDto.setArogyaDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case PERF: {
                    reportDto.setPerfDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case TDS: {
                    reportDto.setTdsDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  case ASSET_HANDOVER: {
                    reportDto.setAssetHandoverDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                  break;
                  // This is the last case, so falling out without a break changes nothing.
                  case OVER_FLOW_DEDUCTION: {
                    reportDto.setOverFlowDeduction(df.format(component.getAmount()));
                    totalDeductionsAmount += component.getAmount();
                  }
                }
              }
            }

            // The totals and the bank details below are written only when the payout has
            // components; otherwise those columns stay unset.
            reportDto.setTotalArrearsAmount(df.format(totalArrearsAmount));
            reportDto.setTotalDeduction(df.format(totalDeductionsAmount));
            reportDto.setCashbookDeduction(df.format(totalCashbookDeductionAmount));

            if (pilotBankDetailsMap.containsKey(pilot.getId())) {
              // The account number goes through ExcelUtils.preventTextToNumberConversion before it
              // is stored; the PAN and IFSC values are copied as they are.
              String bankAccountNumber = ExcelUtils.preventTextToNumberConversion(
                      pilotBankDetailsMap.get(pilot.getId()).getBankAccountNumber());
              reportDto.setPanNumber(pilotBankDetailsMap.get(pilot.getId()).getPancardNumber());
              reportDto.setBankAccountNumber(bankAccountNumber);
              reportDto.setIfscCode(pilotBankDetailsMap.get(pilot.getId()).getIfscCode());

            }
          }

          // A payout whose period id is not in periodMap throws here, before the row is added, so
          // that row is lost and the catch logs it.
          reportDto.setStartTime(periodMap.get(x.getPilotPayoutPeriodId()).getStartTimestamp());
          reportDto.setEndTime(periodMap.get(x.getPilotPayoutPeriodId()).getEndTimestamp());
          reportDto.setTransactionType(transaction.getPilotPayoutTransactionType());
          reportDto.setPilotPayoutTransactionId(transaction.getId());

          reportList.add(reportDto);
        }
      } catch (Exception e) {
        // The log records only the pilot id and the exception, not which transaction failed.
        log.error("Exception in pilot id : {}", x.getPilotId(), e);
      }

    });
    // Rows follow the order of pilotPayouts, and within one payout the order of its grouped
    // transactions.
    return reportList;
  }

  /**
   * Pairs each row property key with its display label. Keys such as pilotName and tdsDeduction
   * match the fields set on the rows built above, and the list is rebuilt on every call.
   */
  private static List<ReportHeaderDto> getHeaders() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("pilotId", "Pilot Id"));
    r.add(new ReportHeaderDto("pilotName", "Pilot Name"));
    r.add(new ReportHeaderDto("pilotCode", "Pilot Code"));
    r.add(new ReportHeaderDto("pilotContact", "Pilot Contact"));
    r.add(new ReportHeaderDto("parentHub", "Home PS"));
    r.add(new ReportHeaderDto("totalDuties", "#Duties"));
    r.add(new ReportHeaderDto("totalTrips", "#Trips"));
    r.add(new ReportHeaderDto("totalDutiesNotAccepted", "Duty Not accepted"));
    r.add(new ReportHeaderDto("maxAvailableDays", "Max Available days"));
    r.add(new ReportHeaderDto("totalAvailableDays", " Available days for Duty"));
    r.add(new ReportHeaderDto("totalOnSpecialDutyDays", "On Special Duty"));
    r.add(new ReportHeaderDto("totalLeaves", "Unavailability (leave):"));
    r.add(new ReportHeaderDto("maxLeavesAllowed", "Leaves Allowed"));
    r.add(new ReportHeaderDto("totalUnpaidLeaves", "Unpaid Unavailability (Leave)"));
    r.add(new ReportHeaderDto("totalAbsentDays", "Uninformed unavailability (Absent):"));
    r.add(new ReportHeaderDto("totalInactiveDays", "Inactive Days"));
    r.add(new ReportHeaderDto("totalPayDays", "Final Pay Days"));
    r.add(new ReportHeaderDto("totalNonPayableDngDays", "Total Non-payable Dng Days"));
    r.add(new ReportHeaderDto("totalPayoutAmount", "Payout"));
    r.add(new ReportHeaderDto("initialPayoutAmount", "Initial Payout Amount"));
    r.add(new ReportHeaderDto("totalArrearsAmount", "Total Arrears Amount"));
    r.add(new ReportHeaderDto("detentionAllowance", "Detention Allowance"));
    r.add(new ReportHeaderDto("totalUniformAllowance", "Uniform Allowance"));
    r.add(new ReportHeaderDto("totalMobileReimbursement", "Mobile Reimburse"));
    r.add(new ReportHeaderDto("dutyNotAcceptedDeduction", "Duty Not accept Deduction"));
    r.add(new ReportHeaderDto("lateReportedDeduction", "Late Reported Deduction"));
    r.add(new ReportHeaderDto("notReportedDeduction", "Not Reported Deduction"));
    r.add(new ReportHeaderDto("advanceSalaryDeduction", "Advance Salary"));
    r.add(new ReportHeaderDto("mobileAdvanceDeduction", "Mobile Advance Deduction"));
    r.add(new ReportHeaderDto("cashbookDeduction", "Cash Book"));
    r.add(new ReportHeaderDto("assetHandoverDeduction", "Asset Handover"));
    r.add(new ReportHeaderDto("penaltyReceivedFromField", "Penlty Received from Field"));
    r.add(new ReportHeaderDto("mobileDeduction", "Mobile_Deduction"));
    r.add(new ReportHeaderDto("uniformDeduction", "Uniform Deduction"));
    r.add(new ReportHeaderDto("toolkitDeduction", "Toolkit Deduction"));
    r.add(new ReportHeaderDto("arogyaDeduction", "Aarogya"));
    r.add(new ReportHeaderDto("perfDeduction", "PERF"));
    r.add(new ReportHeaderDto("tdsDeduction", "TDS"));
    r.add(new ReportHeaderDto("totalDeduction", "Total_Deduction"));
    r.add(new ReportHeaderDto("carryForwardDeduction", "Carry Forward Deduction"));
    r.add(new ReportHeaderDto("overFlowDeduction", "Over Flow Deduction"));
    r.add(new ReportHeaderDto("datOfJoining", "Date of joining"));
    r.add(new ReportHeaderDto("bankAccountNumber", "Bank Acc"));
    r.add(new ReportHeaderDto("ifscCode", "IFSC Code"));
    r.add(new ReportHeaderDto("panNumber", "PAN"));
    r.add(new ReportHeaderDto("remarks", "Remarks"));
    r.add(new ReportHeaderDto("payoutStatus", "Payout Status"));
    r.add(new ReportHeaderDto("startTime", "Start Time"));
    r.add(new ReportHeaderDto("endTime", "End Time"));
    r.add(new ReportHeaderDto("transactionType", "Transaction Type"));
    return r;
  }

}
