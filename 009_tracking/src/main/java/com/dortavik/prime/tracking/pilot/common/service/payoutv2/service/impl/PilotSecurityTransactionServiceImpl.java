/*
 * Keeps each pilot's security deposit wallet together with a ledger of its moves. A credit moves a
 * duty's deduction at once and records a CREDITED row. A debit starts as a PENDING row, optionally
 * with an image uploaded to S3, and its money moves only when updatePilotSecurityTransactionStatus
 * approves it. A refund reverses a duty's credit. Balances are read from the account service, not
 * summed from the ledger. The listings page the ledger newest first and either add each pilot's
 * user, bank details and live balance for the back-office report, or group the rows by month for
 * the pilot app.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus.APPROVED;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus.CREDITED;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus.PENDING;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus.REFUNDED;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus.REJECTED;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.SecurityTransactionStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotSecurityTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountDetailsResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransactionRefundDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransferRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.AccountValidationErrorCodes;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PilotSecurityDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.SecurityTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityTransactionType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.SecurityTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * The wallet itself is the pilot's PILOT_SECURITY_DEPOSIT account: a duty's security deduction
 * moves from PILOT_PAYOUT_ACCOUNT into it, an approved debit moves out of it to
 * DORTAVIK_PILOT_ACCOUNT. Each move is also written here as a ledger row with the closing balance.
 */
