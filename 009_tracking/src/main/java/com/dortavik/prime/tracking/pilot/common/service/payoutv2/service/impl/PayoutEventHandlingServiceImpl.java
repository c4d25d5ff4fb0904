/*
 * Turns incoming payout events into payout transaction updates for one pilot. OnEventReceive picks
 * the onboarding type, either from the event or from the driver ERP service. It then gets the
 * transaction types for the event's reference type and finds the overlapping transactions,
 * creating one per type if none exists, and runs generatePayout on each. Security-deposit events
 * also adjust the pilot's security wallet. The carry-forward and upload entry points each act on
 * one transaction by id. isUpdateValid and isPayoutUploadValid decide whether a transaction may
 * still be changed, based on its status.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionSecurityDepositDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutEventHandlingService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PayoutEventHandlingServiceImpl implements PayoutEventHandlingService {

    private static final Logger log = LoggerFactory.getLogger(PayoutEventHandlingServiceImpl.class);

    @Autowired
    private PayoutReferenceService payoutReferenceService;

    @Autowired
    private PayoutTransactionService payoutTransactionService;

    @Autowired
    private PayoutComponentService payoutComponentService;

    @Autowired
    private DriverErpService driverErpService;

    @Autowired
    private PilotSecurityTransactionService securityService;

    /**
     * The lock is keyed on the event's pilotId, and the whole method runs in one Spring
     * transaction that rolls back on any checked or unchecked exception.
     */
    @Override
    @Locks(@Lock(ns = LockNamespace.PAYOUT_EVENT_RECEIVE, key = "#{#args[0].pilotId}"))
    @Transactional(rollbackFor = Exception.class)
    public void OnEventReceive(PayoutEventDto dto) {

        try {
            // The system user stays set for the whole method, and the finally block clears it even
            // when an exception escapes.
            UserContext.setSystemUser();

            OnBoardingType type = dto.getRawData().getOnBoardingType();
            // When the event carries no onboarding type, the ERP lookup resolves it as of the
            // window's end timestamp.
            if (null == type) {
                type = driverErpService.getOnBoardingType(dto.getPilotId(), dto.getWindowEndTimestamp());
            }
            List<PilotPayoutTransactionType> txnTypes = PilotPayoutTransactionType
                .getTransactionTypes(dto.getReferenceType(), type);

            // One query fetches every wanted type's transactions that overlap the window; the loop
            // below splits them by type in memory.
            List<PilotPayoutTransaction> allTxns = payoutTransactionService
                .findByPilotIdAndOverlappingDurationAndTransactionTypeIn(dto.getPilotId(),
                    dto.getWindowStartTimestamp(), dto.getWindowEndTimestamp(), txnTypes);

            for (PilotPayoutTransactionType txnType : txnTypes) {

                List<PilotPayoutTransaction> txns = allTxns.stream()
                    .filter(t -> txnType.equals(t.getPilotPayoutTransactionType()))
                    .collect(Collectors.toList());

                // A type with no overlapping transaction gets one created from the event, so each
                // type in txnTypes is processed at least once.
                if (CollectionUtils.isEmpty(txns)) {
                    PilotPayoutTransaction txn = payoutTransactionService.createTransaction(dto, txnType);
                    txns.add(txn);
                }

                // An exception thrown here (a failure after the reference was written) stops the
                // loop and rolls back every type handled so far in this event.
                txns.forEach(txn -> generatePayout(txn, dto));

                // This runs after generatePayout for the same type, so the wallet update reads the
                // components just generated.
                if (dto.getReferenceType().equals(ReferenceType.SECURITY_DEPOSIT)) {
                    log.info("Creating/updating security wallet transaction for dutyId {}", dto.getReferenceId());
                    txns.forEach(x -> updateSecurityWalletAfterCompletion(x, dto));
                }

            }
        } finally {
            UserContext.clear();
        }

    }

    /**
     * Unlike OnEventReceive this takes no pilot lock; an unknown transaction id is only logged and
     * nothing is written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void OnEventReceiveForTransaction(Long transactionId, PayoutEventDto event) {

        Optional<PilotPayoutTransaction> optionalTxn = payoutTransactionService.getById(transactionId);
        OptionalConsumer.of(optionalTxn)
            .ifPresent(txn -> {
                log.info("Update txn:{}, for carry forward event:{}", transactionId, event);
                generatePayout(txn, event);
            })
            .ifNotPresent(() -> log.warn("Received a carry forward event for a non-existent transaction."));
    }

    /**
     * The result map is passed straight through to the reference service; an unknown id is logged
     * with the event's reference id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void OnEventReceiveForUploadTransaction(Long transactionId, PayoutEventDto event,
        Map<Long, String> result) {

        Optional<PilotPayoutTransaction> optionalTxn = payoutTransactionService.getById(transactionId);
        OptionalConsumer.of(optionalTxn)
            .ifPresent(txn -> {
                log.info("Update txn:{}, from excel for event:{}", transactionId, event);
                generateUploadPayout(txn, event, result);
            })
            .ifNotPresent(() ->
                log.warn("Received a event for a non-existent transaction for dutyId {}.", event.getReferenceId()));
    }

    private void generateUploadPayout(@NonNull PilotPayoutTransaction txn, PayoutEventDto event,
        Map<Long, String> result) {

        // Any exception is logged and swallowed, so an upload failure never rolls back the
        // surrounding transaction. Only the status check applies here; there is no
        // newer-transaction check.
        try {
            if (isPayoutUploadValid(txn)) {
                log.info("Updating transaction for id {}", txn.getId());
                payoutReferenceService.createUpdateUploadReference(txn, event, result);
            }
        } catch (Exception ex) {
            log.error(
                "Error experienced while updating transaction: {}, for payout event: {}, txn type: {}",
                txn, event, txn.getPilotPayoutTransactionType(), ex);
        }


    }

    /**
     * Order matters: reference, then components, then amount, then the completion check, each step
     * reading what the previous one wrote. Exceptions raised before the reference is written are
     * swallowed so one failing transaction does not stop the others; later ones are rethrown so
     * the event rolls back.
     */
    private void generatePayout(@NonNull PilotPayoutTransaction txn, PayoutEventDto event) {

        boolean referenceWritten = false;
        try {
            // A rejected update writes nothing, so referenceWritten stays false and the catch has
            // nothing to undo.
            if (isUpdateValid(txn, event)) {
                payoutReferenceService.createUpdate(txn, event);
                referenceWritten = true;
                List<PilotPayoutComponent> components = payoutComponentService.generateComponents(txn);
                log.info("Components created: {}", components);
                payoutTransactionService.updateTransactionAmount(txn, components);
                log.info("Transaction update: {}", txn);
                // This runs only after the amount update succeeded, and it marks the transaction
                // complete only if every mandatory reference is now present.
                updateTransactionOnGenerationCompletion(txn);
            } else {
                log.warn("Ignoring invalid update for txn:{}", txn);
            }

        } catch (Exception ex) {
            log.error(
                "Error experienced while creating updating transaction: {}, for payout event: {}, txn type: {}",
                txn, event, txn.getPilotPayoutTransactionType(), ex);
            if (referenceWritten) {
                throw new IllegalStateException("Payout generation failed after reference update for txn " + txn.getId(), ex);
            }
        }
    }

    private void updateSecurityWalletAfterCompletion(PilotPayoutTransaction txn, PayoutEventDto eventDto) {
        // This uses the same gate as generatePayout, so a transaction rejected there is also
        // skipped here.
        if (isUpdateValid(txn, eventDto)) {
            List<PilotPayoutComponent> existingComponents = payoutComponentService.getComponentsByTransactionIds(Collections.singletonList(txn.getId()));
            List<PayoutReference> existingReferences = payoutReferenceService.getByTransactionIdIn(Collections.singletonList(txn.getId()));
            Optional<PayoutReference> reference = existingReferences.stream().filter(x -> x.getReferenceType().equals(ReferenceType.SECURITY_DEPOSIT)).findFirst();
            Optional<PilotPayoutComponent> component = existingComponents.stream().filter(x -> x.getCategoryDto().getName().equals(ComponentName.SECURITY_DEPOSIT)).findFirst();
            // The wallet changes only when a SECURITY_DEPOSIT reference and a SECURITY_DEPOSIT
            // component both exist and the component amount is non-zero. A zero amount leaves the
            // wallet untouched.
            if (reference.isPresent() && component.isPresent() && component.get().getAmount().doubleValue()!=0.0){
                // The cast assumes a SECURITY_DEPOSIT reference always holds a
                // DeductionSecurityDepositDto. Otherwise the ClassCastException propagates and
                // rolls back the event.
                DeductionSecurityDepositDto referenceData = (DeductionSecurityDepositDto) reference.get().getReferenceData();
                // A null flag counts as false and goes to the direct transfer branch.
                if(Objects.nonNull(referenceData.getPreviousWalletTransactionExist()) &&  referenceData.getPreviousWalletTransactionExist()){
                    PilotSecurityTransaction securityTransaction = securityService.getByPilotIdAndDutyIdAndIsActive(referenceData.getPilotId(), referenceData.getReferenceId());
                    // Replace the existing wallet deduction only when its amount differs from the component amount
                    if(Objects.nonNull(securityTransaction) && securityTransaction.getAmount().compareTo(component.get().getAmount())!=0){
                        log.info("Previous security securityTransaction already exist for referenceId {}",referenceData.getReferenceId());
                        // The old deduction is refunded before the new one is transferred. For
                        // example, a wallet entry of 500 against a component of 300 is refunded
                        // 500 and then charged 300. Equal amounts change nothing.
                        securityService.refund(referenceData.getPilotId(),referenceData.getReferenceId(),securityTransaction.getAmount());
                        securityService.transferAmount(referenceData.getPilotId(), referenceData.getReferenceId(), component.get().getAmount());
                    }
                }else{
                    // With no earlier wallet transaction, the full component amount is transferred
                    // once.
                    securityService.transferAmount(referenceData.getPilotId(), referenceData.getReferenceId(), component.get().getAmount());
                }
            }
        } else {
            log.warn("Ignoring invalid security transaction update for txn:{}", txn);
        }
    }

    private void updateTransactionOnGenerationCompletion(PilotPayoutTransaction txn) {
        // A type with no map entry gets an empty list. allMatch on an empty stream is true, so
        // such a transaction is marked complete after its first generation.
        List<ReferenceType> mandatoryReferences = PayoutV2Constants.txnTypeToBareMinimumReferencesMap
            .getOrDefault(txn.getPilotPayoutTransactionType(), new ArrayList<>());
        List<PayoutReference> references = payoutReferenceService
            .getByTransactionIdAndReferenceTypeIn(txn.getId(), mandatoryReferences);
        // distinct only removes repeats, so two references of one type count once toward the
        // mandatory set.
        List<ReferenceType> existingReferences = references.stream()
            .map(PayoutReference::getReferenceType)
            .distinct()
            .collect(Collectors.toList());
        if (mandatoryReferences.stream().allMatch(existingReferences::contains)) {
            payoutTransactionService.updatePayoutTransactionOnGenerationCompletion(txn);
            log.info("Transaction generation completed: {}", txn);
        }
    }

    private boolean isUpdateValid(PilotPayoutTransaction txn, PayoutEventDto dto) {

        boolean valid = true;

        // A type missing from the status map gets an empty list, so no status qualifies and the
        // update is rejected.
        if (!PayoutV2Constants.txnToStatusesEligibleForUpdateMap
            .getOrDefault(txn.getPilotPayoutTransactionType(), new ArrayList<>())
            .contains(txn.getStatus())) {
            valid = false;
        } else if (!dto.isIgnoreInvalidUpdate()) {
            // The lookup uses this transaction's end timestamp, pilot and type. Any processed
            // result rejects the update, so an older period is not regenerated once a later one
            // has been processed.
            PilotPayoutTransaction recentProcessedTxn =
                payoutTransactionService.getProcessedTxnAfterTxnIdForPilotId(
                    txn.getEndTimestamp(), txn.getPilotId(), txn.getPilotPayoutTransactionType());

            if (recentProcessedTxn != null) {
                valid = false;
                log.warn("A txn:{}, newer than current txn:{}, exists.", recentProcessedTxn, txn);
            }
        }

        return valid;
    }

    private boolean isPayoutUploadValid(PilotPayoutTransaction txn) {

        boolean valid = true;

        // This is a separate status map for spreadsheet uploads, and it is the only condition for
        // an upload.
        if (!PayoutV2Constants.
            txnToStatusesEligibleFromExcelUpdateMap
            .getOrDefault(txn.getPilotPayoutTransactionType(), new ArrayList<>())
            .contains(txn.getStatus())) {
            valid = false;
        }

        return valid;
    }

}
