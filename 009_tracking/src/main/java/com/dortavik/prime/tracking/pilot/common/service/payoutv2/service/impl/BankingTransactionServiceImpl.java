/*
 * Applies a bank payment result sheet to pilot payout transactions. Each row's PaymentDetails is a
 * duty id, matched to its transaction through a PayoutReference. Every row is validated first, and
 * transactions change only if no row fails. Rows reading "Presented and Paid" become PROCESSED
 * with the sent time as the processed date, and every other row becomes HOLD with a bank-rejection
 * comment. One map carries either the validation errors or the per-duty success messages back in
 * UploadComponentResultDto. After the database transaction commits, the duty expense report is
 * refreshed for the uploaded duty ids on the executor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.BankingTransactionUploadDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.BankingTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class BankingTransactionServiceImpl implements BankingTransactionService {

  private final PilotPayoutUtilService payoutUtilService;
  private final PayoutCustomRepository customRepository;
  private final PilotPayoutTransactionRepository transactionRepository;
  private final ExecutorService executorService;
  private final PilotDutyExpenseReportService dutyExpenseReportService;

  /**
   * Compared with equals, so only this exact, case-sensitive text marks a row as paid; any other
   * non-null status puts the transaction on HOLD.
   */
  private static final String PROCESSED_STATUS = "Presented and Paid";

  /**
   * Only transactions already in one of these approval states may be changed by an upload; any
   * other state fails validation for that row.
   */
  private static final List<PilotPayoutStatus> FINANCE_APPROVED_FILE_UPLOAD_STATUS =
      Arrays.asList(PilotPayoutStatus.PET_APPROVED, PilotPayoutStatus.PET_HEAD_APPROVED,
          PilotPayoutStatus.FINANCE_APPROVED);

  @Override
  @Transactional(rollbackFor = Exception.class)
  public UploadComponentResultDto uploadTransactionFromExcel(MultipartFile multipartFile)
      throws Exception {
    // Header names the sheet parser is told must be present before rows become
    // BankingTransactionUploadDto objects.
    List<String> mandatoryColumns =
        Arrays.asList("PaymentDetails", "SentByDateTime", "Status");

    List<BankingTransactionUploadDto> uploadDto =
        payoutUtilService.convertToUploadTransactionFromInputFile(multipartFile, mandatoryColumns);

    // Called on this object rather than through the Spring proxy, so uploadComponents runs inside
    // the transaction this method opened.
    return uploadComponents(uploadDto);
  }


  @Override
  @Transactional(rollbackFor = Exception.class)
  public UploadComponentResultDto uploadComponents(List<BankingTransactionUploadDto> uploadDto) {
    // Duplicates are dropped for the lookup only, and every row is still processed. With two rows
    // for one duty, the same transaction is saved twice, the later row's status stands, and its
    // message overwrites the earlier one.
    List<Long> dutyIds = uploadDto.stream()
        .map(BankingTransactionUploadDto::getPaymentDetails).distinct()
        .collect(Collectors.toList());
    // A single query resolves every duty id. Duty ids with no transaction are simply absent from
    // the map.
    Map<Long, PilotPayoutTransaction> dutyIdPilotPayoutTransactionMap = getDutyIdPilotPayoutTransactionMap(
        dutyIds);

    boolean isSuccessful = false;

    Map<Long, String> result = validateUploadedComponents(uploadDto, dutyIdPilotPayoutTransactionMap);
    // All-or-nothing. For example, with three rows where one has a null status, the map holds one
    // error for that duty id, nothing is saved and isSuccessful stays false.
    if (CollectionUtils.isEmpty(result)) {
      // Rows run in order, and the same map now collects the success messages.
      uploadDto.stream().forEach(x -> {
        PilotPayoutTransaction payoutTransaction = dutyIdPilotPayoutTransactionMap.get(x.getPaymentDetails());
        // getStatus is non-null here because validation rejected null statuses.
        if (x.getStatus().equals(PROCESSED_STATUS)) {
          try {
            log.info("Updated payout status as processed for transactionId {}",
                payoutTransaction.getId());
            payoutTransaction.setStatus(PilotPayoutStatus.PROCESSED);
            // Validation guarantees a non-null value, which Joda reads as milliseconds since the
            // epoch.
            Long date = x.getSentByDateTime();
            payoutTransaction.setProcessedDate(new DateTime(date));
            transactionRepository.save(payoutTransaction);
            result.put(x.getPaymentDetails(), "Marked as Processed for this dutyId");
          } catch (Exception ex1) {
            log.error("Error occurred while processing dateTime during file upload ", ex1);
            // Thrown out of the forEach, so it ends the whole upload.
            throw new PrimeException("Error occurred while processing file, Invalid date time format");
          }
        } else {
          // The HOLD branch has no try, so a save failure here propagates as is and also rolls
          // back the upload.
          log.info("Updated payout status as hold for transactionId {}", payoutTransaction.getId());
          payoutTransaction.setStatus(PilotPayoutStatus.HOLD);
          // The comment stores the enum constant's name, not a free-text reason.
          payoutTransaction.setComments(PilotPayoutHoldReason.BANK_UNABLE_TO_ACCEPT_PAYMENT.name());
          transactionRepository.save(payoutTransaction);
          result.put(x.getPaymentDetails(), "Marked as Hold for this dutyId");
        }
      });
      log.info("Duty Ids size of finance report for payout update is {}", dutyIds.size());
      try {
        // The report refresh is handed to the executor once the upload commits, so the upload
        // returns without waiting. The catch below only sees failures in scheduling the refresh,
        // not errors inside updateOnExcelUpload.
        Runnable refreshReport = () -> new Thread(() -> {
          executorService.submit(() -> {
            dutyExpenseReportService.updateOnExcelUpload(dutyIds);
          });
        }).start();
        // With synchronization active, the refresh waits for afterCommit, so it sees the committed
        // statuses and never runs for an upload that was rolled back. Without it, the refresh runs
        // at once.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
          // Of these callbacks, only afterCommit does anything; the others are empty.
          TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void suspend() {
            }

            @Override
            public void resume() {
            }

            @Override
            public void flush() {
            }

            @Override
            public void beforeCommit(boolean readOnly) {
            }

            @Override
            public void beforeCompletion() {
            }

            @Override
            public void afterCommit() {
              // Spring calls afterCommit only after a successful commit, so a failed commit
              // schedules no refresh.
              refreshReport.run();
            }

            @Override
            public void afterCompletion(int status) {
            }
          });
        } else {
          refreshReport.run();
        }
      } catch (Exception ex) {
        log.error("Error occurred during finance report in duty Ids while updating report {}",
            dutyIds);
        log.error("Error occurred during finance report in updating transaction in expense report",
            ex);
      }
      // Set even when scheduling the refresh failed, since that failure is only logged.
      isSuccessful = true;
    }

    // An empty upload reaches here with an empty map and isSuccessful true, because an empty error
    // map takes the processing path.
    return UploadComponentResultDto.builder().message(result).isSuccessful(isSuccessful).build();
  }

  /**
   * The checks run in order, and only the first failing one is recorded per row. For example, a
   * transaction in HOLD with a null status reports "not finance approved", not the missing status.
   */
  private Map<Long, String> validateUploadedComponents(List<BankingTransactionUploadDto> uploadDto,
      Map<Long, PilotPayoutTransaction> dutyIdPilotPayoutTransactionMap) {
    // Synchronized because the caller goes on to fill this map
    Map<Long, String> result = Collections.synchronizedMap(new HashMap<>());
    uploadDto.forEach(dto -> {
      PilotPayoutTransaction payoutTransaction = dutyIdPilotPayoutTransactionMap.get(dto.getPaymentDetails());
      // Null means the repository returned no transaction linked to this duty id.
      if (payoutTransaction == null) {
        result.put(dto.getPaymentDetails(), "No payout transaction found corresponding to this payments details");
      } else if (!FINANCE_APPROVED_FILE_UPLOAD_STATUS.contains(payoutTransaction.getStatus())) {
        result.put(dto.getPaymentDetails(), "Payout transaction status for this payment details is not finance approved");
      } else if (dto.getStatus() == null) {
        result.put(dto.getPaymentDetails(), "Status for this transaction is not present");
      } else if (dto.getSentByDateTime() == null) {
        result.put(dto.getPaymentDetails(), "Processed date time not present for this transaction");
      }
    });
    return result;
  }


  // Returns duty id pilotPayoutTransaction map
  public Map<Long, PilotPayoutTransaction> getDutyIdPilotPayoutTransactionMap(List<Long> dutyIds) {

    Map<Long, PilotPayoutTransaction> dutyIdToTransactionIdMap = new HashMap<>();
    // Each row is an Object[] whose element 0 is the PilotPayoutTransaction and element 1 the
    // PayoutReference, as the casts below require.
    List<Object[]> pilotTransactions = customRepository.fetchPilotPayoutTransactions(dutyIds);

    if (!CollectionUtils.isEmpty(pilotTransactions)) {
      pilotTransactions.forEach(pilotPayout -> {
        PilotPayoutTransaction payoutTransaction = (PilotPayoutTransaction) pilotPayout[0];
        Long dutyId = ((PayoutReference) pilotPayout[1]).getReferenceId();
        // If two transactions share a duty id, the later row replaces the earlier one in the map.
        dutyIdToTransactionIdMap.put(dutyId, payoutTransaction);
      });
    }
    // Empty when the query returns no rows, which callers see as "no transaction found" for every
    // duty id.
    return dutyIdToTransactionIdMap;
  }
}
