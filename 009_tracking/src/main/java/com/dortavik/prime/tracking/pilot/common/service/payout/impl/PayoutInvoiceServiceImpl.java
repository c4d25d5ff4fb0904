/*
 * Lists and generates payout invoices for pilots. getInvoices checks a date window of at most two
 * months and narrows invoices by pilot code, hub code or both through user lookups. It then reads
 * one page from the repository and joins each invoice with its pilot's user record to build DTOs.
 * Invoice generation takes payouts, reuses their active invoices or creates new ones for approved
 * payouts, then renders a PDF per invoice and stores the returned URL on it. Creation must come
 * before rendering, since the saved invoice's ID and creation time feed the invoice number, the
 * file name and the printed date.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutInvoiceDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotPayslipDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutInvoice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PayoutInvoiceView;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PayoutInvoiceRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PayoutInvoiceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutSlipGeneratorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class PayoutInvoiceServiceImpl implements PayoutInvoiceService {

  private static final Logger log = LoggerFactory.getLogger(PayoutInvoiceServiceImpl.class);

  @Autowired
  private UserService userService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private PilotPayoutSlipGeneratorService payoutSlipGeneratorService;

  @Autowired
  private PayoutInvoiceRepository invoiceRepository;

  @Autowired
  private PilotPayoutService payoutService;

  @Autowired
  private PilotPayoutTransactionService transactionService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Value("${aws.s3.dortavik.pilotPayout.bucketName}")
  private String pilotPayoutS3ServiceBucketName;

  @Override
  public PaginationDto getInvoices(DateTime startDate, DateTime endDate, String pilotCode,
                                   String hubCode, int page) {
    validateFilter(startDate, endDate);

    // Page size comes from a property, with 50 as the fallback. The page index goes as-is to
    // PageRequest.of, which is zero-based and rejects a negative index or a size below one.
    int pageSize = primePropertyService
        .getValueOrDefault(PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE, 50, Integer.class);
    Pageable pageable = PageRequest.of(page, pageSize);
    Page<PayoutInvoice> ppi;
    List<User> pilots = new ArrayList<>();
    // Users are narrowed by emp code and hub together when both are set, by emp code alone, or by
    // hub limited to the "driver" designation. With neither set, pilots stays empty.
    if (!StringUtils.isEmpty(pilotCode) && !StringUtils.isEmpty(hubCode)) {
      pilots = userService.findByCurrentLocationAndEmpCode(hubCode, pilotCode);
    } else if (!StringUtils.isEmpty(pilotCode)) {
      pilots = userService.findByEmpCode(Collections.singleton(pilotCode));
    } else if (!StringUtils.isEmpty(hubCode)) {
      pilots = userService.findByCurrentLocationAndDesignation(hubCode, "driver");
    }
    // When no filter is given, the query falls back to every active invoice with a URL in the
    // range. A filter that matches no users gives an empty page.
    if (!CollectionUtils.isEmpty(pilots)) {
      List<Long> pilotIds = pilots.stream().map(User::getId).collect(Collectors.toList());
      ppi = invoiceRepository
          .findByCreatedTimestampBetweenAndUrlIsNotNullAndPilotIdInAndIsActiveTrueOrderById(
              startDate, endDate, pilotIds, pageable);
    } else if (!StringUtils.isEmpty(pilotCode) || !StringUtils.isEmpty(hubCode)) {
      ppi = Page.empty(pageable);
    } else {
      ppi = invoiceRepository
          .findByCreatedTimestampBetweenAndUrlIsNotNullAndIsActiveTrueOrderById(startDate, endDate,
              pageable);
    }

    // Only this page's pilot IDs are resolved to users, in one call, so the lookup cost is bounded
    // by the page size.
    List<PayoutInvoice> invoices = ppi.getContent();
    List<Long> pilotIds = invoices.stream().map(PayoutInvoice::getPilotId)
        .collect(Collectors.toList());
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive(pilotIds);
    List<PayoutInvoiceDto> result = invoices.stream()
        .map(x -> convertToDto(x, userMap.get(x.getPilotId()))).collect(Collectors.toList());

    return PaginationDto.builder().objects(result).currentPage(page).pageSize(pageSize)
        .totalPages(ppi.getTotalPages()).build();

  }

  /**
   * Rejects a missing date, an inverted range, or a span longer than two months. A window from day
   * 1 of one month to day 1 two months later passes, because end minus two months equals start and
   * isAfter is strict; ending one day later fails.
   */
  private void validateFilter(DateTime startDate, DateTime endDate) {
    log.info("Fetching invoices between {} and {}", startDate, endDate);
    if (startDate == null || endDate == null) {
      throw new IllegalArgumentException("Start and end dates must be filled");
    }
    if (startDate.isAfter(endDate)) {
      throw new IllegalArgumentException("Start date cannot be after end date");
    }
    if (endDate.minusMonths(2).isAfter(startDate)) {
      throw new IllegalArgumentException(
          "Cannot fetch invoices for a duration exceeding 2 months. "
              + "Please break down your query.");
    }
  }

  private PayoutInvoiceDto convertToDto(PayoutInvoice invoice, User pilot) {
    // generateBy is fixed to "AUTO", and the pilot fields come from the user found for the
    // invoice's pilot ID.
    return PayoutInvoiceDto.builder().invoiceId(invoice.getId())
        .invoiceGenerationDate(invoice.getCreatedTimestamp()).invoiceUrl(invoice.getUrl())
        .pilotName(pilot.getFirstName()).pilotCode(pilot.getEmpCode())
        .homePS(pilot.getCurrentLocation()).contactNumber(pilot.getContactNo())
        .generateBy("AUTO").build();
  }

  @Override
  public void generateInvoiceUrlForPayoutIds(List<Long> pilotPayoutIds) {
    // Loads the payouts by ID and hands them to the same generation flow used for already loaded
    // payouts.
    List<PilotPayout> payouts = payoutService.getPayoutsById(pilotPayoutIds);
    generateInvoiceUrlForPayouts(payouts);
  }

  @Override
  public void generateInvoiceUrlForPayouts(List<PilotPayout> payouts) {
    log.info("Generating invoices for payouts of size:{}",
        CollectionUtils.isEmpty(payouts) ? 0 : payouts.size());
    // Existing active invoices come back along with newly created ones, so a call renders a PDF
    // again and re-saves the URL for invoices that already had one.
    List<PayoutInvoice> payoutInvoices = getInvoicesForPayouts(payouts);

    List<Long> pilotIds = payoutInvoices.stream().map(PayoutInvoice::getPilotId).distinct()
        .collect(Collectors.toList());
    // Users and payslip details are fetched once for all distinct pilots rather than per invoice.
    // A pilot with no payslip details gets an empty PAN in the view.
    Map<Long, User> pilotMap = userService.getUserMapIgnoreIsActive(pilotIds);
    Map<Long, PilotPayslipDetailsDto> pilotBankInfoMap = driverErpService
        .getDriverDetailsForPayslip(pilotIds);

    // Payout IDs must be unique in the input, since toMap throws on a duplicate key.
    Map<Long, PilotPayout> payoutMap = payouts.stream()
        .collect(Collectors.toMap(PilotPayout::getId, x -> x));
    // The calling thread's context class loader is captured once and passed to every PDF
    // generation in the loop.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    for (PayoutInvoice invoice : payoutInvoices) {
      try {
        Long pilotId = invoice.getPilotId();
        PayoutInvoiceView view = getPayoutInvoiceView(pilotMap.get(pilotId),
            pilotBankInfoMap.get(pilotId), invoice,
            payoutMap.get(invoice.getPayoutId()));
        log.info("Invoice view {}", view);
        String url = payoutSlipGeneratorService.generateAndSavePdf(view, classLoader);
        // An empty URL from the generator leaves the invoice unchanged and unsaved.
        if ("".equals(url)) {
          continue;
        }

        invoice.setUrl(url);
        invoice.setLastUpdatedTimestamp(DateTime.now());
        save(invoice);
        log.info("Invoice with url saved, id:{}", invoice.getId());
      } catch (Exception ex) {
        log.error("Error experienced while generating invoice url for invoice id {}",
            invoice.getId(), ex);
      }
    }
  }

  /**
   * Only payouts with a MONTHLY_TRANSACTION_2 transaction in PET_APPROVED status may get a new
   * invoice. Existing active invoices are kept for every given payout, eligible or not. A null or
   * empty list returns an empty list without any lookup.
   */
  private List<PayoutInvoice> getInvoicesForPayouts(List<PilotPayout> payouts) {
    List<PayoutInvoice> completeInvoiceList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(payouts)) {
      List<Long> payoutIds = payouts.stream().map(PilotPayout::getId)
          .collect(Collectors.toList());
      List<PilotPayoutTransaction> transactionsEligibleForInvoiceGeneration =
          transactionService.getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(
              payoutIds, PilotPayoutTransactionType.MONTHLY_TRANSACTION_2,
              PilotPayoutStatus.PET_APPROVED);
      List<Long> eligiblePayoutIds = transactionsEligibleForInvoiceGeneration.stream()
          .map(PilotPayoutTransaction::getPilotPayoutId).collect(Collectors.toList());
      Map<Long, PayoutInvoice> existingInvoicesMap = getByPayoutIds(payoutIds).stream()
          .collect(Collectors.toMap(PayoutInvoice::getPayoutId, x -> x, (p1, p2) -> p1));
      Set<Long> payoutIdsWithoutInvoice = eligiblePayoutIds.stream()
          .filter(x -> !existingInvoicesMap.containsKey(x)).collect(Collectors.toSet());
      List<PilotPayout> payoutsWithoutInvoice = payouts.stream()
          .filter(x -> payoutIdsWithoutInvoice.contains(x.getId())).collect(Collectors.toList());
      // createInvoicesForPayouts applies a second check on the phase-1 transaction, so an eligible
      // payout may still get no invoice here.
      List<PayoutInvoice> newInvoices = createInvoicesForPayouts(payoutsWithoutInvoice);
      completeInvoiceList = new ArrayList<>();
      completeInvoiceList.addAll(existingInvoicesMap.values());
      completeInvoiceList.addAll(newInvoices);
    }
    return completeInvoiceList;
  }

  /**
   * A payout gets an invoice only when it has a MONTHLY_TRANSACTION_1 transaction whose status is
   * neither NEW nor HOLD; payouts without one are skipped. New invoices carry only the payout and
   * pilot IDs. They are saved in one batch, and the saved instances are returned.
   */
  @Override
  public List<PayoutInvoice> createInvoicesForPayouts(
      List<PilotPayout> payouts) {
    List<PayoutInvoice> invoicesToBeSaved = new ArrayList<>();
    // Where a payout has several phase-1 transactions, the first one returned decides its status
    // check.
    Map<Long, PilotPayoutTransaction> payoutIdToPhase1TransactionMap = transactionService
        .getPayoutTransactionsByPayoutIdsAndTransactionType(
            payouts.stream().map(PilotPayout::getId).collect(Collectors.toList()),
            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)
        .stream()
        .collect(Collectors.toMap(PilotPayoutTransaction::getPilotPayoutId, t -> t, (t1, t2) -> t1));

    for (PilotPayout payout : payouts) {
      if (payoutIdToPhase1TransactionMap.containsKey(payout.getId())
          && !Arrays.asList(PilotPayoutStatus.NEW, PilotPayoutStatus.HOLD)
          .contains(payoutIdToPhase1TransactionMap.get(payout.getId()).getStatus())) {
        PayoutInvoice invoice = PayoutInvoice.builder()
            .payoutId(payout.getId())
            .pilotId(payout.getPilotId())
            .build();
        invoicesToBeSaved.add(invoice);
      }
    }
    return save(invoicesToBeSaved);
  }

  private PayoutInvoiceView getPayoutInvoiceView(User user, PilotPayslipDetailsDto bankInfoDto,
                                                 PayoutInvoice invoice, PilotPayout payout) {
    // The total is rounded to the nearest whole unit, halves going up, so 1234.5 becomes 1235 and
    // 1234.49 becomes 1234. The same integer is then spelled out in words.
    Integer amount = (int) Math.round(payout.getTotalAmount().doubleValue());
    // The invoice number is the invoice's ID and uid is the payout's ID. The date is printed as
    // dd-MMM-yy from the invoice's creation timestamp.
    PayoutInvoiceView view = PayoutInvoiceView.builder()
        .invoiceNumber(invoice.getId())
        .invoiceGenerationDate(invoice.getCreatedTimestamp().toString("dd-MMM-yy"))
        .pilotCode(user.getEmpCode())
        .pilotName(user.getFirstName())
        .panNumber(bankInfoDto != null ? bankInfoDto.getPancardNumber() : "")
        .payoutId(invoice.getPayoutId())
        .amount(amount)
        .amountInWords(MathUtil.numberToWords(amount))
        .htmlResourcePath("pilotPayout/payoutInvoice.html")
        .uid(payout.getId())
        .build();
    // Slashes in the pilot code become dashes, so the name holds no slash. For example, code AB/12
    // with invoice 7 gives AB-12-7.
    view.setFileName(view.getPilotCode().replace("/", "-") + "-" + view.getInvoiceNumber());
    return view;
  }

  @Override
  public List<PayoutInvoice> getByPayoutIds(List<Long> payoutIds) {
    // Only active invoices are returned, so inactive ones neither count as existing nor block a
    // new invoice.
    return invoiceRepository.findByPayoutIdInAndIsActiveTrue(payoutIds);
  }

  private PayoutInvoice save(PayoutInvoice invoice) {
    return invoiceRepository.save(invoice);
  }

  /**
   * saveAll returns the persisted entities, and callers use these in place of the unsaved ones.
   */
  private List<PayoutInvoice> save(List<PayoutInvoice> invoices) {
    return invoiceRepository.saveAll(invoices);
  }

}
