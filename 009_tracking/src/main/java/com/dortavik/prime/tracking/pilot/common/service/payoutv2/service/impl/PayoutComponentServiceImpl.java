/*
 * Manages the payout components of pilot payout transactions: it recomputes them from payout
 * references, applies single uploaded component changes, and runs bulk spreadsheet uploads. A bulk
 * upload groups rows by pilot duty and validates each duty in parallel. Only if every duty passes
 * does it apply the rows, again in parallel, as upload events sent to each duty's editable
 * transaction. That event handling can call back into updateComponents, which changes cashless and
 * security deposit wallets before saving the component. A Long-keyed message map collects the
 * validation and apply outcomes, and the upload then emails the current user and starts a duty
 * expense report refresh.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.hazelcast.util.CollectionUtil;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutComponentRepository;
import com.dortavik.prime.tracking.pilot.common.service.EmailService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.ComponentComputationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.ComponentFactory;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutEventHandlingService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class PayoutComponentServiceImpl implements PayoutComponentService {

    @Autowired
    private PilotPayoutComponentRepository componentRepository;

    @Autowired
    private PayoutTransactionService transactionService;

    @Autowired
    private PayoutReferenceService referenceService;

    @Autowired
    EmailService emailService;

    @Autowired
    private PilotPayoutUtilService pilotPayoutUtilService;

    @Autowired
    private PayoutEventHandlingService eventHandlingService;

    @Autowired
    private ComponentFactory componentFactory;

    @Autowired
    private PilotPayoutCashbookDebitService cashbookDebitService;

    @Autowired
    private PilotSecurityTransactionService securityService;

    @Autowired
    private PilotDutyExpenseReportService dutyExpenseReportService;

    /**
     * Shared injected pool, used for the apply phase of bulk uploads and for the background
     * expense report refresh; the validation phase uses its own short-lived pool instead.
     */
    @Autowired
    private ExecutorService executorService;

    @Override
    public List<CategoryDto> getComponentCategories(PilotPayoutTransactionType pilotPayoutTransactionType) {
        // Returns the list held in the constant map itself, or null when the type has no entry, so
        // callers that sort or change the result change the shared list.
        return PayoutV2Constants.txnTypeToDependentCategoriesMap.get(pilotPayoutTransactionType);
    }

    @Override
    public List<PilotPayoutComponent> getComponentsByTransactionIds(List<Long> transactionIds) {
        List<PilotPayoutComponent> result = new ArrayList<>();
        // Returns an empty list without a repository call when the id list is null or empty;
        // otherwise only components still flagged active are returned.
        if (!CollectionUtil.isEmpty(transactionIds)) {
            result = componentRepository.findByPayoutTransactionIdInAndIsActiveTrue(transactionIds);
        }
        return result;
    }

    @Override
    public List<PilotPayoutComponent> getComponentsByTransactionIdIgnoreActiveCheck(Long transactionId) {
        List<PilotPayoutComponent> result = new ArrayList<>();
        // Unlike the lookup above, this one also returns deactivated components, and a null id
        // gives an empty list.
        if (transactionId != null) {
            result = componentRepository.findByPayoutTransactionId(transactionId);
        }
        return result;
    }

    @Override
    public List<PilotPayoutComponent> save(List<PilotPayoutComponent> components) {
        return componentRepository.saveAll(components);
    }

    /**
     * Recomputes every component of the transaction from its existing references for the
     * categories of its type, then persists the result. The saved list includes new components,
     * updated ones and ones deactivated because their amount computed to zero.
     */
    @Override
    public List<PilotPayoutComponent> generateComponents(PilotPayoutTransaction txn) {
        List<CategoryDto> categories = getComponentCategories(txn.getPilotPayoutTransactionType());
        List<PilotPayoutComponent> existingComponents = getComponentsByTransactionIds(Collections.singletonList(txn.getId()));
        List<PayoutReference> existingReferences = referenceService.getByTransactionIdIn(Collections.singletonList(txn.getId()));
        List<PilotPayoutComponent> components = getComponents(categories, txn, existingComponents, existingReferences, true);
        return save(components);
    }

    /**
     * Applies one uploaded component to a transaction. Cashless and security deposit uploads first
     * trigger wallet side effects, and then the component row is updated or created. The result
     * map gets a message under the pilot id when a cashless adjustment comes back with a false
     * status.
     */
    @Override
    public void updateComponents(PilotPayoutTransaction txn, PayoutUploadComponentDto uploadComponentDto, PayoutEventDto event, Map<Long, String> result) {
        List<PilotPayoutComponent> existingComponents = getComponentsByTransactionIds(Collections.singletonList(txn.getId()));
        // At most one existing active component per category is expected; if there are several,
        // the first in repository order is the one changed.
        Optional<PilotPayoutComponent> components = existingComponents.stream()
                .filter(x -> x.getCategoryDto().equals(uploadComponentDto.getCategoryDto())).findFirst();

        //payout adjustment flow
        PayoutAdjustmentRequestDTO adjustmentDtos = new PayoutAdjustmentRequestDTO();
        List<PayoutAdjustmentDTO> payoutAdjustmentDTOs = new ArrayList<>();
        // For cashless, a positive existing amount is first added back as an arrears adjustment
        // and the new amount is added as a manual deduction. For example, existing 300 and upload
        // 450 give two adjustments, ARREARS_ADJUSTMENT 300 and MANUAL_DEDUCTION 450.
        if (uploadComponentDto.getCategoryDto().getName().equals(ComponentName.CASHLESS)) {
            adjustmentDtos.setPilotId(txn.getPilotId());
            adjustmentDtos.setDutyId(event.getReferenceId());
            if (components.isPresent() && components.get().getAmount() > 0) {
                PayoutAdjustmentDTO arrearsAdjustment = PayoutAdjustmentDTO.builder().amount(components.get().getAmount())
                        .category("ARREARS_ADJUSTMENT").build();
                payoutAdjustmentDTOs.add(arrearsAdjustment);
            }
            PayoutAdjustmentDTO manualDeduction = PayoutAdjustmentDTO.builder().amount(uploadComponentDto.getAmount())
                    .category("MANUAL_DEDUCTION").build();
            payoutAdjustmentDTOs.add(manualDeduction);
            adjustmentDtos.setPayoutAdjustmentDTOs(payoutAdjustmentDTOs);
            log.info("Cashbook adjustment for pilot {}", txn.getPilotId());
            List<PayoutAdjustmentResponseDto> payoutAdjustmentTxns =
                    cashbookDebitService.createPayoutAdjustmentTxns(Collections.singletonList(adjustmentDtos));
            if (!CollectionUtils.isEmpty(payoutAdjustmentDTOs)) {
                // Only responses with status FALSE are reported; each failure is keyed by pilot
                // id, so several failures for one pilot share a single entry.
                List<PayoutAdjustmentResponseDto> collect = payoutAdjustmentTxns.stream().filter(
                        x -> x.getStatus().equals(Boolean.FALSE)).collect(Collectors.toList());
                collect.forEach(x -> result.put(x.getPilotId(), "Unable to update the cashless wallet. Please check !!!"));
            }
        }

        // For a security deposit with a changed amount, the active security transaction for the
        // duty is refunded before the new amount is credited. For example, existing 1000 and
        // upload 1500 mean a refund of the stored transaction's amount, then a transfer of 1500.
        // An equal amount skips both wallet calls.
        if (uploadComponentDto.getCategoryDto().getName().equals(ComponentName.SECURITY_DEPOSIT)) {
            if (components.isPresent()) {
                if (components.get().getAmount().compareTo(uploadComponentDto.getAmount()) != 0) {
                    reverseSecurityDepositTransaction(event);
                    initiateSecurityCredit(txn, uploadComponentDto, event);
                } else {
                    log.info("Security deposit credit amount is same as previously present component values, " +
                            "ignoring initiate txn for  event {} : ", event.toString());
                }
            } else {
                initiateSecurityCredit(txn, uploadComponentDto, event);
            }
        }


        // An existing component takes the new amount and comments and stays active only when the
        // amount is not 0.0, so uploading zero deactivates it rather than deleting it.
        if (components.isPresent()) {
            log.info("updated the existing component {} for transactionId {}", uploadComponentDto.getCategoryDto(), txn.getId());
            PilotPayoutComponent pilotPayoutComponent = components.get();
            pilotPayoutComponent.setComments(uploadComponentDto.getComments());
            pilotPayoutComponent.setAmount(uploadComponentDto.getAmount());
            pilotPayoutComponent.setIsActive(uploadComponentDto.getAmount().equals(0.0)?false:true);
            componentRepository.save(pilotPayoutComponent);
        } else {
            // With no existing component, a zero amount creates nothing; any other amount creates
            // a new component, and isActive is left to the builder's default.
            if (uploadComponentDto.getAmount() != 0.0) {
                log.info("Creating new component category {} and transactionId {}", uploadComponentDto.getCategoryDto(), txn.getId());
                PilotPayoutComponent component = PilotPayoutComponent.builder()
                        .componentName(uploadComponentDto.getCategoryDto().getName())
                        .componentCategory(uploadComponentDto.getCategoryDto().getCategory())
                        .amount(uploadComponentDto.getAmount())
                        .payoutTransactionId(txn.getId())
                        .comments(uploadComponentDto.getComments())
                        .build();
                componentRepository.save(component);
            }
        }
    }

    /**
     * Refunds only when an active security transaction exists for this pilot and duty, using that
     * transaction's own amount and not the component amount.
     */
    private void reverseSecurityDepositTransaction(PayoutEventDto event) {
        log.info("Initiating security refund while uploading payout from excel for dutyId {}",
                event.getReferenceId());
        PilotSecurityTransaction transaction = securityService.getByPilotIdAndDutyIdAndIsActive(
                event.getPilotId(), event.getReferenceId());

        if (Objects.nonNull(transaction)) {
            log.info("Pilot security transaction already present for dutyId {}",
                    event.getReferenceId());
            securityService.refund(event.getPilotId(), event.getReferenceId(),
                    transaction.getAmount());
        }
    }

    /**
     * Credits the uploaded amount to the pilot's security wallet against the duty id carried by
     * the event.
     */
    private void initiateSecurityCredit(PilotPayoutTransaction txn,
            PayoutUploadComponentDto uploadComponentDto, PayoutEventDto event) {
        log.info("Initiating security wallet credit while uploading file from payout for dutyId {}",
                event.getReferenceId());
        securityService.transferAmount(txn.getPilotId(),
                event.getReferenceId(), uploadComponentDto.getAmount());
    }

    /**
     * Builds the component list for a transaction without saving it. Categories are visited in
     * their natural order, and the caller's list is sorted in place, so it must be mutable. A
     * category with no computation service is logged and skipped, and its existing component is
     * left out of the result.
     */
    @Override
    public List<PilotPayoutComponent> getComponents(List<CategoryDto> categories, PilotPayoutTransaction txn,
                                                    List<PilotPayoutComponent> existingComponents,
                                                    List<PayoutReference> existingReferences,
                                                    boolean maintainNonNegativeTxnAmount) {
        Map<CategoryDto, PilotPayoutComponent> componentMap = getComponentMap(existingComponents);
        List<PilotPayoutComponent> components = new ArrayList<>();
        categories.sort(CategoryDto::compareTo);
        categories.forEach(category -> {
            ComponentComputationService computationService = componentFactory.get(category);
            if (null == computationService) {
                log.error("Component service not implemented for category {}", category);
            } else {
                // A present non-zero amount reuses the existing component for the category or
                // builds a new one for the transaction. An empty or zero amount only matters if a
                // component already exists, which is then marked inactive and returned so that
                // saving persists the deactivation.
                Optional<Double> amount = computationService.compute(existingReferences);
                log.info("TransactionId:{} component: {} amount:{}", txn.getId(), category.toString(), amount);
                if (amount.isPresent() && amount.get() != 0) {
                    PilotPayoutComponent component = componentMap.getOrDefault(category, PilotPayoutComponent.builder()
                            .payoutTransactionId(txn.getId())
                            .componentCategory(category.getCategory())
                            .componentName(category.getName()).build());
                    component.setAmount(amount.get());
                    components.add(component);
                } else if (componentMap.containsKey(category)) {
                    componentMap.get(category).setIsActive(Boolean.FALSE);
                    components.add(componentMap.get(category));
                }
            }
        });
        return components;
    }

    @Override
    public Map<CategoryDto, PilotPayoutComponent> getComponentMap(List<PilotPayoutComponent> components) {
        return components.stream().collect(Collectors.toMap(PilotPayoutComponent::getCategoryDto,
                Function.identity(), (c1, c2) -> {
                    log.error("Duplicate entries of components c1 {} c2 {}", c1, c2);
                    return c1.getLastUpdatedTimestamp().isAfter(c2.getLastUpdatedTimestamp()) ? c1 : c2;
                }));
    }

    /**
     * Gives each upload request a log-correlation id made of a random UUID, " : " and the current
     * time in the IST zone.
     */
    private String getCorrelationId() {
        DateTime timestamp = DateTime.now().withZone(CommonUtils.IST);
        return String.format("%s : %s", UUID.randomUUID().toString(), timestamp);

    }

    @Override
    public UploadComponentResultDto uploadComponentsFromExcel(MultipartFile inputFile, PilotPayoutTransactionType txnType) throws Exception {
        // The file is parsed in full before the row limit is checked, so an oversized file fails
        // with a PrimeException and nothing is validated or applied.
        List<PilotPayoutUploadDto> uploadDtoList = pilotPayoutUtilService.convertToUploadComponentsFromInputFile(inputFile);
        String requestId = getCorrelationId();
        log.info("Received request for uploading components having request id {}", requestId);
        if (uploadDtoList.size() > Constants.PAYOUT_UPLOAD_FILE_MAX_ROW_LIMIT) {
            throw new PrimeException("Maximum row that can be uploaded at a time is " + Constants.PAYOUT_UPLOAD_FILE_MAX_ROW_LIMIT);
        }

        return uploadComponents(uploadDtoList, txnType, requestId);
    }

    /**
     * Returns isSuccessful true once the apply phase has run, even if some duties reported
     * failures during apply; those messages are in the returned map, keyed by duty id or by pilot
     * id.
     */
    public UploadComponentResultDto uploadComponents(List<PilotPayoutUploadDto> uploadDtoList, PilotPayoutTransactionType txnType, String requestId) {
        Map<Long, String> result = new HashMap<>();
        // Editable transactions are fetched once for all distinct pilots and shared, read-only, by
        // every validation and apply task.
        List<Long> pilotIds = uploadDtoList.stream().map(PilotPayoutUploadDto::getPilotId).distinct().collect(Collectors.toList());
        Map<Long, List<PilotPayoutTransaction>> pilotIdToEditableTransactionMap =
                transactionService.getPilotToEditableTransactionsMap(pilotIds, txnType);
        boolean isSuccessful = false;
        boolean validationFailed = false;
        List<Callable<Map<Long, String>>> methodsList = new ArrayList<>();
        // One task is created per pilot duty, so all rows of a duty are checked and applied
        // together by the same task.
        Map<Long, List<PilotPayoutUploadDto>> uploadDtoListByPilotDutyId =
                uploadDtoList.stream().collect(Collectors.groupingBy(PilotPayoutUploadDto::getPilotDutyId));
        int threads = 20;
        uploadDtoListByPilotDutyId.forEach((pilotDutyId, uploadDtosList) ->
                methodsList.add((Callable<Map<Long, String>>) () ->
                        validateUploadedComponents(pilotDutyId, uploadDtosList, pilotIdToEditableTransactionMap, txnType)));
        // The validation pool has at most 20 threads and no more than there are duty groups; it is
        // shut down in the finally block whatever the outcome.
        ExecutorService executorSev = Executors.newFixedThreadPool(Math.min(threads, methodsList.size()));
        try {
            log.info("Start preparing the validation for request id {}", requestId);
            // A validation task that throws ends the collection early, and the flag set in the
            // catch blocks then stops the apply phase, as does any validation message.
            getFutureResult(executorSev, methodsList, result);
        } catch (InterruptedException e) {
            validationFailed = true;
            log.error("InterruptedException for request id {} in validating uploadDtos ", requestId, e);
        } catch (Exception e) {
            validationFailed = true;
            log.error("Exception occurred for request id {} in validating uploadDtos ", requestId, e);
        } finally {
            executorSev.shutdown();
        }

        // This is the apply phase. It runs only when no duty produced a validation message, so a
        // single bad row blocks the whole upload. A failed validation task also blocks it.
        if (result.isEmpty() && !validationFailed) {
            // The same task list is reused for the apply phase, so it is cleared first to drop the
            // validation tasks.
            methodsList.clear();
            uploadDtoListByPilotDutyId.forEach((pilotDutyId, uploadDtosList) ->
                    methodsList.add((Callable<Map<Long, String>>) () ->
                            OnEventReceiveAsync(pilotDutyId, uploadDtosList, pilotIdToEditableTransactionMap)));
            try {
                log.info("Start preparing for payout transaction upload or request id {}", requestId);
                // An error while applying is only logged: the phase is still marked successful and
                // the report refresh still runs.
                getFutureResult(executorService, methodsList, result);
            } catch (InterruptedException e) {
                log.error("InterruptedException for request id {} while uploading payout transactions ", requestId, e);
            } catch (Exception e) {
                log.error("Exception occurred for request id {} while uploading payout transactions ", requestId, e);
            }

            List<Long> dutyIds = uploadDtoList.stream().map(PilotPayoutUploadDto::getPilotDutyId)
                    .distinct().collect(Collectors.toList());
            log.info("Duty Ids size for request id {} for payout report update is {}", requestId, dutyIds.size());

            try {
                //updating transaction in report
                new Thread(() -> executorService.submit(() -> {
                    dutyExpenseReportService.updateOnExcelUpload(dutyIds);
                })).start();
            } catch (Exception ex) {
                log.error("Error occurred in duty Ids while updating report {} for request id {}", dutyIds, requestId);
                log.error("Error occurred for request id {} while updating transaction in expense report", requestId, ex);
            }
            isSuccessful = true;
        }

        String message = "";
        if (!isSuccessful) {
            message = "The transaction upload has failed.";
        } else {
            message = "The transaction upload is successfully completed";
        }
        try{
            // The status email goes only when a user context is present, and a mail failure is
            // logged without changing the returned result.
            if(UserContext.current()!=null)
                emailService.sendMail(Collections.singletonList(UserContext.current().getEmail()),"Upload Transaction Status", message, null);
        }catch(Exception ex){
            log.error("Error while sending email",ex);
        }

        return UploadComponentResultDto.builder()
                .message(result)
                .isSuccessful(isSuccessful)
                .build();
    }

    /**
     * returns the future result from multiple parts parallelly
     */
    private void getFutureResult(ExecutorService service, List<Callable<Map<Long, String>>> methodsList
            , Map<Long, String> result) throws InterruptedException, ExecutionException {
        // invokeAll blocks until every task has finished. The results are then merged in task
        // order, and a later map overwrites an earlier entry with the same key. The first task
        // that threw surfaces as an ExecutionException and stops the merge, so results of later
        // tasks are lost.
        List<Future<Map<Long, String>>> futureResponsesList = service.invokeAll(methodsList);
        for (Future<Map<Long, String>> future : futureResponsesList) {
            Map<Long, String> futureResult = future.get();
            result.putAll(futureResult);
        }
    }

    /**
     * Sends each uploaded component of a duty as an upload event to its editable transaction
     */
    private Map<Long, String> OnEventReceiveAsync(Long pilotDutyId, List<PilotPayoutUploadDto> uploadDtoList,
                                                  Map<Long, List<PilotPayoutTransaction>> pilotIdToEditableTransactionMap) {
        Map<Long, String> result = new HashMap<>();
        // The duty's base payout reference says which editable transaction receives the uploaded
        // rows.
        PayoutReference payoutReference = referenceService.
                getByReferenceIdAndReferenceType(pilotDutyId, ReferenceType.BASE_PAYOUT);
        // The group's pilot id is taken from its first row. If that pilot has no editable
        // transactions, no events are sent and an empty map comes back.
        Optional<Long> optionalPilotID = uploadDtoList.stream().
                findFirst().map(PilotPayoutUploadDto::getPilotId);
        OptionalConsumer.of(optionalPilotID).ifPresent(pilotId -> {
            if (pilotIdToEditableTransactionMap.containsKey(pilotId)) {
                // The window start, window end and id all come from the one editable transaction
                // whose id matches the reference; each is null when none matches.
                DateTime windowStartTimestamp = pilotIdToEditableTransactionMap.get(pilotId).stream().
                        filter(x -> x.getId().equals(payoutReference.getTransactionId()))
                        .map(PilotPayoutTransaction::getStartTimestamp).findFirst().orElse(null);
                DateTime windowEndTimestamp = pilotIdToEditableTransactionMap.get(pilotId).stream().
                        filter(x -> x.getId().equals(payoutReference.getTransactionId()))
                        .map(PilotPayoutTransaction::getEndTimestamp).findFirst().orElse(null);
                Long transactionId = pilotIdToEditableTransactionMap.get(pilotId).stream().
                        filter(x -> x.getId().equals(payoutReference.getTransactionId()))
                        .map(PilotPayoutTransaction::getId).findFirst().orElse(null);
                for (PilotPayoutUploadDto component : uploadDtoList) {
                    PayoutEventDto event = PayoutEventDto.builder()
                            .pilotId(component.getPilotId())
                            .rawData(PayoutUploadComponentDto.builder()
                                    .amount(component.getAmount())
                                    .categoryDto(component.getCategoryDto())
                                    .comments(component.getComments()).build())
                            .referenceId(component.getPilotDutyId())
                            .referenceType(ReferenceType.PAYOUT_UPLOAD_COMPONENT)
                            .windowStartTimestamp(windowStartTimestamp)
                            .windowEndTimestamp(windowEndTimestamp)
                            .build();
                    // The upload reference type is set on the raw data as well as on the event, so
                    // both carry PAYOUT_UPLOAD_COMPONENT.
                    event.getRawData().setReferenceType(ReferenceType.PAYOUT_UPLOAD_COMPONENT);
                    try {
                        // The success message is written only after the handler returns. A
                        // PrimeException stores its message under the same duty id instead.
                        // Every row of a duty uses that one key, and a success message never
                        // replaces a failure already stored for the duty.
                        eventHandlingService.OnEventReceiveForUploadTransaction(transactionId, event, result);
                        result.putIfAbsent(component.getPilotDutyId(), String.format("Successfully uploaded " +
                                "component for txn:%d", transactionId));
                    } catch (PrimeException ex) {
                        result.put(component.getPilotDutyId(), ex.getMessage());
                    }
                }
            }
        });

        return result;
    }

    /**
     * VALIDATIONS FOR EACH DUTY ID
     */
    private Map<Long, String> validateUploadedComponents(Long pilotDutyId, List<PilotPayoutUploadDto> uploadDtoList,
                                                         Map<Long, List<PilotPayoutTransaction>> pilotToEditableTransactionMap,
                                                         PilotPayoutTransactionType txnType) {
        Map<Long, String> result = new HashMap<>();
        //Map mapping duty id, and categories to pilot id
        Map<Pair<Long, CategoryDto>, Long> pilotCategoryToUploadComponentMap = new HashMap<>();

        //base payout reference of the duty
        PayoutReference payoutReference = referenceService.
                getByReferenceIdAndReferenceType(pilotDutyId, ReferenceType.BASE_PAYOUT);
        int length = uploadDtoList.size();
        for (int i = 0; i < length; i++) {
            PilotPayoutUploadDto uc = uploadDtoList.get(i);
            // Breaking once the duty has a message keeps the first failure as the reported one.
            if (result.containsKey(pilotDutyId)) break;
            if (StringUtils.isEmpty(uc.getComments())) {
                result.put(pilotDutyId, String.format("Component: %s for pilotDutyId:%d does not have comments entered",
                        uc.getCategoryDto().toString(), pilotDutyId));
            } else if (!pilotToEditableTransactionMap.containsKey(uc.getPilotId())) {
                result.put(pilotDutyId, String.format("Pilot:%d does not have transactions eligible for update for duty:%d", uc.getPilotId(), pilotDutyId));
            } else if (pilotCategoryToUploadComponentMap.containsKey(new Pair<>(pilotDutyId, uc.getCategoryDto()))) {
                result.put(pilotDutyId, String.format("PilotDutyId:%d cannot have two upload components of same %s",
                        pilotDutyId, uc.getCategoryDto().toString()));
            }
            //check that the list contains comp categories eligible for upload
            else if (!(PayoutV2Constants.txnTypeToCategoriesEligibleForUpload.get(txnType).contains(uc.getCategoryDto()))) {
                result.put(pilotDutyId, String.format("PilotDutyId:%d component with name %s, " +
                        "not eligible for update", pilotDutyId, uc.getCategoryDto().toString()));
            } else if (null == payoutReference || null == payoutReference.getTransactionId() ||
                    (pilotToEditableTransactionMap.get(uc.getPilotId()).stream().
                            noneMatch(x -> x.getId().equals
                                    (payoutReference.getTransactionId())))) {
                result.put(pilotDutyId, String.format("PilotDutyId:%d, not eligible for update payout transaction not found in system",
                        pilotDutyId));
            } else if (uc.getAmount() == null || uc.getAmount() < 0) {
                result.put(pilotDutyId, String.format("PilotDutyId:%d, not eligible for update either amount is null or amount is negative",
                        pilotDutyId));
            } else {
                pilotCategoryToUploadComponentMap.put(new Pair<>(pilotDutyId, uc.getCategoryDto()), uc.getPilotId());
            }
        }

        //final validation
        Map<Long, String> nonNegativeAmountMap = validateNonNegativeAmount(pilotDutyId, payoutReference, uploadDtoList);
        if (!CollectionUtils.isEmpty(nonNegativeAmountMap)) {
            result.putAll(nonNegativeAmountMap);
        }
        return result;
    }

    /**
     * Simulates the upload on detached copies of the transaction's active components and rejects
     * the duty if their total goes below zero. Nothing is saved. Without a base reference there is
     * nothing to check and the map stays empty.
     */
    private Map<Long, String> validateNonNegativeAmount(Long pilotDutyId, PayoutReference payoutReference, List<PilotPayoutUploadDto> uploadDtoList) {
        Map<Long, String> result = new HashMap<>();
        if (payoutReference != null) {
            List<PilotPayoutComponent> componentsByTransactionIds = getComponentsByTransactionIds(
                    Collections.
                            singletonList(payoutReference.
                                    getTransactionId()));
            List<PilotPayoutComponent> updatedComponents = new ArrayList<>();
            // The copies carry only name, category and amount, so changing them here cannot reach
            // the stored components.
            componentsByTransactionIds.forEach(t -> {
                PilotPayoutComponent component = PilotPayoutComponent.builder()
                        .componentName(t.getComponentName())
                        .componentCategory(t.getComponentCategory())
                        .amount(t.getAmount()).build();
                updatedComponents.add(component);
            });


            //updating the uploaded data to compute total sum check for negative values
            uploadDtoList.forEach(uploadDto -> {
                List<PilotPayoutComponent> pilotPayoutComponents = componentsByTransactionIds.stream().
                        filter(k -> k.getCategoryDto().equals(uploadDto.getCategoryDto())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(pilotPayoutComponents)) {
                    Optional<PilotPayoutComponent> pilotPayoutComponent = updatedComponents.stream().
                            filter(k -> k.getCategoryDto().equals(pilotPayoutComponents.get(0).getCategoryDto()))
                            .findFirst();
                    pilotPayoutComponent.ifPresent(component -> component.setAmount(uploadDto.getAmount()));
                } else {
                    PilotPayoutComponent pilotPayoutComponent = PilotPayoutComponent.builder()
                            .componentCategory(uploadDto.getCategoryDto().getCategory())
                            .componentName(uploadDto.getCategoryDto().getName())
                            .amount(uploadDto.getAmount()).build();
                    updatedComponents.add(pilotPayoutComponent);
                }
            });

            // Copies with a null amount are left out. The rest are added through getAmountForCalc
            // rather than the raw amount, and a total below zero produces the duty's message.
            double componentsSum = updatedComponents.stream().
                    filter(component -> component.getAmount() != null).mapToDouble(PilotPayoutComponent::getAmountForCalc).sum();
            if (componentsSum < 0) {
                result.put(pilotDutyId, "PilotDutyId, not eligible for update as duty amount is negative");
            }
        }
        return result;
    }
}
