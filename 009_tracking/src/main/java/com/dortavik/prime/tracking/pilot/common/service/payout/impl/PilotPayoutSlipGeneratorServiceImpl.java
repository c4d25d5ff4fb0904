/*
 * Builds payslip PDFs for a batch of pilot payouts that belong to one payout period, then stores
 * each PDF's S3 URL on its payout. generatePayslip loads every related record in bulk and turns
 * each payout into a PilotPayoutPayslipView through convertToPayslipView, which calls
 * populateDeductionComponents to fill the deduction fields. generateAndSavePdf then renders each
 * view: getTemplate fills the HTML template, the HTML is written to /tmp and converted to a PDF,
 * and the PDF is uploaded and deleted. All payouts are saved at the end, so payouts whose PDF
 * failed are saved with their old URL. Each file name carries a version number taken from the
 * payout's current URL, so a regenerated slip is uploaded under a new name.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotPayslipDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PdfView;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PilotPayoutPayslipView;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.NoticeService;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutSlipGeneratorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

@Service
public class PilotPayoutSlipGeneratorServiceImpl implements PilotPayoutSlipGeneratorService {
  private static final Logger log = LoggerFactory.getLogger(PilotPayoutSlipGeneratorServiceImpl.class);

  @Autowired
  PilotPayoutService pilotPayoutService;

  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired
  PilotPayoutTransactionService pilotPayoutTransactionService;

  @Autowired
  PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired
  UserService userService;

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  S3BucketService s3BucketService;

  @Autowired
  ObjectMapper objectMapper;

  @Autowired
  NoticeService noticeService;

  @Autowired
  PilotPayoutHistoryService pilotPayoutHistoryService;

  @Value("${aws.s3.dortavik.baseURL}")
  private String baseUrl;

  @Value("${aws.s3.dortavik.pilotPayout.bucketName}")
  private String pilotPayoutS3ServiceBucketName;

  @Override
  public void generatePayslip(List<Long> pilotPayoutIds, Long pilotPayoutPeriodId,
                              PilotPayoutTransactionType transactionType) throws PrimeException {

    log.info("Generating payslips for {}", pilotPayoutIds);
    // Checks that every loaded payout belongs to the requested period before any further data is
    // fetched; one mismatch aborts the whole batch with a PrimeException.
    List<PilotPayout> pilotPayouts = pilotPayoutService.getPayoutsById(pilotPayoutIds);
    if(pilotPayouts.stream()
        .anyMatch(x -> !x.getPilotPayoutPeriodId().equals(pilotPayoutPeriodId))) {
      throw new PrimeException("Invalid parameters! Period id does not not match "
                                   + "the period associated with pilot payout ids.");
    }
    // The same class loader is used to find the logo, the HTML template and the PDF fonts.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    List<Long> pilotIds =
        pilotPayouts.stream().map(PilotPayout::getPilotId).collect(Collectors.toList());
    // An empty id list returns here without saving anything.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return;
    }
    Map<Long, User> pilotMap = userService.getUserMapIgnoreIsActive(pilotIds);
    Map<Long, List<PilotPayoutComponent>> componentsMap =
        pilotPayoutComponentService.getPilotPayoutComponentsForPayoutIds(pilotPayoutIds);
    Map<Long, List<PilotPayoutTransaction>> transactionsMap =
        pilotPayoutTransactionService.getPayoutIdToTransactionsMap(pilotPayoutIds);
    // The payout type of the first payout decides the sub-period used to fetch metrics for the
    // whole batch.
    PilotPayoutType payoutType = pilotPayouts.get(0).getPilotPayoutType();
    PilotPayoutSubPeriodType subPeriodType =
        PilotPayoutSubPeriodType
            .getSubPeriodFromPayoutTypeAndTransactionType(
                payoutType, transactionType);
    // Metrics are keyed by pilot id, while components and transactions are keyed by payout id.
    Map<Long, PilotPayoutMetrics> payoutMetricsMap =
        pilotPayoutMetricsService.getPilotIdToMetricsMap(
            pilotIds, pilotPayoutPeriodId, subPeriodType);
    Map<Long, PilotPayslipDetailsDto> pilotDetailsMap =
        driverErpService.getDriverDetailsForPayslip(pilotIds);
    // Collects the ids of all transactions in the batch and fetches the most recent PROCESSED
    // history entry for each of them.
    Map<Long, PilotPayoutHistory> historyMap =
        pilotPayoutHistoryService.getPayoutTransactionIdToMostRecentPayoutHistoryByStatusMap(
            transactionsMap.values().stream()
                .flatMap(Collection::stream).map(x -> x.getId()).collect(Collectors.toList()),
            Collections
                .singletonList(PilotPayoutStatus.PROCESSED));
    List<PilotPayoutPayslipView> payslipViews = new ArrayList<>();
    pilotPayouts.forEach(x -> {
      Map<PilotPayoutTransactionType, PilotPayoutHistory> z = new HashMap<>();
      transactionsMap.get(x.getId()).stream().forEach(y -> {
        if (historyMap.containsKey(y.getId())) {
          z.put(y.getPilotPayoutTransactionType(), historyMap.get(y.getId()));
        }
      });
      // The logo is resolved to an external URL string and passed into the view, so the rendered
      // HTML can refer to it as an image source.
      String imgPath = classLoader.getResource("pilotPayout/dortavikLogo.jpg").toExternalForm();
      PilotPayoutPayslipView payoutPayslipView =
          convertToPayslipView(x, pilotMap.get(x.getPilotId()),
                               payoutMetricsMap.get(x.getPilotId()),
                               pilotDetailsMap.get(x.getPilotId()),
                               transactionsMap.get(x.getId()),
                               componentsMap.get(x.getId()),
                               imgPath);
      if (payoutPayslipView != null) {
        payslipViews.add(payoutPayslipView);
      }
    });
    Map<Long, String> paySlipUrl = new HashMap<>();
    log.info("PayslipDto : {}", payslipViews);
    // When a PDF fails, generateAndSavePdf returns "", and no URL is recorded for that payout.
    payslipViews.forEach(x -> {
      String url = generateAndSavePdf(x, classLoader);
      if (!"".equals(url)) {
        paySlipUrl.put(x.getPilotPayoutId(), url);
      }
    });
    // A payout with no new URL keeps the URL it already had.
    pilotPayouts.forEach(x -> x.setPaySlipUrl(paySlipUrl.getOrDefault(x.getId(), x.getPaySlipUrl())));
    // Saves every payout in the batch, including those whose URL did not change.
    pilotPayoutService.save(pilotPayouts);
  }

  /**
   * Derives all payslip figures for one payout. Amounts are rounded to whole numbers, and the PDF
   * file name and version come from the payout's current URL.
   */
  private PilotPayoutPayslipView convertToPayslipView(PilotPayout payout,
                                                      User pilot,
                                                      PilotPayoutMetrics metrics,
                                                      PilotPayslipDetailsDto pilotDetails,
                                                      List<PilotPayoutTransaction> transactions,
                                                      List<PilotPayoutComponent> components,
                                                      String imgPath) {
    PilotPayoutPayslipView view = null;
    // A monthly payout may have two transactions; if either is missing, it counts as 0 in the
    // total.
    PilotPayoutTransaction transaction1 = transactions.stream()
        .filter(y -> y.getPilotPayoutTransactionType()
            .equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)).findAny()
        .orElse(null);
    PilotPayoutTransaction transaction2 = transactions.stream()
        .filter(y -> y.getPilotPayoutTransactionType()
            .equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)).findAny()
        .orElse(null);

    // Each transaction is rounded on its own before the sum, so 1000.4 and 2000.6 give 1000 + 2001
    // = 3001.
    Integer totalPayableAmount =
        transaction1 != null ? (int) Math.round(transaction1.getTotalAmount().doubleValue()) : 0;
    totalPayableAmount = totalPayableAmount
        + (transaction2 != null ? (int) Math.round(transaction2.getTotalAmount().doubleValue())
        : 0);
    // Arrears are every add-type component except basic salary; basic salary is reported
    // separately through the phase amounts.
    Double totalArrears =
        components.stream()
            .filter(y -> y.getComponentCategory().isAddComponent() &&
                !y.getComponentName().equals(ComponentName.BASIC_SALARY))
            .collect(Collectors.summingDouble(y -> y.getAmount()));
    Double totalDeductions =
        components.stream()
            .filter(y -> !y.getComponentCategory().isAddComponent())
            .collect(Collectors.summingDouble(y -> y.getAmount()));
    // The phase payable amounts below call get() on this, so a payout without a BASIC_SALARY
    // component throws NoSuchElementException.
    Optional<PilotPayoutComponent> basicEarning = components.stream()
                                                      .filter(y -> y.getComponentName() ==
                                                          ComponentName.BASIC_SALARY)
                                                      .findFirst();

    // Without ERP details, the PAN and joining-date fields are rendered as empty strings.
    String pancard = "";
    String doj = "";
    if (pilotDetails != null) {
      pancard = pilotDetails.getPancardNumber();
      doj = pilotDetails.getDoj().toString("dd-MMM-yy");
    }
    // find() uses the first "-v<digits>" in the URL: a URL ending "ABC-v2.pdf" gives version 3,
    // and a null URL or one with no match gives version 0.
    Pattern pattern = Pattern.compile("-v(\\d+)");
    Matcher matcher = pattern.matcher(payout.getPaySlipUrl() == null ? "" : payout.getPaySlipUrl());
    Integer nextVersionNumber;
    if(matcher.find()) {
      nextVersionNumber = new Integer(matcher.group(1))+1;
    }
    else {
      nextVersionNumber = 0;
    }
    // The fixed phase amounts are the configured salary times each phase percentage, truncated by
    // the int cast, while the payable phase amounts use the actual basic component, rounded. The
    // zero placeholders for individual deductions are overwritten later by
    // populateDeductionComponents. Phase 1 is dated the last day of the payout's end month. Phase
    // 2 is dated in the following month, on half the end month's length (integer division): a
    // 31-day month gives day 15, and a 28-day month gives day 14.
    view = PilotPayoutPayslipView.builder()
               .pilotPayoutId(payout.getId())
               .pilotCode(pilot.getEmpCode())
               .pilotName(pilot.getFirstName())
               .totalPayDays(metrics != null ? StringUtilsPrime
                   .getDurationStringFromMillis(metrics.getTotalPayDaysInMillis(),
                                                PeriodType.dayTime()) : "-")
               .month(payout.getEndTimestamp().toString("MMM-yy"))
               .doj(doj)
               .pancardNo(pancard)
               .phase1FixedAmount((int) (PilotPayoutCalculationConstants.BASIC_MONTHLY_SALARY *
                                             PilotPayoutCalculationConstants
                                                 .PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1))
               .phase2FixedAmount((int) (PilotPayoutCalculationConstants.BASIC_MONTHLY_SALARY *
                                             PilotPayoutCalculationConstants
                                                  .PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2))
               .phase1PayableAmount((int) Math.round(basicEarning.get().getAmount().doubleValue() *
                                    PilotPayoutCalculationConstants
                                        .PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1.doubleValue()))
               .phase2PayableAmount((int) Math.round(basicEarning.get().getAmount().doubleValue() *
                                          PilotPayoutCalculationConstants
                                              .PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2.doubleValue()))
               .payoutFixedAmount(
                   (int) Math.round(PilotPayoutCalculationConstants.BASIC_MONTHLY_SALARY.doubleValue()))
               .totalArears(totalArrears != null ? (int) Math.round(totalArrears.doubleValue()) : 0)
               .totalDeductions(
                   totalDeductions != null ? (int) Math.round(totalDeductions.doubleValue()) : 0)
               .contributionPerf(0)
               .premiumArogya(0)
               .dna(0)
               .lateReporting(0)
               .notReportedDuty(0)
               .cashAdvance(0)
               .uniform(0)
               .totalPayableAmount(totalPayableAmount)
               .phase1ProcessedDate(payout.getEndTimestamp().withDayOfMonth(payout.getEndTimestamp()
                                                                                .dayOfMonth()
                                                                                .getMaximumValue())
                                        .toString("dd-MMM-yy"))
               .phase2ProcessedDate(payout.getEndTimestamp().plusMonths(1).withDayOfMonth(payout.
                   getEndTimestamp().dayOfMonth().getMaximumValue() / 2)
                                        .toString("dd-MMM-yy"))
               .totalPayableAmountInWords(MathUtil.numberToWords(totalPayableAmount))
               .nextVersionNumber(nextVersionNumber)
               .logoImgPath(imgPath)
               .htmlResourcePath("pilotPayout/payoutSlip.html")
               .uid(payout.getId())
               .build();
    // Slashes in the pilot code become dashes because the name is used both as a /tmp path and as
    // the S3 object name; the result has the form code-month-vN.
    view.setFileName(
        view.getPilotCode().replace("/", "-") + "-" + view.getMonth() + "-v" + view
                                                                                   .getNextVersionNumber()
                                                                                   .toString());
    // Adds the total deductions back onto the net payable amount, giving the amount before
    // deductions.
    view.setPayableAmountWithArrears(
        view.getTotalPayableAmount().intValue() + view.getTotalDeductions().intValue());
    populateDeductionComponents(components, view);
    return view;
  }

  /**
   * Fills the deduction fields from non-add components. AROGYA, PERF, DUTY_NOT_ACCEPTED_PENALTY,
   * LATE_REPORTED_PENALTY, NOT_REPORTED_PENALTY and UNIFORM each set their own field, and a
   * repeated name overwrites the earlier value. CASHBOOK amounts are summed into cash advance, and
   * any other deduction name is summed into otherDeductions. A null amount counts as 0.
   */
  void populateDeductionComponents(List<PilotPayoutComponent> components,
                                   PilotPayoutPayslipView view) {
    Integer totalCashbookDeduction = 0;
    Integer otherDeductions = 0;
    for(PilotPayoutComponent x: components){
         if (!x.getComponentCategory().isAddComponent()) {
          switch (x.getComponentName()) {
            case AROGYA:
              view.setPremiumArogya(
                  x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case PERF:
              view.setContributionPerf(
                  x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case DUTY_NOT_ACCEPTED_PENALTY:
              view.setDna(x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case LATE_REPORTED_PENALTY:
              view
                  .setLateReporting(
                      x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case NOT_REPORTED_PENALTY:
              view.setNotReportedDuty(
                  x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case CASHBOOK:
              totalCashbookDeduction = totalCashbookDeduction +
                  (x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
            case UNIFORM:
              view.setUniform(
                  x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0
              );
              break;
            default:
              otherDeductions = otherDeductions +
                  (x.getAmount() != null ? (int) Math.round(x.getAmount().doubleValue()) : 0);
              break;
          }
      }
      // These two setters run once per component, so the values left after the last iteration are
      // the full sums. With an empty list the loop never runs: cashAdvance keeps the builder's 0,
      // and otherDeductions is not set here.
      view.setCashAdvance(totalCashbookDeduction);
      view.setOtherDeductions(otherDeductions);
    }
  }

  /**
   * Renders a view to PDF, uploads it and returns its URL. Any failure is logged and yields "",
   * which generatePayslip treats as "no new URL".
   */
  @Override
  public <T extends PdfView> String generateAndSavePdf(T view,  ClassLoader classLoader) {
    String url = "";
    String newfileName = view.getFileName();
    String htmlExtension = ".html";
    // Temporary paths are built only from the view's file name, so two views with the same name in
    // one run would write to the same files.
    String tmpHtmlFileName = "/tmp/" + newfileName + "-tmp" + htmlExtension;
    try (BufferedWriter writer =
             new BufferedWriter(new FileWriter(tmpHtmlFileName))) {
      // The template is rendered before anything is written to the file.
      String template = getTemplate(view, classLoader);
      writer.write(template);
      // the html file is read by name below, so its content must be on disk first
      writer.flush();
      String pdfExtension = ".pdf";
      String destinationFileName = "/tmp/" + newfileName + pdfExtension;
      File outFile = new File(destinationFileName);
      // Converts the HTML file into a PDF at destinationFileName; the PDF must exist before its
      // length is read and its bytes are copied below.
      FileUtils.createPdfWithDefaultFonts(tmpHtmlFileName, destinationFileName, classLoader);
      // Wraps the PDF as a multipart upload item. Its size threshold is the file length, and its
      // content is filled by the copy that follows.
      DiskFileItem fileItem =
          new DiskFileItem("file", "application/pdf", false, outFile.getName(),
                           (int) outFile.length() , outFile.getParentFile());
      try (OutputStream out = fileItem.getOutputStream();
           InputStream in = Files.newInputStream(outFile.toPath())) {
        IOUtils.copy(in, out);
      }
      MultipartFile multipartFile = new CommonsMultipartFile(fileItem);
      // The payout id, passed as uid, becomes the folder, so each payout's versions sit together
      // under one prefix.
      String folderName = view.getUid().toString();
      url = s3BucketService.uploadDocument(multipartFile, pilotPayoutS3ServiceBucketName,
                                           folderName, newfileName + pdfExtension);
      log.info("UId : {} :: pdf url : {}", view.getUid(), url);
    } catch (Exception exception) {
      log.error("Error experienced on generating pdf for uid:{}", view.getUid(), exception);
    } finally {
      // Temp files are removed whether or not the upload succeeded.
      File tmpFileToBeDeleted = new File(tmpHtmlFileName);
      tmpFileToBeDeleted.delete();
      // The PDF path is rebuilt here because destinationFileName is scoped to the try block.
      new File("/tmp/" + newfileName + ".pdf").delete();
    }
    return url;
  }

  /**
   * Converts the view into a property map with Jackson and replaces each ${property} placeholder
   * in the HTML template with the matching value. Placeholders with no matching property are left
   * as they are.
   */
  private <T extends PdfView> String getTemplate(T view, ClassLoader classLoader) {
    String payslipTemplate =
        FileUtils.getFileFromResources(view.getHtmlResourcePath(), classLoader);
    Map<String, Object> map = objectMapper.convertValue(view, Map.class);
    log.info("Pdf Values map :{}", map);
    StrSubstitutor sub = new StrSubstitutor(map);
    String resolvedString = sub.replace(payslipTemplate);
    return resolvedString;
  }

}
