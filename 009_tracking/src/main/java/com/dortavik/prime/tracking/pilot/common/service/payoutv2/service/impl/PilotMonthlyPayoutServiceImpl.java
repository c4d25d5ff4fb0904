/*
 * Builds a pilot's monthly payout summary PDF for the pilot app and stores its URL so later
 * requests can reuse it. The public entry point returns early if the requested period has not
 * ended yet, or if an active stored record already has a URL. Otherwise it loads the pilot's
 * completed duties and fetches transaction, component and reference rows for them. Only when every
 * fetched transaction has a processed status does it group components per duty, roll them into a
 * monthly payslip view, render that to a PDF and save the URL. Amounts are summed per category,
 * rounded to whole numbers per duty, and then totalled for the month.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.HtmlTagConstants;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotPayslipDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotMonthlyPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PilotDutySummaryView;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PilotMonthlyPayoutPayslipView;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotMonthlyPayoutRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutSlipGeneratorService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppMonthlySummaryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotMonthlyPayoutService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class PilotMonthlyPayoutServiceImpl implements PilotMonthlyPayoutService{

  private static final Logger log = LoggerFactory.getLogger(PilotMonthlyPayoutServiceImpl.class);

  @Autowired
  private PilotMonthlyPayoutRepository pilotMonthlyPayoutRepository;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private PayoutCustomRepository customRepository;

  @Autowired
  private PilotPayoutSlipGeneratorService pilotPayoutSlipGeneratorService;

  @Autowired
  private UserService userService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private TranslationService translationService;

  @Override
  public PilotAppMonthlySummaryDto generateMonthlySummary(PilotAppInputDto inputDto, String language) {

    // Stays null on every path that neither finds a stored summary nor generates a new one, so the
    // returned DTO then carries a null URL alongside the two translated texts.
    String monthlySummaryUrl = null;
    // Formats the start timestamp in IST as an abbreviated month name and two-digit year. This
    // label is used in the logs, on the payslip and in the PDF file name.
    String month = new DateTime(inputDto.getStartTimestamp()).withZone(ChronosConstants.IST)
        .toString("MMM-yy");
    log.info("generating monthly summary for pilotId {}, for month {}", inputDto.getPilotId(),
        month);

    // Both app strings are translated from one map fetched for the requested language, so the
    // translation service is queried once per call.
    Map<String, String> translationMap = getTranslationMapForPilotApp(language);
    String monthlySummaryNotGenerated = translationService.getTranslatedString(
        PilotAppPayoutConstant.MONTHLY_SUMMARY_NOT_GENERATED.stringValue(), translationMap);
    String monthlySummaryText = translationService.getTranslatedString(
        PilotAppPayoutConstant.MONTHLY_SUMMARY_TEXT.stringValue(), translationMap);

    DateTime currentDateTime = DateTime.now().withZone(ChronosConstants.IST);
    // Generation waits until the period's end timestamp has passed in IST. If the end is still in
    // the future, nothing is looked up or generated, and the URL stays null.
    if (currentDateTime.isBefore(inputDto.getEndTimestamp())) {
      log.info("Cannot generate monthly summary for current month");
      return PilotAppMonthlySummaryDto
          .from(monthlySummaryNotGenerated, monthlySummaryText, monthlySummaryUrl);
    }
    PilotMonthlyPayout pilotMonthlyPayout = getPilotMonthlyPayout(inputDto.getPilotId(),
        inputDto.getStartTimestamp(), inputDto.getEndTimestamp());
    // A stored record whose URL is null does not stop the flow, so that month is generated again.
    if (pilotMonthlyPayout != null && pilotMonthlyPayout.getMonthlySummaryUrl() != null) {
      log.info("PilotMonthlyPayout Monthly summary already exist for pilot {}, with payoutId {}",
          inputDto.getPilotId(), pilotMonthlyPayout.getId());
      //if monthly summary for this month is already generated then return.
      monthlySummaryUrl = pilotMonthlyPayout.getMonthlySummaryUrl();
      return PilotAppMonthlySummaryDto
          .from(monthlySummaryNotGenerated, monthlySummaryText, monthlySummaryUrl);
    }

    // Duties completed between the period's start and end are loaded for this one pilot only;
    // their ids drive the payout lookup below.
    List<PilotDuty> pilotDuties = dutyService
        .getDutiesCompletedBetweenForPilotIds(new DateTime(inputDto.getStartTimestamp()),
            new DateTime(inputDto.getEndTimestamp()),
            Collections.singletonList(inputDto.getPilotId()));

    List<Long> dutyIds = pilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());

    log.info("Number of Duties completed {} for pilot {} for month {}", dutyIds.size(),
        inputDto.getPilotId(), month);

    // Each row holds a payout transaction at index 0, one of its components at index 1 and its
    // payout reference at index 2, as the casts below expect.
    List<Object[]> pilotExtraIncentive = customRepository.fetchPilotExtraIncentive(dutyIds);

    // With no payout rows, for example when the pilot completed no duties, nothing is generated or
    // saved and the URL stays null.
    if (!CollectionUtils.isEmpty(pilotExtraIncentive)) {
      // A transaction appears in one row per component, so its components accumulate across rows
      // here. The transaction map just overwrites the same id, and the duty map uses a set so
      // repeated rows add each transaction id once.
      Map<Long, List<PilotPayoutComponent>> tranxIdToComponentMap = new HashMap<>();
      Map<Long, PilotPayoutTransaction> tranxIdToTransactionMap = new HashMap<>();
      Map<Long, Set<Long>> dutyIdToTranxIdMap = new HashMap<>();
      pilotExtraIncentive.forEach(pilotPayout -> {
        Long tranxId = ((PilotPayoutTransaction) pilotPayout[0]).getId();
        if (tranxIdToComponentMap.containsKey(tranxId)) {
          tranxIdToComponentMap.get(tranxId).add((PilotPayoutComponent) pilotPayout[1]);
        } else {
          List<PilotPayoutComponent> pilotPayoutComponents = new ArrayList<>();
          pilotPayoutComponents.add((PilotPayoutComponent) pilotPayout[1]);
          tranxIdToComponentMap.put(tranxId, pilotPayoutComponents);
        }
        // Only base-payout references yield a duty id. Transactions reached only through other
        // reference types still count in the processed check, but no duty is mapped to them here.
        Long dutyId = getDutyId((PayoutReference)pilotPayout[2]);
        if (null != dutyId) {
          if (!dutyIdToTranxIdMap.containsKey(dutyId)) {
            dutyIdToTranxIdMap.put(dutyId, new HashSet<>());
          }
          dutyIdToTranxIdMap.get(dutyId).add(tranxId);
        }
        tranxIdToTransactionMap.put(tranxId, (PilotPayoutTransaction) pilotPayout[0]);
      });
      // Generation is all or nothing: one unprocessed transaction leaves the URL null and saves
      // nothing, so a later call tries again from scratch.
      if (isAllTransactionProcessed(tranxIdToTransactionMap)) {
        log.info("All transaction is processed for pilotId {}, for month {}", inputDto.getPilotId(),
            month);
        monthlySummaryUrl = generateMonthlySummary(inputDto.getPilotId(), month,
            tranxIdToComponentMap, tranxIdToTransactionMap, dutyIdToTranxIdMap);
        // An empty or null URL, as returned when no duty could be mapped, is not persisted.
        if (!StringUtils.isEmpty(monthlySummaryUrl)) {
          save(inputDto.getPilotId(), inputDto.getStartTimestamp(), inputDto.getEndTimestamp(),
              monthlySummaryUrl);
        }
      }
    }
    return PilotAppMonthlySummaryDto
        .from(monthlySummaryNotGenerated, monthlySummaryText, monthlySummaryUrl);
  }

  @Override
  public void save(Long pilotId, Long startTimeStamp, Long endTimeStamp, String paySlipUrl) {

    // A new record is always built and saved; an existing record for the same period is not
    // updated here.
    PilotMonthlyPayout monthlyPayout = PilotMonthlyPayout
        .from(pilotId, startTimeStamp, endTimeStamp, paySlipUrl);
    pilotMonthlyPayoutRepository.save(monthlyPayout);
  }

  @Override
  public PilotMonthlyPayout getPilotMonthlyPayout(Long pilotId, Long startTimeStamp,
      Long endTimeStamp) {
    // The lookup window is widened to the month: the start moves to IST midnight of its day, and
    // the end moves to the last day of its month at the same time of day. An active record whose
    // start and end fall inside this window matches.
    DateTime startMonthTimeStamp = new DateTime(startTimeStamp).withZone(ChronosConstants.IST)
        .withTimeAtStartOfDay();
    DateTime endMonthTimeStamp = new DateTime(endTimeStamp).withZone(ChronosConstants.IST)
        .dayOfMonth().withMaximumValue();
    return pilotMonthlyPayoutRepository
        .findByPilotIdAndStartTimestampGreaterThanEqualAndEndTimestampLessThanEqualAndIsActiveIsTrue(
            pilotId, startMonthTimeStamp, endMonthTimeStamp);
  }

  @Override
  public String generateMonthlySummary(Long pilotId, String month,
      Map<Long, List<PilotPayoutComponent>> tranxIdToComponentMap,
      Map<Long, PilotPayoutTransaction> tranxIdToTransactionMap,
      Map<Long, Set<Long>> dutyIdToTranxIdMap) {
    log.info("generateMonthlySummary for pilotId {}, for month {}", pilotId, month);
    // The same context class loader resolves the logo resource here and is passed to the PDF
    // generator for the HTML template.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    User user = userService.findById(pilotId);

    Map<Long, PilotPayslipDetailsDto> driverDetailsForPayslip = driverErpService
        .getDriverDetailsForPayslip(Collections.singletonList(pilotId));

    List<PilotDutySummaryView> pilotDutySummaryViews = new ArrayList<>();
    // The logo is turned into an external URL string so that the rendered HTML can reference it.
    String imgPath = classLoader.getResource("pilotPayout/dortavikUpdatedLogo.png").toExternalForm();

    // If no component row carried a base-payout reference, there are no duty rows to show, so no
    // PDF is produced and null is returned.
    if (!CollectionUtils.isEmpty(dutyIdToTranxIdMap)) {
      dutyIdToTranxIdMap.forEach((x, y) -> {
        List<PilotPayoutComponent> components = new ArrayList<>();
        List<PilotPayoutTransaction> transactions = new ArrayList<>();
        // Components from all transactions linked to this duty are pooled into one list before the
        // per-category sums are taken.
        y.forEach(tranxId -> {
          components
              .addAll(tranxIdToComponentMap.getOrDefault(tranxId, new ArrayList<>()));
          // The transaction list follows the iteration order of the duty's HashSet of transaction
          // ids; the duty view reads the end timestamp of its first entry.
          transactions.add(tranxIdToTransactionMap.get(tranxId));
          log.info("components:{}, txns:{}",
              tranxIdToComponentMap.getOrDefault(tranxId, new ArrayList<>()),
              tranxIdToTransactionMap.get(tranxId));
        });
        PilotDutySummaryView view = convertToDutyPayslipView(x, transactions, components);
        pilotDutySummaryViews.add(view);
      });

      // When the ERP map has no entry for this pilot, null is passed and the payslip shows blank
      // PAN and joining date.
      PilotMonthlyPayoutPayslipView monthlyView = convertToMonthlyPayslipView(user,
          driverDetailsForPayslip.get(user.getId()), month, imgPath, pilotDutySummaryViews);
      return pilotPayoutSlipGeneratorService.generateAndSavePdf(monthlyView, classLoader);
    }
    return null;
  }

  private PilotMonthlyPayoutPayslipView convertToMonthlyPayslipView(User user,
      PilotPayslipDetailsDto pilotDetails, String month, String logoImgPath,
      List<PilotDutySummaryView> pilotDutySummaryViews) {
    // These defaults stay empty when no ERP details exist for the pilot.
    String panNumber = "";
    String doj = "";
    if (pilotDetails != null) {
      panNumber = pilotDetails.getPancardNumber();
      doj = pilotDetails.getDoj().withZone(ChronosConstants.IST).toString("dd/MMM/yy");
    }
    // The monthly totals add up the already-rounded per-duty integers, so they always equal the
    // column sums in the table. For example, duty fees of 100 and 250 give a total of 350.
    Integer totalServiceFee = pilotDutySummaryViews.stream()
        .mapToInt(PilotDutySummaryView::getServiceFee).sum();
    Integer totalContributionInsurance = pilotDutySummaryViews.stream()
        .mapToInt(PilotDutySummaryView::getContributionInsurance).sum();
    Integer totalCashAdvance = pilotDutySummaryViews.stream()
        .mapToInt(PilotDutySummaryView::getCashAdvance).sum();
    Integer totalDeficiencies = pilotDutySummaryViews.stream()
        .mapToInt(PilotDutySummaryView::getDeficiencies).sum();
    int totalNetServiceFee = pilotDutySummaryViews.stream()
        .mapToInt(PilotDutySummaryView::getNetServiceFees).sum();

    // The employee code's slashes are replaced with hyphens in the output file name, since a slash
    // would act as a path separator. The net total is also spelled out in words for the slip.
    return PilotMonthlyPayoutPayslipView.builder()
        .pilotName(user.getNameDetailsFromUser())
        .pilotCode(user.getEmpCode())
        .month(month)
        .panNumber(panNumber)
        .dateOfJoining(doj)
        .relationship("Pick & Drop Partner").tableData(getTableData(pilotDutySummaryViews))
        .totalServiceFee(totalServiceFee)
        .totalContributionInsurance(totalContributionInsurance)
        .totalCashAdvance(totalCashAdvance)
        .totalDeficiencies(totalDeficiencies)
        .totalNetServiceFee(totalNetServiceFee)
        .totalNetServiceFeeInWords(MathUtil.numberToWords(totalNetServiceFee))
        .logoImgPath(logoImgPath)
        .uid(user.getId())
        .htmlResourcePath("pilotPayout/payoutMonthlySlip.html")
        .newFileName(user.getEmpCode().replace("/", "-") + "-" + month)
        .build();
  }

  private String getTableData(List<PilotDutySummaryView> pilotDutySummaryViews) {
    StringBuilder result = new StringBuilder();
    // Sorts the caller's list in place by completion time in milliseconds, so the table rows
    // appear in chronological order.
    pilotDutySummaryViews.sort(Comparator.comparing(PilotDutySummaryView::getDutyCompletionTime));
    for (PilotDutySummaryView view : pilotDutySummaryViews) {
      result.append(HtmlTagConstants.ROW_START);
      // Each row has seven cells in a fixed order matching the template's columns; only the first
      // cell adds a left border, which closes the row's outer edge.
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000; border-left: 1px solid #000000;\" "
          + "align=\"center\" valign=\"middle\" height=\"20\">").append(view.getDutyId())
          .append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getDateOfClosing())
          .append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getServiceFee())
          .append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getContributionInsurance())
          .append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getCashAdvance()).append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getDeficiencies()).append(HtmlTagConstants.COLUMN_END);
      result.append("<td style=\"border-bottom: 1px solid #000000; border-right: 1px solid #000000;\" align=\"center\" "
          + "valign=\"middle\" height=\"20\">").append(view.getNetServiceFees()).append(HtmlTagConstants.COLUMN_END);
      result.append(HtmlTagConstants.ROW_END);
    }

    return result.toString();
  }

  private PilotDutySummaryView convertToDutyPayslipView(Long dutyId,
      List<PilotPayoutTransaction> transactions, List<PilotPayoutComponent> components) {

    Integer serviceFees = calculateServiceFees(components);
    Integer contributionInsurance = calculateContributionInsurance(components);
    Integer adjustments = calculateAdjustments(components);
    Integer deductions = calculateDeductions(components);
    // Each term is rounded on its own before subtracting. For example, a service fee of 500,
    // insurance of 20, adjustments of 100 and deductions of 30 give a net of 350.
    Integer netServiceFees =
        serviceFees - contributionInsurance - adjustments - deductions;
    // The closing date and the sort key both come from the first transaction's end timestamp,
    // shown in IST.
    String dateOfClosing = TimeUtilsPrime.getISTDateTime(transactions.get(0).getEndTimestamp()).toString("dd-MMM-yy");
    return PilotDutySummaryView.builder().dutyId(dutyId)
        .dutyCompletionTime(transactions.get(0).getEndTimestamp().getMillis())
        .dateOfClosing(dateOfClosing)
        .serviceFee(serviceFees)
        .contributionInsurance(contributionInsurance)
        .cashAdvance(adjustments)
        .deficiencies(deductions)
        .netServiceFees(netServiceFees).build();
  }

  /**
   * Only ARREARS-category components count as the service fee. The double sum is rounded to the
   * nearest whole number, so 10.4 plus 0.2 gives 11.
   */
  private Integer calculateServiceFees(List<PilotPayoutComponent> components) {
    Double serviceFees = components.stream()
        .filter(x -> ComponentCategory.ARREARS.equals(x.getComponentCategory()))
        .mapToDouble(PilotPayoutComponent::getAmount).sum();
    return (int) Math.round(serviceFees);
  }

  /**
   * Contribution insurance is every component named PERF, whatever its category.
   */
  private Integer calculateContributionInsurance(List<PilotPayoutComponent> components) {
    Double contributionInsurance = components.stream()
        .filter(x -> ComponentName.PERF.equals(x.getComponentName()))
        .mapToDouble(PilotPayoutComponent::getAmount).sum();
    return (int) Math.round(contributionInsurance);
  }

  /**
   * Adjustments are the components whose category DTO is in the shared adjustment set; they are
   * shown in the cash-advance column.
   */
  private Integer calculateAdjustments(List<PilotPayoutComponent> components) {
    Double adjustments = components.stream()
        .filter(x -> PayoutV2Constants.getAdjustmentComponent().contains(x.getCategoryDto()))
        .mapToDouble(PilotPayoutComponent::getAmount).sum();
    return (int) Math.round(adjustments);
  }

  /**
   * Deductions exclude PERF and adjustment components even when they are in the DEDUCTION
   * category. Without this, those amounts would be subtracted twice from the net fee.
   */
  private Integer calculateDeductions(List<PilotPayoutComponent> components) {
    Double deductions = components.stream()
        .filter(x -> !ComponentName.PERF.equals(x.getComponentName()))
        .filter(x -> !PayoutV2Constants.getAdjustmentComponent().contains(x.getCategoryDto()))
        .filter(x -> ComponentCategory.DEDUCTION.equals(x.getComponentCategory()))
        .mapToDouble(PilotPayoutComponent::getAmount).sum();
    return (int) Math.round(deductions);
  }

  /**
   * Only base-payout references are treated as duty ids; any other reference type yields null, and
   * the caller then does not attach it to a duty.
   */
  private Long getDutyId(PayoutReference payoutReference) {
    if(ReferenceType.BASE_PAYOUT.equals(payoutReference.getReferenceType())){
      return payoutReference.getReferenceId();
    }
    return null;
  }

  private boolean isAllTransactionProcessed(
      Map<Long, PilotPayoutTransaction> tranxIdToTransactionMap) {
    // The map is never empty here, because the caller reaches this check only when rows exist. An
    // empty map would still pass, since allMatch returns true for an empty stream.
    return tranxIdToTransactionMap.values().stream()
        .allMatch(x -> PayoutV2Constants.processedStatuses().contains(x.getStatus()));
  }

  /**
   * Collects both app string keys so they can be translated in one call for the requested
   * language.
   */
  private Map<String, String> getTranslationMapForPilotApp(String language) {
    List<String> fromTextList = new ArrayList<>();
    fromTextList.add(PilotAppPayoutConstant.MONTHLY_SUMMARY_NOT_GENERATED.stringValue());
    fromTextList.add(PilotAppPayoutConstant.MONTHLY_SUMMARY_TEXT.stringValue());
    return translationService.getTranslationMap(fromTextList, language);
  }
}
