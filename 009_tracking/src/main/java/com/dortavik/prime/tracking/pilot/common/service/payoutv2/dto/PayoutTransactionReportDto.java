/*
 * Builds one row of a pilot payout report from a payout transaction, its amount components, the
 * pilot's bank details and carry-forward payout references. Two constructors start from a
 * transaction detail. They copy identity fields, then walk the component list once, splitting
 * amounts into uploadable arrears and deductions, a system total, and cashbook, cashless and
 * overflow buckets; the fuller of the two also fills per-component incentive and penalty columns.
 * Both then round the buckets and add up carry-forward deductions. The fuller one also copies trip
 * statistics and builds loading, unloading and WFL detention strings through the private helpers.
 * The third constructor recomputes totals from current components, writes them into the report row
 * already stored in a PilotPayoutReport, and shifts that row's mtdPayout by the change in the
 * transaction total.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotPayoutReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.util.CollectionUtils;

/**
 * Lombok generates getters, setters, a no-arg constructor that keeps the field initializers below,
 * and an all-args constructor whose parameters follow the instance field declaration order. The
 * two static constants are left out of it. Reordering, adding or removing fields therefore changes
 * that constructor's signature.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PayoutTransactionReportDto {

    /**
     * The first %f prints the summed hours with six decimals, followed by the per-trip list; e.g.
     * sum 3.5 with entries 101-(1.5),102-(2.0) gives "3.500000 : 101-(1.5),102-(2.0)".
     */
    private static final String DETENTION_REPORT_FORMAT = "%f : %s";
    /**
     * %d needs an integral trip id and %.1f shows hours to one decimal; e.g. trip 101 at 1.5 hours
     * gives "101-(1.5)".
     */
    private static final String DETENTION_FORMAT = "%d-(%.1f)";
    private Long transactionId;
    private Long dutyId;
    private Long pilotId;
    private PilotPayoutStatus status;
    private PilotPayoutTransactionType transactionType;
    private Long transactionStartTime;
    private Long transactionEndTime;
    private String comments;
    private String pilotCode;
    private String contact;
    private String hub;
    private String pilotName;
    private Long lastUpdatedBy;
    private String section;
    private Long dutyHours;
    private Long restHours;
    /**
     * Starts empty so rows from the no-arg or hourly-detail constructor have a non-null list. The
     * report-detail constructor replaces it with whatever the transaction's trip context returns.
     */
    private List<DutyExpenseJourneyReport> dutyExpenseJourneyReports = new ArrayList<>();
    /**
     * Sum of the components that are neither uploadable for the transaction type nor
     * ARREARS/CARRY_FORWARD, floored at zero; e.g. components 800 and -1000 give -200, stored as
     * 0.
     */
    private Double totalAmountBeforeManualIntervention;
    /**
     * Transaction payout amount, or 0 when absent. netPay is derived from it, and the
     * stored-report constructor measures the mtdPayout change against the previously stored value.
     */
    private Double totalUpdatedAmount;
    /**
     * The cashbook, overflow and carry-forward amounts here are summed per category and then
     * rounded to whole numbers by the hourly-detail and report-detail constructors before being
     * kept as Float.
     */
    private Float cashbookAmountBySystem;
    private Float cashbookArrearsAmountUploadedManually;
    private Float cashbookDeductionAmountUploadedManually;
    /**
     * Filled only by the stored-report and report-detail constructors; the hourly-detail
     * constructor leaves it null.
     */
    private Float cashlessDeductionAmountUploadedManually;
    /**
     * Uploadable deductions with the DEDUCTION/CASHBOOK_MANUAL total subtracted, then rounded;
     * e.g. uploadable 1200.6 with 400 manual cashbook gives round(800.6) = 801.
     */
    private Float totalUploadedDeductionExcludingCashbook;
    /**
     * Arrears counterpart of the figure above, subtracting the ARREARS/CASHBOOK_MANUAL total.
     */
    private Float totalUploadedArrearsExcludingCashbook;
    private Float totalOverflowDeduction;
    /**
     * Carry-forward references are split by category: DEDUCTION/CASHBOOK and
     * DEDUCTION/CASHBOOK_MANUAL go to the cashbook total below, every other category to this one.
     */
    private Float totalCarryForwardDeductionExcludingCashbook;
    private Float totalCashbookCarryForwardDeduction;
    /**
     * No constructor in this class sets this flag, so it stays null unless filled through its
     * setter or the all-args constructor.
     */
    private Boolean isTransactionEligibleForUpdate;
    /**
     * The three bank fields stay null when a constructor receives no bank details.
     */
    private String ifscCode;
    private String bankAccountNumber;
    private String panNumber;

    /**
     * Per-component columns, all from ARREARS components. Each starts at 0F, so a component absent
     * from the transaction reads as 0. Each amount is rounded to a whole number before it is
     * added.
     */
    private Float basePayoutValue = 0F;
    private Float cityAllowanceValue = 0F;
    private Float hiringBonusValue = 0F;
    private Float onTimeReportingValue = 0F;
    private Float singleDriverOnDoubleDriverRouteValue = 0F;
    private Float totalDistanceDrivenValue = 0F;
    private Float beatExtensionValue = 0F;
    private Float unsBonusValue = 0F;
    private Float mileageAdherenceValue = 0F;
    private Float tatAdherenceValue = 0F;
    private Float nightDutyValue = 0F;
    private Float festivalIncentiveValue = 0F;
    private Float weekendIncentiveValue = 0F;
    private Float availabilityBeforeAllocatedRestValue = 0F;

    /**
     * More per-component columns: bonusLost, lateReporting, notReporting, vehicleDenial, penalty,
     * perf and advance come from DEDUCTION components, the others in this group from ARREARS.
     */
    private Float dutyHardshipValue = 0F;
    private Float perDayHardshipValue = 0F;
    private Float bonusEarnedValue = 0F;
    private Float bonusLostValue = 0F;
    private Float lateReportingPenaltyValue = 0F;
    private Float notReportingPenaltyValue = 0F;
    private Float vehicleDenialPenaltyValue = 0F;
    private Float tyreCareIncentiveValue = 0F;
    private Float cwhBonusIncentiveValue = 0F;
    private Float sectionHardshipIncentiveValue = 0F;
    private Float sectionHardshipBonusIncentiveValue = 0F;
    private Float penaltyValue = 0F;
    private Float perfPenaltyValue = 0F;
    private Float advanceDeductionValue = 0F;
    private Float covidIncentiveValue = 0F;

    /**
     * Trip statistics defaults. populateTripInfoData overwrites them when activity data exists and
     * may replace the boxed ones with null.
     */
    private int trips = 0;
    private int doubleDriverTrips = 0;
    private int dryRunWithVehicle = 0;
    private int dryRunWithoutVehicle = 0;
    private int activities = 0;
    private Double totalKmDriven = 0D;
    private Double distanceDrivenDryRunWithVehicle = 0D;
    private Double distanceDrivenInDryRunWithoutVehicle = 0D;
    private Float doubleDriverDriven = 0F;
    private Float dutyCycle = 0F;
    private Float homePsWaitTime = 0F;
    private Float awayPsWaitTime = 0F;
    private Float detentionHours = 0F;
    /**
     * String columns start empty rather than null until populateTripInfoData or
     * populateDetentionReportData overwrites them.
     */
    private String unsHoursSequence = "";
    private Float restHoursBeforeDuty = 0F;
    private Float cwhCount = 0F;
    private Float loadingCwhCount = 0F;
    private Float unloadingCwhCount = 0F;
    private Float touchingCwhCount = 0F;
    private String tripSequence = "";
    private String tatScore = "";
    private String expectedReportedTime;
    private String actualReportedTime;
    /**
     * The report-detail constructor sets this to a rounded whole number copied from activity data.
     * The stored-report constructor changes the stored row's copy, not this field.
     */
    private Float mtdPayout = 0F;
    /**
     * Detention summaries built in DETENTION_REPORT_FORMAT by populateDetentionReportData; a type
     * with no detentions leaves its string empty.
     */
    private String loadingHours = "";
    private String unloadingHours = "";
    private String wfl = "";
    private Float shortageDryRun = 0F;
    private Float excessDryRun = 0F;
    /**
     * Total updated amount minus the manual cashbook and cashless deductions. Only the
     * report-detail constructor sets it on this object; the stored-report constructor sets it on
     * the stored row.
     */
    private Float netPay = 0F;
    /**
     * Sum of DEDUCTION/SECURITY_DEPOSIT components, each rounded before adding.
     */
    private Float securityDeposit = 0F;

    /**
     * Builds a row from an hourly transaction detail: copies identity fields, walks the components
     * once to collect totals, then folds in carry-forward references. Per-component columns,
     * cashless deductions, trip and detention data and netPay are not computed here, so those
     * fields keep their defaults (cashless stays null, netPay 0).
     */
    public PayoutTransactionReportDto(final HourlyTransactionDetailDto transaction, final PilotBankDetailsDto bankDetailsDto, final List<PayoutReference> carryForwardReferences) {
        this.transactionId = transaction.getPayoutTransactionId();
        this.dutyId = transaction.getDutyId();
        this.pilotId = transaction.getPilotId();
        this.status = transaction.getStatus();
        this.transactionType = transaction.getTransactionType();
        this.transactionStartTime = transaction.getFirstActivityStartTime();
        this.transactionEndTime = transaction.getTripCompletionTime();
        this.comments = transaction.getHoldReason();
        this.pilotCode = transaction.getPilotCode();
        this.contact = transaction.getPilotContact();
        this.hub = transaction.getHubCode();
        this.pilotName = transaction.getPilotName();
        this.lastUpdatedBy = transaction.getUpdatedBy();
        this.section = transaction.getSection();
        this.dutyHours = transaction.getDutyHours();
        this.restHours = transaction.getRestHours();
        // Without bank details the IFSC, account and PAN fields stay null.
        if (bankDetailsDto != null) {
            this.ifscCode = bankDetailsDto.getIfscCode();
            this.bankAccountNumber = ExcelUtils.preventTextToNumberConversion(bankDetailsDto.getBankAccountNumber());
            this.panNumber = bankDetailsDto.getPancardNumber();
        }
        // Local doubles hold uploadable arrears, uploadable deductions and the remaining system
        // amount. The Float fields are reset to 0 explicitly because they have no initializer, and
        // += on a null Float would throw NullPointerException on unboxing.
        double totalUploadedArrears = 0;
        double totalUploadedDeduction = 0;
        double totalAmountExcludingUploadedComponents = 0;
        this.totalOverflowDeduction = 0F;
        this.cashbookAmountBySystem = 0F;
        this.cashbookDeductionAmountUploadedManually = 0F;
        this.cashbookArrearsAmountUploadedManually = 0F;

        this.totalCashbookCarryForwardDeduction = 0F;
        this.totalCarryForwardDeductionExcludingCashbook = 0F;
        // Each component is tested against every bucket separately. The first if/else-if decides
        // uploadable versus system total, and the later ifs may add the same amount again to an
        // overflow or cashbook bucket, so one component can count in two places.
        for (HourlyComponentDto c : transaction.getComponentsList()) {
            // The lookup must return a collection for this transaction type, or contains is called
            // on null. A component counts as uploadable when its category is in that collection.
            if (PayoutV2Constants.txnTypeToCategoriesEligibleForUpload.get(transaction.getTransactionType())
                    .contains(c.getCategory())) {
                // The component category's isAddComponent flag picks the side: additive categories
                // add to uploadable arrears, all others to uploadable deductions.
                if (c.getCategory().getCategory().isAddComponent()) {
                    totalUploadedArrears += c.getAmount();
                } else {
                    totalUploadedDeduction += c.getAmount();
                }
            } else if (!c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CARRY_FORWARD))) {
                totalAmountExcludingUploadedComponents += c.getAmount();
            }
            // Overflow and cashbook buckets add raw float amounts; rounding happens once on each
            // total after the loop.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.OVERFLOW))) {
                this.totalOverflowDeduction += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookDeductionAmountUploadedManually += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookArrearsAmountUploadedManually += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK))) {
                this.cashbookAmountBySystem += c.getAmount().floatValue();
            }
        }

        // Manual cashbook amounts are subtracted from the uploadable totals before rounding;
        // Math.round on a double returns a long, cast back to float. E.g. uploadable arrears
        // 1500.4 with 300 manual cashbook arrears gives round(1200.4) = 1200.
        this.totalUploadedArrearsExcludingCashbook = (float) Math.round(totalUploadedArrears - this.cashbookArrearsAmountUploadedManually);
        this.totalUploadedDeductionExcludingCashbook = (float) Math.round(totalUploadedDeduction - this.cashbookDeductionAmountUploadedManually);
        // These roundings must come after the two subtractions above, which need the unrounded
        // cashbook sums; e.g. 300.4 is subtracted as 300.4 but stored as 300.
        this.totalOverflowDeduction = (float) Math.round(this.totalOverflowDeduction);
        this.cashbookAmountBySystem = (float) Math.round(this.cashbookAmountBySystem);
        this.cashbookDeductionAmountUploadedManually = (float) Math.round(this.cashbookDeductionAmountUploadedManually);
        this.cashbookArrearsAmountUploadedManually = (float) Math.round(this.cashbookArrearsAmountUploadedManually);


        // Carry-forward references are read after the component loop. Each must carry a
        // PayoutReferenceDto as reference data, or the cast throws ClassCastException.
        for (PayoutReference c : carryForwardReferences) {
            PayoutReferenceDto payoutReferenceDto = PayoutReferenceDto.class.cast(c.getReferenceData());
            // A reference categorised as DEDUCTION/CASHBOOK_MANUAL or DEDUCTION/CASHBOOK adds to
            // the cashbook carry-forward total. Any other category, including null, adds to the
            // non-cashbook total.
            if (Arrays.asList(
                    new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL),
                    new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK))
                    .contains(payoutReferenceDto.getCategoryDto())) {
                this.totalCashbookCarryForwardDeduction += payoutReferenceDto.getAmountToBeDeducted().floatValue();
            } else {
                this.totalCarryForwardDeductionExcludingCashbook += payoutReferenceDto.getAmountToBeDeducted().floatValue();
            }
        }
        // Both carry-forward totals are rounded once after summing; e.g. 120.4 + 80.3 = 200.7 is
        // stored as 201.
        this.totalCashbookCarryForwardDeduction = (float) Math.round(this.totalCashbookCarryForwardDeduction);
        this.totalCarryForwardDeductionExcludingCashbook = (float) Math.round(this.totalCarryForwardDeductionExcludingCashbook);

        // Floors the system total at zero, so a net -200 is reported as 0.
        this.totalAmountBeforeManualIntervention = totalAmountExcludingUploadedComponents < 0 ? 0 : totalAmountExcludingUploadedComponents;
        // A missing payout amount is reported as 0.
        this.totalUpdatedAmount = transaction.getPayoutAmount() != null ? transaction.getPayoutAmount().doubleValue() : 0;
    }

    /**
     * Refreshes a report row that was already stored, rather than building a new one. The row is
     * read from payoutReport, updated from the transaction and its current components, and written
     * back. This instance serves only as a set of accumulators, and its identity fields stay null.
     */
    public PayoutTransactionReportDto(final PilotPayoutTransaction transaction, final PilotPayoutReport payoutReport, final List<PilotPayoutComponent> componentsList) {
        // Components are unwrapped to ComponentDto so the loop works on the same type as the
        // report-detail constructor's loop.
        final List<ComponentDto> componentDtos = componentsList.stream()
                .map(PilotPayoutComponent::getComponentDto)
                .collect(Collectors.toList());
        // Only uploadable totals are tracked here. There is no system total, so the stored row's
        // totalAmountBeforeManualIntervention and carry-forward totals keep their old values.
        double totalUploadedArrears = 0;
        double totalUploadedDeduction = 0;
        // Explicit zeroing is needed because these Float fields have no initializer and are
        // accumulated with +=.
        this.cashbookArrearsAmountUploadedManually = 0F;
        this.cashlessDeductionAmountUploadedManually = 0F;
        this.totalOverflowDeduction = 0F;
        this.cashbookAmountBySystem = 0F;
        this.cashbookDeductionAmountUploadedManually = 0F;

        this.totalCashbookCarryForwardDeduction = 0F;
        this.totalCarryForwardDeductionExcludingCashbook = 0F;
        // The stored field values must be a PayoutTransactionReportDto, or the cast throws
        // ClassCastException. All later setters mutate that stored object.
        PayoutTransactionReportDto reportDto = (PayoutTransactionReportDto) payoutReport.getFieldValues();
        // The variance must be taken before totalUpdatedAmount is overwritten further down; if the
        // order were swapped it would always be zero. E.g. stored total 1000 and new transaction
        // total 1200 give a variance of 200.
        double totalAmountVariance = (transaction.getTotalAmount() != null ? transaction.getTotalAmount().doubleValue() : 0) - reportDto.getTotalUpdatedAmount();
        // Shifts the stored mtdPayout by the variance, e.g. stored 5000 plus 200 gives 5200. The
        // stored mtdPayout and totalUpdatedAmount are unboxed, so both must be non-null.
        final double mtdPayout = reportDto.getMtdPayout() + totalAmountVariance;
        for (ComponentDto c : componentDtos) {
            // Eligibility here uses the stored row's transaction type, not the transaction
            // entity's.
            if (PayoutV2Constants.txnTypeToCategoriesEligibleForUpload.get(reportDto.getTransactionType())
                    .contains(c.getCategory())) {
                if (c.getCategory().getCategory().isAddComponent()) {
                    totalUploadedArrears += c.getAmount();
                } else {
                    totalUploadedDeduction += c.getAmount();
                }
            }
            // Each match pushes this instance's running total, which starts at zero, into the
            // stored row. The stored value thus becomes the sum over current components, while a
            // category with no current component keeps its old stored value.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.OVERFLOW))) {
                this.totalOverflowDeduction += c.getAmount().floatValue();
                reportDto.setTotalOverflowDeduction(this.totalOverflowDeduction);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookDeductionAmountUploadedManually += c.getAmount().floatValue();
                reportDto.setCashbookDeductionAmountUploadedManually(this.cashbookDeductionAmountUploadedManually);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookArrearsAmountUploadedManually += c.getAmount().floatValue();
                reportDto.setCashbookArrearsAmountUploadedManually(this.cashbookArrearsAmountUploadedManually);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK))) {
                this.cashbookAmountBySystem += c.getAmount().floatValue();
                reportDto.setCashbookAmountBySystem(this.cashbookAmountBySystem);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHLESS))) {
                this.cashlessDeductionAmountUploadedManually += c.getAmount().floatValue();
                reportDto.setCashlessDeductionAmountUploadedManually(this.cashlessDeductionAmountUploadedManually);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.DUTY_HARDSHIP))) {
                // Each amount is rounded before it is added, unlike the cashbook and overflow
                // sums; e.g. two components of 2.4 give 2 + 2 = 4 here, but 5 if summed first.
                // Math.round on a float yields an int, widened back to float.
                this.dutyHardshipValue = this.dutyHardshipValue + Math.round(c.getAmount().floatValue());
                reportDto.setDutyHardshipValue(this.dutyHardshipValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.PER_DAY_HARDSHIP))) {
                this.perDayHardshipValue = this.perDayHardshipValue + Math.round(c.getAmount().floatValue());
                reportDto.setPerDayHardshipValue(this.perDayHardshipValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BONUS_EARNED))) {
                this.bonusEarnedValue = this.bonusEarnedValue + Math.round(c.getAmount().floatValue());
                reportDto.setBonusEarnedValue(this.bonusEarnedValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.BONUS_LOST))) {
                this.bonusLostValue = this.bonusLostValue + Math.round(c.getAmount().floatValue());
                reportDto.setBonusLostValue(this.bonusLostValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.LATE_REPORTING))) {
                this.lateReportingPenaltyValue = this.lateReportingPenaltyValue + Math.round(c.getAmount().floatValue());
                reportDto.setLateReportingPenaltyValue(this.lateReportingPenaltyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.NOT_REPORTED))) {
                this.notReportingPenaltyValue = this.notReportingPenaltyValue + Math.round(c.getAmount().floatValue());
                reportDto.setNotReportingPenaltyValue(this.notReportingPenaltyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.VEHICLE_DENIAL_PENALTY))) {
                this.vehicleDenialPenaltyValue = this.vehicleDenialPenaltyValue + Math.round(c.getAmount().floatValue());
                reportDto.setVehicleDenialPenaltyValue(this.vehicleDenialPenaltyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TYRE_CARE))) {
                this.tyreCareIncentiveValue = this.tyreCareIncentiveValue + Math.round(c.getAmount().floatValue());
                reportDto.setTyreCareIncentiveValue(this.tyreCareIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CWH_BONUS))) {
                this.cwhBonusIncentiveValue = this.cwhBonusIncentiveValue + Math.round(c.getAmount().floatValue());
                reportDto.setCwhBonusIncentiveValue(this.cwhBonusIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_HARDSHIP))) {
                this.sectionHardshipIncentiveValue = this.sectionHardshipIncentiveValue + Math.round(c.getAmount().floatValue());
                reportDto.setSectionHardshipIncentiveValue(this.sectionHardshipIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_BONUS))) {
                this.sectionHardshipBonusIncentiveValue = this.sectionHardshipBonusIncentiveValue + Math.round(c.getAmount().floatValue());
                reportDto.setSectionHardshipBonusIncentiveValue(this.sectionHardshipBonusIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.PENALTY))) {
                this.penaltyValue = this.penaltyValue + Math.round(c.getAmount().floatValue());
                reportDto.setPenaltyValue(this.penaltyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.PERF))) {
                this.perfPenaltyValue = this.perfPenaltyValue + Math.round(c.getAmount().floatValue());
                reportDto.setPerfPenaltyValue(this.perfPenaltyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.SECURITY_DEPOSIT))) {
                this.securityDeposit = this.securityDeposit + Math.round(c.getAmount().floatValue());
                reportDto.setSecurityDeposit(this.securityDeposit);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.ADVANCE))) {
                this.advanceDeductionValue = this.advanceDeductionValue + Math.round(c.getAmount().floatValue());
                reportDto.setAdvanceDeductionValue(this.advanceDeductionValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.COVID_BONUS))) {
                this.covidIncentiveValue = this.covidIncentiveValue + Math.round(c.getAmount().floatValue());
                reportDto.setCovidIncentiveValue(this.covidIncentiveValue);
            }
            // += does the same as the explicit additions above: the rounded int is widened to
            // float and added to the running total.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BASE_PAYOUT))) {
                this.basePayoutValue += Math.round(c.getAmount().floatValue());
                reportDto.setBasePayoutValue(this.basePayoutValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CITY_ALLOWANCE))) {
                this.cityAllowanceValue += Math.round(c.getAmount().floatValue());
                reportDto.setCityAllowanceValue(this.cityAllowanceValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.HIRING_BONUS))) {
                this.hiringBonusValue += Math.round(c.getAmount().floatValue());
                reportDto.setHiringBonusValue(this.hiringBonusValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.FESTIVAL_INCENTIVE))) {
                this.festivalIncentiveValue += Math.round(c.getAmount().floatValue());
                reportDto.setFestivalIncentiveValue(this.festivalIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.WEEKEND_INCENTIVE))) {
                this.weekendIncentiveValue += Math.round(c.getAmount().floatValue());
                reportDto.setWeekendIncentiveValue(this.weekendIncentiveValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.ON_TIME_DUTY_REPORTING))) {
                this.onTimeReportingValue += Math.round(c.getAmount().floatValue());
                reportDto.setOnTimeReportingValue(this.onTimeReportingValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.NIGHT_DUTY))) {
                this.nightDutyValue += Math.round(c.getAmount().floatValue());
                reportDto.setNightDutyValue(this.nightDutyValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TAT_ADHERENCE))) {
                this.tatAdherenceValue += Math.round(c.getAmount().floatValue());
                reportDto.setTatAdherenceValue(this.tatAdherenceValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.MILEAGE_ADHERENCE))) {
                this.mileageAdherenceValue += Math.round(c.getAmount().floatValue());
                reportDto.setMileageAdherenceValue(this.mileageAdherenceValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.UNS_BONUS))) {
                this.unsBonusValue += Math.round(c.getAmount().floatValue());
                reportDto.setUnsBonusValue(this.unsBonusValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER))) {
                this.singleDriverOnDoubleDriverRouteValue += Math.round(c.getAmount().floatValue());
                reportDto.setSingleDriverOnDoubleDriverRouteValue(this.singleDriverOnDoubleDriverRouteValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BEAT_EXTENSION))) {
                this.beatExtensionValue += Math.round(c.getAmount().floatValue());
                reportDto.setBeatExtensionValue(this.beatExtensionValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.AVAILABILITY_BEFORE_ALLOCATED_REST))) {
                this.availabilityBeforeAllocatedRestValue += Math.round(c.getAmount().floatValue());
                reportDto.setAvailabilityBeforeAllocatedRestValue(this.availabilityBeforeAllocatedRestValue);
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TOTAL_DISTANCE_DRIVEN))) {
                this.totalDistanceDrivenValue += Math.round(c.getAmount().floatValue());
                reportDto.setTotalDistanceDrivenValue(this.totalDistanceDrivenValue);
            }
        }
        // Uploadable totals go straight to the stored row with manual cashbook amounts subtracted,
        // then rounded. The cashbook, cashless and overflow sums were pushed unrounded inside the
        // loop.
        reportDto.setTotalUploadedArrearsExcludingCashbook((float) Math.round(totalUploadedArrears - this.cashbookArrearsAmountUploadedManually));
        reportDto.setTotalUploadedDeductionExcludingCashbook((float) Math.round(totalUploadedDeduction - this.cashbookDeductionAmountUploadedManually));
        // The stored total is replaced only now, after the variance has been taken. A missing
        // transaction total becomes 0.
        reportDto.setTotalUpdatedAmount(transaction.getTotalAmount() != null ? transaction.getTotalAmount().doubleValue() : 0);
        // netPay reads the cashbook and cashless deductions from the stored row. When no such
        // component is present now, the previously stored values are used, and both must be
        // non-null for unboxing. E.g. total 10000 with 500 cashbook and 250 cashless gives 9250.
        netPay = (float) (reportDto.getTotalUpdatedAmount() -
                (reportDto.getCashbookDeductionAmountUploadedManually() + reportDto.getCashlessDeductionAmountUploadedManually()));
        reportDto.setNetPay(netPay);
        // Status and last updater are refreshed from the transaction entity.
        reportDto.setStatus(transaction.getStatus());
        reportDto.setLastUpdatedBy(transaction.getLastUpdatedBy());
        reportDto.setMtdPayout((float) mtdPayout);
        // Puts the mutated row back into the report object.
        payoutReport.setFieldValues(reportDto);
    }

    /**
     * constructor used for preparing payout transaction data
     */
    public PayoutTransactionReportDto(final PayoutReportTransactionDetailDto transaction, final PilotBankDetailsDto bankDetailsDto, final List<PayoutReference> carryForwardReferences) {
        // Copies the same identity fields as the hourly-detail constructor, except dutyHours and
        // restHours, which are not read here and stay null.
        this.transactionId = transaction.getPayoutTransactionId();
        this.dutyId = transaction.getDutyId();
        this.pilotId = transaction.getPilotId();
        this.status = transaction.getStatus();
        this.transactionType = transaction.getTransactionType();
        this.transactionStartTime = transaction.getFirstActivityStartTime();
        this.transactionEndTime = transaction.getTripCompletionTime();
        this.comments = transaction.getHoldReason();
        this.pilotCode = transaction.getPilotCode();
        this.contact = transaction.getPilotContact();
        this.hub = transaction.getHubCode();
        this.pilotName = transaction.getPilotName();
        this.lastUpdatedBy = transaction.getUpdatedBy();
        this.section = transaction.getSection();
        // Without bank details the bank fields stay null.
        if (bankDetailsDto != null) {
            this.ifscCode = bankDetailsDto.getIfscCode();
            this.bankAccountNumber = ExcelUtils.preventTextToNumberConversion(bankDetailsDto.getBankAccountNumber());
            this.panNumber = bankDetailsDto.getPancardNumber();
        }
        // Same local accumulators and Float resets as the hourly-detail constructor; the resets
        // are needed because these fields have no initializer.
        double totalUploadedArrears = 0;
        double totalUploadedDeduction = 0;
        double totalAmountExcludingUploadedComponents = 0;
        this.totalOverflowDeduction = 0F;
        this.cashbookAmountBySystem = 0F;
        this.cashbookDeductionAmountUploadedManually = 0F;
        this.cashbookArrearsAmountUploadedManually = 0F;

        this.totalCashbookCarryForwardDeduction = 0F;
        this.totalCarryForwardDeductionExcludingCashbook = 0F;

        // Cashless is reset too, because this constructor accumulates it.
        this.cashlessDeductionAmountUploadedManually = 0F;

        // One pass over the components feeds the uploadable/system split, the cashbook, cashless
        // and overflow buckets, and the per-component columns. A component is added to every
        // bucket whose category it equals.
        for (ComponentDto c : transaction.getComponentsList()) {
            // Same uploadable test as the hourly-detail constructor; the lookup must yield a
            // collection for this transaction type.
            if (PayoutV2Constants.txnTypeToCategoriesEligibleForUpload.get(transaction.getTransactionType())
                    .contains(c.getCategory())) {
                if (c.getCategory().getCategory().isAddComponent()) {
                    totalUploadedArrears += c.getAmount();
                } else {
                    totalUploadedDeduction += c.getAmount();
                }
            } else if (!c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CARRY_FORWARD))) {
                totalAmountExcludingUploadedComponents += c.getAmount();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.OVERFLOW))) {
                this.totalOverflowDeduction += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookDeductionAmountUploadedManually += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CASHBOOK_MANUAL))) {
                this.cashbookArrearsAmountUploadedManually += c.getAmount().floatValue();
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK))) {
                this.cashbookAmountBySystem += c.getAmount().floatValue();
            }
            // Cashless deductions are summed unrounded here and rounded after the loop.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHLESS))) {
                this.cashlessDeductionAmountUploadedManually += c.getAmount().floatValue();
            }
            // Per-component columns round each amount before adding, so they can differ by one
            // from a sum-then-round; e.g. 10.5 and 10.5 give 11 + 11 = 22 rather than 21.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.DUTY_HARDSHIP))) {
                this.dutyHardshipValue = this.dutyHardshipValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.PER_DAY_HARDSHIP))) {
                this.perDayHardshipValue = this.perDayHardshipValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BONUS_EARNED))) {
                this.bonusEarnedValue = this.bonusEarnedValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.BONUS_LOST))) {
                this.bonusLostValue = this.bonusLostValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.LATE_REPORTING))) {
                this.lateReportingPenaltyValue = this.lateReportingPenaltyValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.NOT_REPORTED))) {
                this.notReportingPenaltyValue = this.notReportingPenaltyValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.VEHICLE_DENIAL_PENALTY))) {
                this.vehicleDenialPenaltyValue = this.vehicleDenialPenaltyValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TYRE_CARE))) {
                this.tyreCareIncentiveValue = this.tyreCareIncentiveValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CWH_BONUS))) {
                this.cwhBonusIncentiveValue = this.cwhBonusIncentiveValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_HARDSHIP))) {
                this.sectionHardshipIncentiveValue = this.sectionHardshipIncentiveValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_BONUS))) {
                this.sectionHardshipBonusIncentiveValue = this.sectionHardshipBonusIncentiveValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.PENALTY))) {
                this.penaltyValue = this.penaltyValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.PERF))) {
                this.perfPenaltyValue = this.perfPenaltyValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.SECURITY_DEPOSIT))) {
                this.securityDeposit = this.securityDeposit + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.ADVANCE))) {
                this.advanceDeductionValue = this.advanceDeductionValue + Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.COVID_BONUS))) {
                this.covidIncentiveValue = this.covidIncentiveValue + Math.round(c.getAmount().floatValue());
            }
            // These columns need no reset because their field initializers already set 0F.
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BASE_PAYOUT))) {
                this.basePayoutValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.CITY_ALLOWANCE))) {
                this.cityAllowanceValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.HIRING_BONUS))) {
                this.hiringBonusValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.FESTIVAL_INCENTIVE))) {
                this.festivalIncentiveValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.WEEKEND_INCENTIVE))) {
                this.weekendIncentiveValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.ON_TIME_DUTY_REPORTING))) {
                this.onTimeReportingValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.NIGHT_DUTY))) {
                this.nightDutyValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TAT_ADHERENCE))) {
                this.tatAdherenceValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.MILEAGE_ADHERENCE))) {
                this.mileageAdherenceValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.UNS_BONUS))) {
                this.unsBonusValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER))) {
                this.singleDriverOnDoubleDriverRouteValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.BEAT_EXTENSION))) {
                this.beatExtensionValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.AVAILABILITY_BEFORE_ALLOCATED_REST))) {
                this.availabilityBeforeAllocatedRestValue += Math.round(c.getAmount().floatValue());
            }
            if (c.getCategory().equals(new CategoryDto(ComponentCategory.ARREARS, ComponentName.TOTAL_DISTANCE_DRIVEN))) {
                this.totalDistanceDrivenValue += Math.round(c.getAmount().floatValue());
            }

        }

        // As in the hourly-detail constructor, the subtractions use the unrounded cashbook sums,
        // and each bucket is then rounded to a whole number.
        this.totalUploadedArrearsExcludingCashbook = (float) Math.round(totalUploadedArrears - this.cashbookArrearsAmountUploadedManually);
        this.totalUploadedDeductionExcludingCashbook = (float) Math.round(totalUploadedDeduction - this.cashbookDeductionAmountUploadedManually);
        this.totalOverflowDeduction = (float) Math.round(this.totalOverflowDeduction);
        this.cashbookAmountBySystem = (float) Math.round(this.cashbookAmountBySystem);
        this.cashbookDeductionAmountUploadedManually = (float) Math.round(this.cashbookDeductionAmountUploadedManually);
        this.cashbookArrearsAmountUploadedManually = (float) Math.round(this.cashbookArrearsAmountUploadedManually);
        // Cashless is rounded as well, and netPay below uses this rounded value.
        this.cashlessDeductionAmountUploadedManually = (float) Math.round(this.cashlessDeductionAmountUploadedManually);

        // Carry-forward references are split the same way and must carry PayoutReferenceDto data.
        for (PayoutReference c : carryForwardReferences) {
            PayoutReferenceDto payoutReferenceDto = PayoutReferenceDto.class.cast(c.getReferenceData());
            if (Arrays.asList(
                    new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK_MANUAL),
                    new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK))
                    .contains(payoutReferenceDto.getCategoryDto())) {
                this.totalCashbookCarryForwardDeduction += payoutReferenceDto.getAmountToBeDeducted().floatValue();
            } else {
                this.totalCarryForwardDeductionExcludingCashbook += payoutReferenceDto.getAmountToBeDeducted().floatValue();
            }
        }
        this.totalCashbookCarryForwardDeduction = (float) Math.round(this.totalCashbookCarryForwardDeduction);
        this.totalCarryForwardDeductionExcludingCashbook = (float) Math.round(this.totalCarryForwardDeductionExcludingCashbook);

        // Floors the system total at zero.
        this.totalAmountBeforeManualIntervention = totalAmountExcludingUploadedComponents < 0 ? 0 : totalAmountExcludingUploadedComponents;
        this.totalUpdatedAmount = transaction.getPayoutAmount() != null ? transaction.getPayoutAmount().doubleValue() : 0;
        // Replaces the default empty list with the transaction's trip context exactly as returned.
        this.dutyExpenseJourneyReports = transaction.getTripContextFromDuty();

        // Trip statistics are copied only when activity data exists; otherwise the defaults of 0
        // counts and empty strings remain.
        if (transaction.getActivityTransactionReportDto() != null) {
            populateTripInfoData(transaction.getActivityTransactionReportDto());
        }

        // Detention strings are built only when a detention list exists; otherwise loadingHours,
        // unloadingHours and wfl stay empty.
        if (transaction.getDetentionReportDto() != null) {
            populateDetentionReportData(transaction.getDetentionReportDto());

        }
        // netPay is computed last so that it uses the rounded manual cashbook and cashless
        // deductions; e.g. total 8000 with 300 cashbook and 0 cashless gives 7700.
        this.netPay = (float) (this.getTotalUpdatedAmount() -
                (this.getCashbookDeductionAmountUploadedManually() + this.getCashlessDeductionAmountUploadedManually()));
    }


    /**
     * Splits detentions by type and formats each group. Types other than LOADING, UNLOADING and
     * WFL are ignored, a null type matches no group, and an empty group gives an empty string.
     */
    private void populateDetentionReportData(List<PayoutDetentionReportDto> detentionReportDtos) {

        // Filtering keeps the input order, so trips appear in the report string in the order they
        // were supplied.
        List<PayoutDetentionReportDto> loadingDetention = detentionReportDtos.stream().filter(x -> DetentionType.LOADING.equals(x.getDetentionType())).collect(Collectors.toList());
        this.loadingHours = convertToReportStringLoadingUnloading(loadingDetention);
        List<PayoutDetentionReportDto> unloadingDetention = detentionReportDtos.stream().filter(x -> DetentionType.UNLOADING.equals(x.getDetentionType())).collect(Collectors.toList());
        this.unloadingHours = convertToReportStringLoadingUnloading(unloadingDetention);
        List<PayoutDetentionReportDto> wflDetention = detentionReportDtos.stream().filter(x -> DetentionType.WFL.equals(x.getDetentionType())).collect(Collectors.toList());
        this.wfl = convertToReportStringWfl(wflDetention);
    }


    /**
     * Formats WFL detentions as the summed getWflTimeInHrs followed by each trip id with its own
     * hours; e.g. trips 7 at 0.5 and 9 at 1.0 give "1.500000 : 7-(0.5),9-(1.0)".
     */
    private String convertToReportStringWfl(List<PayoutDetentionReportDto> detention) {
        // A null or empty list gives an empty string, matching the field default.
        if (!CollectionUtils.isEmpty(detention)) {
            // The sum uses unrounded hours, so it can differ from adding the one-decimal entries;
            // e.g. 0.26 and 0.26 each show as 0.3, but the sum prints 0.520000.
            double sum = detention.stream().mapToDouble(PayoutDetentionReportDto::getWflTimeInHrs).sum();
            List<String> detentionFormat = new ArrayList<>();
            detention.forEach(x -> detentionFormat.add(String.format(DETENTION_FORMAT, x.getTripId(), x.getWflTimeInHrs())));
            // String.format uses the JVM default locale, so the decimal separator in the sum and
            // in the entries follows it.
            return String.format(DETENTION_REPORT_FORMAT, sum, String.join(",", detentionFormat));
        }
        return "";
    }


    /**
     * Same layout for a loading or an unloading group, with getLulTimeInHrs used for both the sum
     * and each entry; getTripId must return an integral type for %d.
     */
    private String convertToReportStringLoadingUnloading(List<PayoutDetentionReportDto> detention) {
        if (!CollectionUtils.isEmpty(detention)) {
            List<String> detentionFormat = new ArrayList<>();
            // Every entry is summed and listed, so the same trip id appearing twice is shown twice
            // and counted twice.
            double sum = detention.stream().mapToDouble(PayoutDetentionReportDto::getLulTimeInHrs).sum();
            detention.forEach(x -> detentionFormat.add(String.format(DETENTION_FORMAT, x.getTripId(), x.getLulTimeInHrs())));
            return String.format(DETENTION_REPORT_FORMAT, sum, String.join(",", detentionFormat));
        }
        return "";
    }

    /**
     * Copies activity statistics into the report columns. Counts and Double distances are assigned
     * as given. Boxed numbers are narrowed to Float, and a null source stays null, which replaces
     * the 0F default.
     */
    private void populateTripInfoData(ActivityTransactionReportDto activityTransactionReportDto) {
        this.trips = activityTransactionReportDto.getTrips();
        this.doubleDriverTrips = activityTransactionReportDto.getDoubleDriverTrips();
        this.dryRunWithVehicle = activityTransactionReportDto.getDryRunWithVehicle();
        this.dryRunWithoutVehicle = activityTransactionReportDto.getDryRunWithoutVehicle();
        this.activities = activityTransactionReportDto.getActivities();
        this.totalKmDriven = activityTransactionReportDto.getTotalKmDriven();
        this.distanceDrivenDryRunWithVehicle = activityTransactionReportDto.getDistanceDrivenDryRunWithVehicle();
        this.distanceDrivenInDryRunWithoutVehicle = activityTransactionReportDto.getDistanceDrivenInDryRunWithoutVehicle();
        // A null source leaves the column null, not 0.
        this.doubleDriverDriven = null != activityTransactionReportDto.getDoubleDriverDriven() ? activityTransactionReportDto.getDoubleDriverDriven().floatValue() : null;
        this.dutyCycle = null != activityTransactionReportDto.getDutyCycle() ? activityTransactionReportDto.getDutyCycle().floatValue() : null;
        this.homePsWaitTime = null != activityTransactionReportDto.getHomePsWaitTime() ? activityTransactionReportDto.getHomePsWaitTime().floatValue() : null;
        this.awayPsWaitTime = null != activityTransactionReportDto.getAwayPsWaitTime() ? activityTransactionReportDto.getAwayPsWaitTime().floatValue() : null;
        this.detentionHours = null != activityTransactionReportDto.getDetentionHours() ? activityTransactionReportDto.getDetentionHours().floatValue() : null;
        this.unsHoursSequence = activityTransactionReportDto.getUnsHoursSequence();
        this.restHoursBeforeDuty = null != activityTransactionReportDto.getRestHoursBeforeDuty() ? activityTransactionReportDto.getRestHoursBeforeDuty().floatValue() : null;
        // The CWH counts are cast straight to float, so their getters must return a non-null
        // value.
        this.cwhCount = (float) activityTransactionReportDto.getCwhCount();
        this.loadingCwhCount = (float) activityTransactionReportDto.getLoadingCwhCount();
        this.unloadingCwhCount = (float) activityTransactionReportDto.getUnloadingCwhCount();
        this.touchingCwhCount = (float) activityTransactionReportDto.getTouchingCwhCount();
        this.tripSequence = activityTransactionReportDto.getTripSequence();
        this.tatScore = activityTransactionReportDto.getTatScoreSequence();
        this.expectedReportedTime = activityTransactionReportDto.getExpectedReportedTime();
        this.actualReportedTime = activityTransactionReportDto.getActualReportedTime();
        // mtdPayout is rounded to a whole number before narrowing, e.g. 4520.6 becomes 4521.0; a
        // null source stays null.
        this.mtdPayout = null != activityTransactionReportDto.getMtdPayout() ? (float) Math.round(activityTransactionReportDto.getMtdPayout().doubleValue()) : null;
        // Shortage and excess dry run keep a null source as null in the same way.
        this.shortageDryRun = null != activityTransactionReportDto.getShortageDryRun() ? activityTransactionReportDto.getShortageDryRun().floatValue() : null;
        this.excessDryRun = null != activityTransactionReportDto.getExcessDryRun() ? activityTransactionReportDto.getExcessDryRun().floatValue() : null;
    }
}