@Service
public class PilotSecurityTransactionServiceImpl implements PilotSecurityTransactionService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotSecurityTransactionServiceImpl.class);

  /**
   * Sets the order for the paged listings: latest createdTimestamp first.
   */
  private static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "createdTimestamp");

  /**
   * Prints month keys in IST, so a row created at 20:00 UTC on a month's last day is grouped under
   * the next month.
   */
  private static final DateTimeFormatter MONTH =
      DateTimeFormat.forPattern("yyyy-MM").withZone(ChronosConstants.IST);

  @Autowired
  private PilotSecurityTransactionRepository repository;

  @Autowired
  private AccountService accountService;

  @Autowired
  private AccountTransactionService accountTransactionService;

  @Autowired
  private UserService userService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private S3BucketService s3BucketService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Value("${aws.s3.dortavik.pilotPayout.bucketName}")
  private String bucketName;

  @Override
  public Double getBalance(Long pilotId) {
    // The deposit account is keyed by the pilot id as a string, and its BigDecimal balance is
    // returned as a double.
    return accountService.getBalance(ClientEnum.PILOT_SECURITY_DEPOSIT, String.valueOf(pilotId))
        .doubleValue();
  }

  /**
   * Callers pass the duty id as the second argument: the amount is that duty's security deduction.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void transferAmount(Long pilotId, Long dutyId, Double amount) {
    // One random number links the account transfer to its ledger row, and refund later uses it to
    // name the transfer it reverses.
    String transactionNumber = UUID.randomUUID().toString();
    // The balance is read before the transfer, so the new row is given the balance from before the
    // credit. A wallet at 300 that receives 50 passes 300, not 350.
    Double balance = getBalance(pilotId);
    // Moves the money before the ledger row is written. Because of rollbackFor = Exception.class,
    // checked exceptions also roll back this method's database work.
    moveAmount(pilotId, amount, ClientEnum.PILOT_PAYOUT_ACCOUNT, ClientEnum.PILOT_SECURITY_DEPOSIT,
        transactionNumber);
    repository.save(PilotSecurityTransaction.newInstance(pilotId, dutyId, amount, balance,
        transactionNumber, CREDITED, SecurityTransactionType.CREDIT, null, null, null, null));
    log.info("Security deposit {} credited for pilot {} duty {}", amount, pilotId, dutyId);
  }

  private AccountDetailsResponseDto moveAmount(Long pilotId, Double amount, ClientEnum from,
      ClientEnum to, String transactionNumber) {
    // The pilot id is the reference on both sides. BigDecimal.valueOf goes through
    // Double.toString, so 0.1 is sent as exactly 0.1 and not as the long binary expansion of the
    // double.
    AccountTransferRequestDto request = new AccountTransferRequestDto();
    request.setRefId(String.valueOf(pilotId));
    request.setTransactionNumber(transactionNumber);
    request.setAmount(BigDecimal.valueOf(amount));
    request.setDebitClient(from);
    request.setCreditClient(to);
    return accountTransactionService.initiateAccountTransaction(request);
  }

  /**
   * A pilot has at most one debit waiting for approval; edit changes that one.
   */
  @Override
  public void addDebit(PilotSecurityDebitDto dto, Long userId) {
    // An unknown pilot code throws here, before any debit is looked up.
    Long pilotId = getPilotId(dto.getPilotCode());
    if (null != repository.findByPilotIdAndStatus(pilotId, PENDING)) {
      throw new PrimeException("Pilot %s already has a debit waiting for approval",
          dto.getPilotCode());
    }
    // The new debit has no duty id and carries the balance at request time and the image URL or
    // null. The money stays in the wallet until the debit is approved.
    repository.save(PilotSecurityTransaction.newInstance(pilotId, null, dto.getDebitAmount(),
        getBalance(pilotId), UUID.randomUUID().toString(), PENDING, SecurityTransactionType.DEBIT,
        dto.getDebitComment(), dto.getDebitReason(), userId, uploadImage(dto.getMultipartFile(),
            pilotId)));
  }

  @Override
  public void edit(PilotSecurityDebitDto dto, Long userId) {
    Long pilotId = getPilotId(dto.getPilotCode());
    PilotSecurityTransaction debit = repository.findByPilotIdAndStatus(pilotId, PENDING);
    if (null == debit) {
      throw new PrimeException("Pilot %s has no debit waiting for approval", dto.getPilotCode());
    }
    // Replaces only the fields that come from the dto, so the transaction number, status and
    // creation time stay. The closing balance is recomputed as the current balance minus the new
    // amount: a wallet of 1000 with a debit of 200 stores 800.
    debit.setAmount(dto.getDebitAmount());
    debit.setClosingBalance(getBalance(pilotId) - dto.getDebitAmount());
    debit.setDebitReason(dto.getDebitReason());
    debit.setDebitComment(dto.getDebitComment());
    debit.setDebitBy(userId);
    // Without a new file, the earlier image URL is kept.
    if (null != dto.getMultipartFile()) {
      debit.setImageUrl(uploadImage(dto.getMultipartFile(), pilotId));
    }
    repository.save(debit);
  }

  private Long getPilotId(String pilotCode) {
    User pilot = userService.findByEmpCode(pilotCode);
    if (null == pilot) {
      throw new PrimeException("No pilot with code %s", pilotCode);
    }
    return pilot.getId();
  }

  private String uploadImage(MultipartFile file, Long pilotId) {
    // A null file uploads nothing and gives a null URL. The stored name starts with the current
    // epoch millis, so the same file name uploaded at different moments gets different names under
    // the "security/<pilotId>" path.
    return null == file ? null : s3BucketService.uploadDocument(file, bucketName,
        "security/" + pilotId, DateTime.now().getMillis() + "_" + file.getOriginalFilename());
  }

  /**
   * Reverses the duty's credit (callers pass pilot id, duty id and amount). The reversed row turns
   * REFUNDED and inactive, so the duty's next credit is its one active transaction.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public AccountDetailsResponseDto refund(Long pilotId, Long dutyId, Double amount) {
    // Only the active CREDITED row for this pilot and duty can be reversed. Without one,
    // TRANSACTION_NOT_FOUND is thrown before any money moves.
    PilotSecurityTransaction credit = getByPilotIdAndDutyIdAndIsActive(pilotId, dutyId);
    if (null == credit) {
      throw AccountValidationErrorCodes.TRANSACTION_NOT_FOUND.asValidationError();
    }
    // Moves the money back from the deposit account to the payout account against the credit's
    // transaction number. The amount comes from the caller, not from the credit row.
    AccountDetailsResponseDto response = accountTransactionService.refundTransaction(
        AccountTransactionRefundDto.builder()
            .transactionNo(credit.getTransactionNumber())
            .amountToBeRefunded(amount)
            .fromAccount(ClientEnum.PILOT_SECURITY_DEPOSIT)
            .toAccount(ClientEnum.PILOT_PAYOUT_ACCOUNT)
            .build());
    credit.setStatus(REFUNDED);
    credit.setIsActive(false);
    repository.save(credit);
    log.info("Security deposit {} refunded for pilot {} duty {}", amount, pilotId, dutyId);
    return response;
  }

  @Override
  public PilotSecurityTransaction getByDutyIdAndIsActive(Long dutyId) {
    return repository.findByDutyIdAndIsActiveTrue(dutyId);
  }

  @Override
  public PilotSecurityTransaction getByPilotIdAndDutyIdAndIsActive(Long pilotId, Long dutyId) {
    // Returns only an active row with status CREDITED, which is the row refund reverses.
    return repository.findByPilotIdAndDutyIdAndStatusAndIsActiveTrue(pilotId, dutyId, CREDITED);
  }

  /**
   * The ids are security transaction ids; an unknown id is answered with TRANSACTION_NOT_FOUND.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public List<Pair<Long, String>> updatePilotSecurityTransactionStatus(List<Long> referenceIds,
      SecurityTransactionStatus status, Long userId) throws PrimeException {
    // Loads all ids in one query. The answer keeps the order of referenceIds, one pair per id: for
    // [7, 9] where only 7 exists, 7 gets its status answer and 9 gets TRANSACTION_NOT_FOUND's
    // description. An exception on any row rolls back the database changes for the whole list.
    Map<Long, PilotSecurityTransaction> transactions = repository.findAllById(referenceIds).stream()
        .collect(Collectors.toMap(PilotSecurityTransaction::getId, Function.identity()));
    return referenceIds.stream()
        .map(id -> Pair.of(id, transactions.containsKey(id)
            ? updatePilotSecurityTransactionStatus(transactions.get(id), status, userId)
            : AccountValidationErrorCodes.TRANSACTION_NOT_FOUND.getDescription()))
        .collect(Collectors.toList());
  }

  /**
   * An approved debit leaves the wallet at that moment. The answer reads like the payout status
   * answers, e.g. "Success. Status updated :true".
   */
  @Override
  public String updatePilotSecurityTransactionStatus(PilotSecurityTransaction transaction,
      SecurityTransactionStatus status, Long userId) {
    // Checks the move first. Unless the result is NO_ERROR, nothing changes and the answer reports
    // false.
    PilotPayoutErrorCode errorCode =
        isStateTransitionValid(transaction.getStatus(), status, transaction.getAmount());
    boolean statusUpdated = false;
    if (PilotPayoutErrorCode.NO_ERROR.equals(errorCode)) {
      if (APPROVED.equals(status)) {
        // The transfer reuses the debit's own transaction number. The closing balance is replaced
        // by the debit-side balance that the account service reports after the move.
        transaction.setClosingBalance(moveAmount(transaction.getPilotId(), transaction.getAmount(),
            ClientEnum.PILOT_SECURITY_DEPOSIT, ClientEnum.DORTAVIK_PILOT_ACCOUNT,
            transaction.getTransactionNumber()).getDebitUpdatedBalance().doubleValue());
      }
      transaction.setStatus(status);
      // approvedBy records the user who made the change, and a rejection sets it as well.
      transaction.setApprovedBy(userId);
      repository.save(transaction);
      statusUpdated = true;
    }
    // The answer is the error message, then "Status updated :" and the flag. An invalid move gives
    // the INVALID_APPROVAL_REQUEST message followed by "Status updated :false".
    return String.format("%s:%b", errorCode.getErrorMsg() + "Status updated ", statusUpdated);
  }

  /**
   * Only a PENDING debit moves, to REJECTED, or to APPROVED when it has a positive amount.
   */
  @Override
  public PilotPayoutErrorCode isStateTransitionValid(SecurityTransactionStatus fromStatus,
      SecurityTransactionStatus toStatus, Double amount) {
    // A move to the same status is reported as a duplicate before any other check. For example,
    // APPROVED to APPROVED returns DUPLICATE_APPROVAL_REQUEST, not INVALID_APPROVAL_REQUEST.
    if (Objects.equals(fromStatus, toStatus)) {
      return PilotPayoutErrorCode.DUPLICATE_APPROVAL_REQUEST;
    }
    // Every other pair is invalid. A row that is not PENDING, such as a CREDITED or REJECTED one,
    // never moves, and approving a null amount or an amount of 0 fails.
    boolean valid = PENDING.equals(fromStatus) && (REJECTED.equals(toStatus)
        || (APPROVED.equals(toStatus) && null != amount && amount > 0));
    return valid ? PilotPayoutErrorCode.NO_ERROR : PilotPayoutErrorCode.INVALID_APPROVAL_REQUEST;
  }

  @Override
  public ReportWrapperDto getPayoutReport(SecurityTransactionFilter filter) {
    // The report is not paged: it reads one page of Integer.MAX_VALUE rows, newest first.
    List<PilotSecurityTransaction> transactions =
        findForFilter(filter, PageRequest.of(0, Integer.MAX_VALUE, NEWEST_FIRST)).getContent();
    List<ReportHeaderDto> headers = new ArrayList<>();
    // Each entry is "key:label" and is split on the colon into a header key and its label. Only
    // the first two parts are used, so a label containing another colon would be cut short.
    Arrays.asList("txnId:Transaction id", "dutyId:Duty id", "pilotCode:Pilot code",
        "pilotName:Pilot name", "contact:Pilot contact", "hub:Home PS", "status:Status",
        "transactionType:Transaction type", "amount:Amount", "closingBalance:Closing balance",
        "walletBalance:Wallet balance", "debitReason:Debit reason", "comments:Comments",
        "debitBy:Debit by", "approvedBy:Approved by", "debitDate:Transaction date",
        "lastUpdatedDate:Last updated", "imageUrl:Image", "ifscCode:IFSC code",
        "bankAccountNumber:Bank Account Number", "panNumber:PAN Number")
        .forEach(h -> headers.add(new ReportHeaderDto(h.split(":")[0], h.split(":")[1])));
    return ReportWrapperDto.builder()
        .pilotPayoutReportList(toReportDtos(transactions))
        .headerList(headers)
        .build();
  }

  @Override
  public PaginationDto getSecurityTransactions(SecurityTransactionFilter filter, int page) {
    // Takes the page size from the PILOT_PAYOUT_PAGE_SIZE property, defaulting to 50. page is
    // zero-based, as PageRequest expects.
    int pageSize = primePropertyService
        .getValueOrDefault(PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE, 50, Integer.class);
    Page<PilotSecurityTransaction> result =
        findForFilter(filter, PageRequest.of(page, pageSize, NEWEST_FIRST));
    return PaginationDto.builder()
        .objects(toReportDtos(result.getContent()))
        .currentPage(page)
        .totalPages(result.getTotalPages())
        .pageSize(pageSize)
        .build();
  }

  /**
   * Applies the date range, the pilot and validStatusesString (security statuses, comma
   * separated; all when unset).
   */
  private Page<PilotSecurityTransaction> findForFilter(SecurityTransactionFilter filter,
      Pageable pageable) {
    // Requires both the start and end dates before any query runs.
    Validator.of(filter, true)
        .validate(f -> f.getStartDate() != null && f.getEndDate() != null,
            "Start and End times can not be empty.")
        .get();
    // Trims each comma-separated name and needs it to match a SecurityTransactionStatus constant
    // exactly. "PENDING, APPROVED" works, but "pending" makes valueOf throw
    // IllegalArgumentException. Other TransactionFilter fields, such as hubCode, are not applied
    // here.
    List<SecurityTransactionStatus> statuses = StringUtils.isEmpty(filter.getValidStatusesString())
        ? Arrays.asList(SecurityTransactionStatus.values())
        : Arrays.stream(filter.getValidStatusesString().split(","))
            .map(s -> SecurityTransactionStatus.valueOf(s.trim())).collect(Collectors.toList());
    // Without a pilot id, the rows of every pilot in the range are returned.
    return null == filter.getPilotId()
        ? repository.findByCreatedTimestampBetweenAndStatusIn(filter.getStartDate(),
            filter.getEndDate(), statuses, pageable)
        : repository.findByPilotIdAndCreatedTimestampBetweenAndStatusIn(filter.getPilotId(),
            filter.getStartDate(), filter.getEndDate(), statuses, pageable);
  }

  private List<SecurityTransactionReportDto> toReportDtos(
      List<PilotSecurityTransaction> transactions) {
    // User and bank details are fetched once for the page's distinct pilots, while balances are
    // fetched one pilot at a time.
    List<Long> pilotIds = transactions.stream().map(PilotSecurityTransaction::getPilotId)
        .distinct().collect(Collectors.toList());
    // Returns early on an empty page, so no lookup runs with an empty id list.
    if (pilotIds.isEmpty()) {
      return new ArrayList<>();
    }
    // The lookup ignores the active flag, so rows of inactive users still get their user details.
    Map<Long, User> pilots = userService.findByIdInIgnoreActiveFlag(pilotIds).stream()
        .collect(Collectors.toMap(User::getId, Function.identity()));
    Map<Long, PilotBankDetailsDto> bankDetails = driverErpService.getPilotBankDetails(pilotIds);
    Map<Long, Double> balances = pilotIds.stream()
        .collect(Collectors.toMap(Function.identity(), this::getBalance));
    // A pilot missing from the user lookup gets an empty User in its place. Missing bank details
    // and balances pass through as null.
    return transactions.stream()
        .map(t -> new SecurityTransactionReportDto(
            toCustom(t, pilots.getOrDefault(t.getPilotId(), new User())),
            bankDetails.get(t.getPilotId()), balances.get(t.getPilotId())))
        .collect(Collectors.toList());
  }

  private CustomPilotSecurityTransaction toCustom(PilotSecurityTransaction t, User pilot) {
    String contact = pilot.getContactNo();
    // Narrows ids to int with intValue. The amount and closing balance must be non-null for
    // BigDecimal.valueOf. A contact number becomes a BigInteger only when it is all digits, so
    // "98765 43210" with a space becomes null.
    return new CustomPilotSecurityTransaction(t.getPilotId().intValue(),
        BigDecimal.valueOf(t.getAmount()), BigDecimal.valueOf(t.getClosingBalance()),
        toInt(t.getDutyId()), null == t.getDebitReason() ? null : t.getDebitReason().name(),
        t.getTransactionType().name(), t.getDebitComment(), toInt(t.getDebitBy()),
        toInt(t.getApprovedBy()), t.getStatus().name(), pilot.getEmpCode(),
        null != contact && contact.matches("\\d+") ? new BigInteger(contact) : null,
        pilot.getCurrentLocation(), pilot.getNameDetailsFromUser(),
        BigInteger.valueOf(t.getCreatedTimestamp().getMillis()),
        BigInteger.valueOf(t.getLastUpdatedTimestamp().getMillis()), BigInteger.valueOf(t.getId()),
        t.getImageUrl());
  }

  private static Integer toInt(Long value) {
    return null == value ? null : value.intValue();
  }

  @Override
  public PilotAppSecurityDto getSecurityTransactionForPilotApp(PilotAppInputDto pilotAppInputDto,
      String yearMonth) {
    // The window comes from the input's start and end epoch millis, and every status is included,
    // newest first.
    List<PilotSecurityTransaction> transactions = repository
        .findByPilotIdAndCreatedTimestampBetweenAndStatusIn(pilotAppInputDto.getPilotId(),
            new DateTime(pilotAppInputDto.getStartTimestamp()),
            new DateTime(pilotAppInputDto.getEndTimestamp()),
            Arrays.asList(SecurityTransactionStatus.values()),
            PageRequest.of(0, Integer.MAX_VALUE, NEWEST_FIRST)).getContent();
    return toAppDto(pilotAppInputDto.getPilotId(), transactions);
  }

  @Override
  public PilotAppSecurityDto getSecurityTransactionForDutyId(Long pilotId, Long dutyId,
      String yearMonth) {
    // The query has no isActive condition, so a refunded credit and the duty's later credit both
    // appear, newest first.
    return toAppDto(pilotId,
        repository.findByPilotIdAndDutyIdOrderByCreatedTimestampDesc(pilotId, dutyId));
  }

  /**
   * Transactions grouped by month ("yyyy-MM" in IST), newest first.
   */
  private PilotAppSecurityDto toAppDto(Long pilotId, List<PilotSecurityTransaction> transactions) {
    // groupingBy into a LinkedHashMap keeps months in the order their first row appears, which
    // puts the newest month first for newest-first input. Rows keep their order within each month.
    Map<String, List<PilotAppSecurityTransactionDto>> byMonth = transactions.stream()
        .collect(Collectors.groupingBy(t -> MONTH.print(t.getCreatedTimestamp()),
            LinkedHashMap::new, Collectors.mapping(this::toAppTransaction, Collectors.toList())));
    // The wallet balance is the live account balance rounded to whole units, not the closing
    // balance of the latest row.
    return PilotAppSecurityDto.builder()
        .transactionDtos(byMonth)
        .emptyListErrorMessage(byMonth.isEmpty() ? new PilotAppBlockDto(
            PilotAppPayoutConstant.EMPTY_SECURITY_LIST.stringValue(), PilotAppDataType.TEXT) : null)
        .walletBalance(new PilotAppBlockDto(PilotAppPayoutConstant.BALANCE.stringValue(),
            String.valueOf(Math.round(getBalance(pilotId))), PilotAppDataType.AMOUNT))
        .headerName(new PilotAppBlockDto(PilotAppPayoutConstant.SECURITY_DEPOSIT.stringValue(),
            PilotAppDataType.TEXT))
        .build();
  }

  /**
   * A credit shows as a deposit, a reversed credit as paid back to the payout, a debit as a
   * deduction.
   */
  private PilotAppSecurityTransactionDto toAppTransaction(PilotSecurityTransaction t) {
    // REFUNDED is checked before the type, so a reversed credit shows as PAYOUT. Any type other
    // than CREDIT, including a rejected debit, shows as DEDUCTIONS.
    PilotAppPayoutConstant type = REFUNDED.equals(t.getStatus()) ? PilotAppPayoutConstant.PAYOUT
        : SecurityTransactionType.CREDIT.equals(t.getTransactionType())
            ? PilotAppPayoutConstant.DEPOSIT : PilotAppPayoutConstant.DEDUCTIONS;
    // Only rows tied to a duty get a duty id block and open another screen, so debits, which have
    // no duty id, get neither. Amounts and closing balances are rounded to whole units.
    return PilotAppSecurityTransactionDto.builder()
        .amount(new PilotAppBlockDto(String.valueOf(Math.round(t.getAmount())),
            PilotAppDataType.AMOUNT))
        .closingBalance(new PilotAppBlockDto(PilotAppPayoutConstant.BALANCE.stringValue(),
            String.valueOf(Math.round(t.getClosingBalance())), PilotAppDataType.AMOUNT))
        .dutyId(null == t.getDutyId() ? null : new PilotAppBlockDto(
            PilotAppPayoutConstant.DUTY_ID.stringValue(), t.getDutyId().toString(),
            PilotAppDataType.NUMBER))
        .reason(null == t.getDebitReason() ? null : t.getDebitReason().getReasonDescription())
        .appDisplayTimestamp(t.getCreatedTimestamp().getMillis())
        .transactionType(new PilotAppBlockDto(type.stringValue(), PilotAppDataType.TEXT))
        .isRedirectionToAnotherScreen(null != t.getDutyId())
        .txnId(new PilotAppBlockDto(PilotAppPayoutConstant.TRANSACTION_ID.stringValue(),
            t.getTransactionNumber(), PilotAppDataType.TEXT))
        .build();
  }

  @Override
  public List<PilotSecurityTransaction> getByDutyIdAndSecurityTransactionStatus(Long dutyId,
      SecurityTransactionStatus status) {
    // Unlike getByDutyIdAndIsActive, this also filters by status and returns every match as a
    // list.
    return repository.findByDutyIdAndStatusAndIsActiveTrue(dutyId, status);
  }
}
