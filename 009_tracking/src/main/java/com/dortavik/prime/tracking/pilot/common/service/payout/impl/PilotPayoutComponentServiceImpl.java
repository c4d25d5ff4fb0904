/*
 * Keeps the line items (components) of a pilot payout, the payout total and its transactions
 * consistent as components are added or edited. Bulk penalty uploads and single-payout edits both
 * turn their input into PilotPayoutComponentDto lists and pass them to editPilotPayout, which
 * updates the payout through the payout service and then rebuilds its transactions from the
 * resulting components. Before either path writes anything, validateAction checks that the
 * transaction of the requested type is in NEW or HOLD status. createAndUpdatePayoutBreakup merges
 * DTOs with stored components, recomputes the carry forward deduction for monthly payouts through
 * syncPilotComponentsList, saves only new or changed rows and recomputes the rounded payout total.
 * The remaining methods read active components grouped by payout id, collect last period's carry
 * forward deductions and upload edit-reason files to S3.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutGeneralConstants;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutComponentConvertor;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutBreakupDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutEditComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutUploadErrorDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutFixedComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutUploadComponent;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutComponentRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutFixedComponentRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutUploadComponentRepository;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUploadComponentService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Spring service whose fields are only injected collaborators and configuration strings, so it
 * holds no per-call state and every method reads its data from the repositories and services.
 */
@Service
public class PilotPayoutComponentServiceImpl implements PilotPayoutComponentService {
    private static final Logger log = LoggerFactory.getLogger(PilotPayoutComponentServiceImpl.class);

    @Autowired
    PilotPayoutPeriodService pilotPayoutPeriodService;

    @Autowired
    PilotPayoutService pilotPayoutService;

    @Autowired
    UserService userService;

    @Autowired
    PilotPayoutFixedComponentRepository pilotPayoutFixedComponentRepository;

    @Autowired
    PilotPayoutComponentRepository pilotPayoutComponentRepository;

    @Autowired
    PilotPayoutTransactionService pilotPayoutTransactionService;

    @Autowired
    PilotPayoutUploadComponentRepository pilotPayoutUploadComponentRepository;

    @Autowired
    PilotPayoutUploadComponentService pilotPayoutUploadComponentService;

    @Autowired
    PilotPayoutMetricsService pilotPayoutMetricsService;

    @Autowired
    S3Service s3Service;

    @Autowired
    S3BucketService s3BucketService;

    @Value("${aws.s3.dortavik.baseURL}")
    private String baseUrl;

    /**
     * Every edit-reason file uploaded by uploadEditReasonFile goes into this bucket, in a folder
     * named after the payout id.
     */
    @Value("${aws.s3.dortavik.pilotPayout.bucketName}")
    private String pilotPayoutS3ServiceBucketName;

    /**
     * Runs in one transaction that rolls back on any Exception, including the checked one thrown
     * by validateAction. A single pilot whose transaction is not editable therefore undoes the
     * upload rows and the payout changes already written for every other pilot in this call. The
     * response holds one wrapper per distinct pilot in the upload.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<PilotPayoutWrapperDto> uploadPenalties(List<PilotPayoutUploadDto> pilotPayoutUploadDtoList, Long payoutPeriodId,
            Long actionUserId, PilotPayoutTransactionType transactionType,
            PilotPayoutType payoutType) throws Exception {
        List<PilotPayoutWrapperDto> response = new ArrayList<>();
        // The period is checked before anything is written, so an unknown id fails with
        // PrimeException and no upload rows are stored.
        PilotPayoutPeriod latestPeriod = pilotPayoutPeriodService.getById(payoutPeriodId);
        if (null == latestPeriod) {
            throw new PrimeException("Invalid payoutAmount period");
        }
        List<PilotPayoutUploadComponent> uploadComponents =
                PilotPayoutComponentConvertor.convertPayoutUploadDtosToPayoutUploadComponents(
                        pilotPayoutUploadDtoList, payoutPeriodId, transactionType, payoutType);
        // The list returned by the upload component service replaces the converted list, so only
        // the rows it returns drive the payout edits below. If it returns nothing, the method
        // returns an empty response.
        uploadComponents = pilotPayoutUploadComponentService.createAndUpdateUploadComponents(uploadComponents,
                payoutPeriodId, actionUserId, payoutType);

        if (!CollectionUtils.isEmpty(uploadComponents)) {
            // Rows are grouped by pilot so each pilot's payout is edited once with all of that
            // pilot's uploaded rows together.
            Map<Long, List<PilotPayoutUploadComponent>> pilotIdToUploadComponentsMap = uploadComponents.stream()
                    .collect(Collectors.groupingBy(x -> x.getPilotId()));
            List<PilotPayout> pilotPayouts = pilotPayoutService.getPayoutsByPayoutPeriodIdAndPayoutType(payoutPeriodId,
                    payoutType);

            Map<Long, PilotPayout> pilotIdToPayoutIdMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(pilotPayouts)) {
                // This assumes at most one payout per pilot for the period and payout type.
                // Collectors.toMap throws IllegalStateException if a pilot id appears twice.
                pilotIdToPayoutIdMap = pilotPayouts.stream().collect(Collectors.toMap(x -> x.getPilotId(), x -> x));
            }
            // Components and transactions for all existing payouts are loaded in two bulk queries
            // here rather than once per pilot inside the loop.
            List<Long> pilotPayoutIds = pilotPayouts.stream().map(x -> x.getId()).collect(Collectors.toList());

            // Passing null categories selects all active components, because an empty category
            // filter and an empty name filter choose the unfiltered repository query.
            Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = getPayoutIdToComponentsMap(pilotPayoutIds, null);

            Map<Long, List<PilotPayoutTransaction>> payoutIdToTransactionsMap = pilotPayoutTransactionService.getPayoutIdToTransactionsMap(pilotPayoutIds);
            for (Map.Entry<Long, List<PilotPayoutUploadComponent>> entry : pilotIdToUploadComponentsMap.entrySet()) {
                List<PilotPayoutComponentDto> componentDtos = PilotPayoutComponentConvertor
                        .convertUploadComponentsToComponentDtos(entry.getValue());
                Long pilotId = entry.getKey();
                PilotPayout pilotPayout;
                // A pilot with no payout yet gets one built from the uploaded rows, along with its
                // transactions. Its stored transactions and category-ordered components are then
                // reloaded into the two maps, so the lookups below find entries for the new payout
                // id.
                if (!pilotIdToPayoutIdMap.containsKey(pilotId)) {
                    PilotPayoutWrapperDto wrapperDto = pilotPayoutService.createAndUpdatePilotPayout(pilotId, null,
                            null, componentDtos, latestPeriod, actionUserId, payoutType);
                    pilotPayout = wrapperDto.getPayout();
                    pilotPayoutTransactionService.createAndUpdateTransactions(pilotPayout,
                            wrapperDto.getComponentList(), payoutIdToTransactionsMap.get(pilotPayout.getId()),
                            actionUserId);
                    List<PilotPayoutTransaction> newPayoutTransactions = pilotPayoutTransactionService
                            .getTransactionsByPayoutId(pilotPayout.getId());
                    payoutIdToTransactionsMap.put(pilotPayout.getId(), newPayoutTransactions);
                    List<PilotPayoutComponent> newPayoutComponents =
                            pilotPayoutComponentRepository.findByPilotPayoutIdAndIsActiveIsTrueOrderByComponentCategory(pilotPayout.getId());
                    payoutIdToComponentsMap.put(pilotPayout.getId(), newPayoutComponents);
                } else {
                    pilotPayout = pilotIdToPayoutIdMap.get(pilotId);
                }
                // Takes the first of this payout's transactions that has the requested type.
                // validateAction then rejects the whole upload unless that transaction is NEW or
                // HOLD.
                PilotPayoutTransaction pilotPayoutTransaction = payoutIdToTransactionsMap.get(pilotPayout.getId()).stream()
                        .filter(x -> x.getPilotPayoutTransactionType() == transactionType).findFirst().orElse(null);
                validateAction(pilotPayoutTransaction);
                PilotPayoutBreakupDto breakupDto = new PilotPayoutBreakupDto(pilotPayout.getId(), componentDtos);
                // editPilotPayout merges the uploaded DTOs with the payout's stored components and
                // rebuilds its transactions. The wrapper it returns becomes this pilot's entry in
                // the response.
                response.add(editPilotPayout(latestPeriod, pilotPayout, payoutIdToComponentsMap.get(pilotPayout.getId()),
                        breakupDto.getComponents(),
                        payoutIdToTransactionsMap.get(pilotPayout.getId()), actionUserId));
            }
        }
        return response;
    }

    /**
     * Converts each Excel read error into an upload error DTO. Errors are dropped only when the
     * message contains "blank" (compared case-insensitively) and the column is one of the optional
     * bulk upload headers. For example, "Value is Blank" on an optional column is dropped, while
     * the same message on a required column is kept. A null or empty input returns an empty list.
     */
    @Override
    public List<PilotPayoutUploadErrorDetailDto> getErrorList(List<ExcelReadErrorWrapper> errorWrapperList) {
        List<String> optionalFields = PilotPayoutGeneralConstants.BULK_UPLOAD_SHEET_OPTIONAL_HEADERS;
        if (CollectionUtils.isEmpty(errorWrapperList)) {
            return new ArrayList<>();
        }
        return errorWrapperList.stream()
                .map(x -> PilotPayoutComponentConvertor.convertToUploadErrorDto(x)).filter(x -> !(x.getErrorMessage().toLowerCase().contains("blank")
                        && optionalFields.contains(x.getColumnTitle())))
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the payout does not exist, or when a transaction type is given and the
     * payout has no transaction of that type. Without a type, the amount is the payout total. With
     * a type, it is the total of the first matching transaction, and the basic earning is scaled
     * to that transaction's share.
     */
    @Override
    public PilotPayoutDetailsDto getPilotPayoutComponents(Long pilotPayoutId,
            PilotPayoutTransactionType transactionType) {
        Optional<PilotPayout> pilotPayout = pilotPayoutService.getById(pilotPayoutId);
        if (pilotPayout.isPresent()) {
            User user = userService.findById(pilotPayout.get().getPilotId());
            // The map is keyed by payout id. Both lookups below use the same id, once taken from
            // the entity and once from the argument.
            Map<Long, List<PilotPayoutComponent>> pilotPayoutComponentList =
                    getPilotPayoutComponentsForPayoutIds(Collections.singletonList(pilotPayout.get().getId()));
            // The sub-period comes from the payout type and the transaction type, and it selects
            // which metrics row is read for the pilot in this period.
            PilotPayoutSubPeriodType subPeriodType =
                    PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(pilotPayout.get().getPilotPayoutType(),
                            transactionType);
            PilotPayoutMetrics metrics =
                    pilotPayoutMetricsService.getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(pilotPayout.get().getPilotPayoutPeriodId(),
                                    pilotPayout.get().getPilotId(), subPeriodType);
            Double amount = null;
            // Without a transaction type all components are listed. Otherwise only components
            // booked against the given transaction type are listed.
            List<PilotPayoutComponent> components =
                    pilotPayoutComponentList.get(pilotPayout.get().getId()).stream()
                            .filter(x -> transactionType == null
                                    || (x.getDeductFromTransaction() != null && x.getDeductFromTransaction() == transactionType))
                            .collect(
                                    Collectors.toList());
            PilotPayoutComponent basicSalaryComponent = pilotPayoutComponentList.get(pilotPayoutId).stream()
                .filter(x -> x.getComponentName() == ComponentName.BASIC_SALARY).findFirst().orElse(null);
            // A payout without a BASIC_SALARY component reports 0.0 basic earning, and no
            // percentage is applied to it.
            Double basicEarningAmount = basicSalaryComponent == null ? 0.0d : basicSalaryComponent.getAmount().doubleValue();
            if (transactionType != null) {
                List<PilotPayoutTransaction> transactions =
                        pilotPayoutTransactionService.getPayoutTransactionsByPayoutIdsAndTransactionType(Collections.singletonList(pilotPayoutId),
                                        transactionType);
                if (CollectionUtils.isEmpty(transactions)) {
                    return null;
                }
                amount = transactions.get(0).getTotalAmount();
                if (basicSalaryComponent != null) {
                    // The flag passed here is true when the payout has more than one transaction
                    // of the requested type.
                    Double percentage = pilotPayoutTransactionService.getPercentageOfBasicEarningAmountForTransaction(pilotPayout.get().getPilotPayoutType(),
                        transactionType, transactions.size() > 1);
                    // The stored basic salary is multiplied by the share returned for this payout
                    // type and transaction type. For example, a share of 0.5 turns 20000 into
                    // 10000.
                    basicEarningAmount = basicEarningAmount * percentage;
                }
            } else {
                amount = pilotPayout.get().getTotalAmount();
            }
            PilotPayoutDetailsDto pilotPayoutDetailsDto = PilotPayoutComponentConvertor
                    .convertToPilotPayoutDetailsDto(pilotPayout.get().getPilotId(), pilotPayout.get().getPilotPayoutPeriodId(), amount, basicEarningAmount,
                            pilotPayoutId,
                            user, components, metrics);
            return pilotPayoutDetailsDto;
        }
        return null;
    }

    /**
     * Applies a user's edits to one payout and returns the refreshed details. The payout's stored
     * components, period and transactions are loaded, and the edit is refused unless the
     * transaction of the given type is NEW or HOLD. The edited rows are then passed to
     * editPilotPayout. Returns null when the payout id is unknown.
     */
    @Override
    public PilotPayoutDetailsDto editPilotPayoutComponents(Long pilotPayoutId,
            List<PilotPayoutEditComponentDto> editComponents,
            Long actionUserId, PilotPayoutTransactionType transactionType) throws Exception {
        Optional<PilotPayout> pilotPayout = pilotPayoutService.getById(pilotPayoutId);
        if (pilotPayout.isPresent()) {
            List<PilotPayoutComponent> componentList = getPilotPayoutComponentsForPayoutId(pilotPayoutId);
            PilotPayoutPeriod pilotPayoutPeriod =
                    pilotPayoutPeriodService.getById(pilotPayout.get().getPilotPayoutPeriodId());
            List<PilotPayoutTransaction> transactionList =
                    pilotPayoutTransactionService.getTransactionsByPayoutId(pilotPayout.get().getId());
            PilotPayoutTransaction pilotPayoutTransaction = transactionList.stream()
                .filter(x -> x.getPilotPayoutTransactionType() == transactionType).findFirst().orElse(null);
            validateAction(pilotPayoutTransaction);
            PilotPayout fnfPayout = null;
            List<PilotPayoutComponent> fnfPayoutComponents = new ArrayList<>();
            // Only for the second monthly transaction of a monthly payout is the pilot's FNF
            // payout for the same period looked up, along with its active components.
            if (pilotPayout.get().getPilotPayoutType().equals(PilotPayoutType.MONTHLY_PAYOUT)
                && transactionType.equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)) {
                fnfPayout = pilotPayoutService.getPayoutOfPilotByPeriodIdAndPayoutType(pilotPayout.get().getPilotId(),
                    pilotPayoutPeriod.getId(), PilotPayoutType.FNF_PAYOUT);
                if (fnfPayout != null) {
                    fnfPayoutComponents = getPilotPayoutComponentsForPayoutId(fnfPayout.getId());
                }
            }
            List<PilotPayoutComponentDto> components = new ArrayList<>();
            // Each edit becomes a component DTO. An attached file is uploaded first, so its S3 URL
            // can be stored as imageUrl, and the update reason is carried as remarks. These
            // uploads happen before editPilotPayout writes any payout data.
            editComponents.forEach(x -> {
                String url = null;
                if (null != x.getFile()) {
                    url = uploadEditReasonFile(x.getFile(), x.getComponentName().name(), pilotPayoutId);
                }
                PilotPayoutComponentDto componentDto = PilotPayoutComponentDto.builder()
                        .componentCategory(x.getComponentCategory())
                        .componentName(x.getComponentName())
                        .description(x.getDescription())
                        .amount(x.getAmount())
                        .imageUrl(url)
                        .deductFromTransaction(x.getDeductFromTransaction())
                        .remarks(x.getUpdateReason())
                        .build();
                components.add(componentDto);
            });
            PilotPayoutWrapperDto payoutWrapperDto = editPilotPayout(pilotPayoutPeriod, pilotPayout.get(),
                    componentList,
                    components,
                    transactionList, actionUserId);

            User pilot = userService.findById(pilotPayout.get().getPilotId());
            PilotPayoutSubPeriodType subPeriodType =
                PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(pilotPayout.get().getPilotPayoutType(),
                    transactionType);
            PilotPayoutMetrics metrics =
                pilotPayoutMetricsService.getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(pilotPayout.get().getPilotPayoutPeriodId(),
                    pilotPayout.get().getPilotId(), subPeriodType);
            // The basic earning is read from the component list returned by the edit, so a
            // BASIC_SALARY amount changed in this request is already reflected.
            PilotPayoutComponent basicSalaryComponent = payoutWrapperDto.getComponentList().stream()
                .filter(x -> x.getComponentName() == ComponentName.BASIC_SALARY).findFirst().orElse(null);
            Double basicEarningAmount = basicSalaryComponent == null ? 0.0d : basicSalaryComponent.getAmount().doubleValue();
            if (basicSalaryComponent != null) {
                // Unlike getPilotPayoutComponents, the flag passed here is true when the payout
                // has more than one transaction of any type.
                Double percentage = pilotPayoutTransactionService.getPercentageOfBasicEarningAmountForTransaction(pilotPayout.get().getPilotPayoutType(),
                        transactionType, transactionList.size() > 1);
                basicEarningAmount = basicEarningAmount * percentage;
            }
            // The amount returned here is the payout's total after the edit, not the total of the
            // transaction of the given type.
            return PilotPayoutComponentConvertor
                    .convertToPilotPayoutDetailsDto(payoutWrapperDto.getPayout().getPilotId(),
                            payoutWrapperDto.getPayout().getPilotPayoutPeriodId(),
                            payoutWrapperDto.getPayout().getTotalAmount(),
                        basicEarningAmount,
                    payoutWrapperDto.getPayout().getId(), pilot,
                            payoutWrapperDto.getComponentList(), metrics);
        }
        return null;
    }

    /**
     * Throws a plain Exception naming the current status unless the transaction is NEW or HOLD.
     * When it returns, it returns true, and callers use it only for the exception. Inside
     * uploadPenalties, this exception rolls back the whole upload.
     */
    private boolean validateAction(PilotPayoutTransaction pilotPayoutTransaction) throws Exception {
        if (pilotPayoutTransaction.getStatus() != PilotPayoutStatus.NEW &&
            pilotPayoutTransaction.getStatus() != PilotPayoutStatus.HOLD) {
            throw new Exception(
                "Cannot edit payoutAmount components. Current pilot payoutAmount transaction is " +
                    pilotPayoutTransaction.getStatus());
        }
        return true;
    }

    /**
     * The payout service first creates or updates the payout and its components, using the
     * payout's own type. Transactions are then created or updated from the component list in the
     * returned wrapper and the caller's existing transactions. This order matters because
     * transactions must be built from the components after the merge.
     */
    @Override
    public PilotPayoutWrapperDto editPilotPayout(PilotPayoutPeriod pilotPayoutPeriod, PilotPayout pilotPayout,
            List<PilotPayoutComponent> componentList,
            List<PilotPayoutComponentDto> componentDtos,
            List<PilotPayoutTransaction> transactions, Long actionUserId) {
        PilotPayoutWrapperDto payoutWrapperDto =
                pilotPayoutService.createAndUpdatePilotPayout(pilotPayout.getPilotId(), pilotPayout, componentList,
                        componentDtos,
                        pilotPayoutPeriod, actionUserId, pilotPayout.getPilotPayoutType());
        if (pilotPayout.getPilotPayoutType().equals(PilotPayoutType.FNF_PAYOUT)) {
            pilotPayoutTransactionService.createAndUpdateTransactions(payoutWrapperDto.getPayout(),
                    payoutWrapperDto.getComponentList(), transactions, actionUserId);
        } else {
            pilotPayoutTransactionService.createAndUpdateTransactions(payoutWrapperDto.getPayout(),
                    payoutWrapperDto.getComponentList(), transactions, actionUserId);
        }
        return payoutWrapperDto;
    }

    /**
     * The name filter is passed as an empty list, so only the categories narrow the query, and
     * null or empty categories return all active components. Payouts with no active components
     * have no key in the result, and an empty query result gives an empty HashMap.
     */
    @Override
    public Map<Long, List<PilotPayoutComponent>> getPayoutIdToComponentsMap(List<Long> payoutIds, List<ComponentCategory> categories) {
        Map<Long, List<PilotPayoutComponent>> result = new HashMap<>();
        List<PilotPayoutComponent> components = getPilotPayoutComponentsByPayoutIdsAndComponentCategories(payoutIds,
                categories, new ArrayList<>());
        if (!CollectionUtils.isEmpty(components)) {
            result = components.stream().collect(Collectors.groupingBy(x -> x.getPilotPayoutId()));
        }
        return result;
    }


    /**
     * Returns every active row of the fixed-component table, with no filter by pilot or payout.
     */
    @Override
    public List<PilotPayoutFixedComponent> getAllPilotFixedComponents() {
        return pilotPayoutFixedComponentRepository.findByIsActiveIsTrue();
    }

    /**
     * Only active components are returned, grouped by payout id. A requested id with no active
     * components has no key, so get returns null for it.
     */
    @Override
    public Map<Long, List<PilotPayoutComponent>> getPilotPayoutComponentsForPayoutIds(List<Long> pilotPayoutIds) {
        List<PilotPayoutComponent> pilotPayoutComponents = pilotPayoutComponentRepository
                .findByPilotPayoutIdInAndIsActiveIsTrue(pilotPayoutIds);
        Map<Long, List<PilotPayoutComponent>> pilotPayoutComponentMap =
                pilotPayoutComponents.stream().collect(Collectors.groupingBy(x -> x.getPilotPayoutId()));
        return pilotPayoutComponentMap;
    }

    /**
     * Single-id form of the same active-component query. It applies no ordering, unlike
     * getPilotPayoutComponentsForPayoutIdOrderByCategory.
     */
    @Override
    public List<PilotPayoutComponent> getPilotPayoutComponentsForPayoutId(Long pilotPayoutId) {
        List<PilotPayoutComponent> pilotPayoutComponents =
                pilotPayoutComponentRepository.findByPilotPayoutIdInAndIsActiveIsTrue(Arrays.asList(pilotPayoutId));
        return pilotPayoutComponents;
    }

    @Override
    public List<PilotPayoutComponent> getPilotPayoutComponentsForPayoutIdOrderByCategory(Long pilotPayoutId) {
        return pilotPayoutComponentRepository.findByPilotPayoutIdAndIsActiveIsTrueOrderByComponentCategory(pilotPayoutId);
    }

    /**
     * Chooses one of four repository queries depending on which filters are non-empty; a null or
     * empty filter means that field is not filtered. For example, categories [REFUND] with names
     * [CARRY_FORWARD_DEDUCTION] takes the last branch, as getPreviousPayoutCarryForwardDeductions
     * does. All four queries return active rows only.
     */
    @Override
    public List<PilotPayoutComponent> getPilotPayoutComponentsByPayoutIdsAndComponentCategories(List<Long> payoutIds,
                                                                                                List<ComponentCategory> componentCategories,
                                                                                                List<ComponentName> componentNames) {
        List<PilotPayoutComponent> pilotPayoutComponents;
        if (CollectionUtils.isEmpty(componentCategories) && CollectionUtils.isEmpty(componentNames)) {
            pilotPayoutComponents = pilotPayoutComponentRepository.findByPilotPayoutIdInAndIsActiveIsTrue(payoutIds);
        } else if (!CollectionUtils.isEmpty(componentCategories) && CollectionUtils.isEmpty(componentNames)) {
            pilotPayoutComponents = pilotPayoutComponentRepository.findByPilotPayoutIdInAndComponentCategoryInAndIsActiveTrue(
                    payoutIds, componentCategories);
        } else if (CollectionUtils.isEmpty(componentCategories) && !CollectionUtils.isEmpty(componentNames)) {
            pilotPayoutComponents = pilotPayoutComponentRepository.findByPilotPayoutIdInAndComponentNameInAndIsActiveTrue(
                    payoutIds, componentNames);
        } else {
            pilotPayoutComponents = pilotPayoutComponentRepository
                    .findByPilotPayoutIdInAndComponentCategoryInAndComponentNameInAndIsActiveTrue(
                            payoutIds, componentCategories, componentNames);
        }
        return pilotPayoutComponents;
    }

    /**
     * A null type returns all active components. Otherwise only active components whose
     * deductFromTransaction equals the type are returned. Either way, results are grouped by
     * payout id and payouts without matches are absent.
     */
    @Override
    public Map<Long, List<PilotPayoutComponent>> getPayoutIdToComponentsMapByTransactionType(List<Long> payoutIds,
        PilotPayoutTransactionType type) {
        List<PilotPayoutComponent> components;
        if (type == null) {
            components = pilotPayoutComponentRepository.findByPilotPayoutIdInAndIsActiveIsTrue(payoutIds);
        } else {
            components =
                pilotPayoutComponentRepository.findByPilotPayoutIdInAndDeductFromTransactionAndIsActiveIsTrue(payoutIds, type);
        }
        return components.stream().collect(Collectors.groupingBy(x -> x.getPilotPayoutId()));
    }

    /**
     * Merges incoming DTOs into the payout's stored components. Each DTO is matched by name,
     * category and description, where two null descriptions count as equal. An unmatched DTO
     * becomes a new component. A matched one is updated when the amount differs, or when a
     * non-null remark or image URL differs. A null remark or image URL in a DTO never clears a
     * stored value.
     */
    @Override
    public List<PilotPayoutComponent> createAndUpdatePayoutBreakup(Long pilotId, PilotPayout pilotPayout,
            List<PilotPayoutComponent> pilotComponents,
            List<PilotPayoutComponentDto> componentDtos, Long actionUserId) {
        // A null or empty list is replaced so new components can be appended. A non-empty list
        // from the caller is mutated in place and returned.
        if (CollectionUtils.isEmpty(pilotComponents)) {
            pilotComponents = new ArrayList<>();
        }
        // The sync step appends stored components missing from the DTOs and, for monthly payouts,
        // sets the carry forward deduction. Every stored component is therefore matched below, and
        // the carry forward amount is compared like any other component.
        componentDtos = syncPilotComponentsList(pilotComponents, componentDtos, pilotPayout.getPilotPayoutType());
        List<PilotPayoutComponent> componentsToSave = new ArrayList<>();
        for (PilotPayoutComponentDto component : componentDtos) {
            Optional<PilotPayoutComponent> salaryComponentWrapper = pilotComponents.stream()
                    .filter(x -> x.getComponentName() == component.getComponentName()
                            && x.getComponentCategory() == component.getComponentCategory()
                            && ((x.getDescription() == null && component.getDescription() == null)
                            || (x.getDescription() != null && x.getDescription().equals(component.getDescription()))))
                    .findFirst();
            PilotPayoutComponent salaryComponent = null;
            if (!salaryComponentWrapper.isPresent()) {
                log.info("Creating new pilot payoutAmount basic earning pilotId :{} :: payoutAmount period id :{}", pilotId,
                        pilotPayout.getPilotPayoutPeriodId());
                salaryComponent = new PilotPayoutComponent();
                salaryComponent.setAmount(component.getAmount());
                salaryComponent.setComponentCategory(component.getComponentCategory());
                salaryComponent.setComponentName(component.getComponentName());
                salaryComponent.setPilotPayoutId(pilotPayout.getId());
                salaryComponent.setImageUrl(component.getImageUrl());
                salaryComponent.setDescription(component.getDescription());
                salaryComponent.setComments(component.getRemarks());
                salaryComponent.setCreatedBy(actionUserId);
                salaryComponent.setLastUpdatedBy(actionUserId);
                salaryComponent.setDeductFromTransaction(component.getDeductFromTransaction());
                // The new component goes into both lists, so it is saved and also counted in the
                // total. Its amount, comments and image URL are copied from the DTO, so the update
                // check below finds no difference and it is saved only once.
                componentsToSave.add(salaryComponent);
                pilotComponents.add(salaryComponent);
            } else {
                salaryComponent = salaryComponentWrapper.get();
            }
            // Double.equals compares values, so a stored 500.0 and an incoming 450.0 trigger an
            // update. An unchanged amount with null remarks and a null image URL leaves the row
            // untouched and unsaved.
            if (!salaryComponent.getAmount().equals(component.getAmount())
                    || ((component.getRemarks() != null) && !component.getRemarks().equals(salaryComponent.getComments()))
                    || ((component.getImageUrl() != null) && !component.getImageUrl().equals(salaryComponent.getImageUrl()))) {
                log.info("Update payoutAmount component pilotId :{} :: payoutAmount id :{}", pilotId, pilotPayout.getId());
                salaryComponent.setAmount(component.getAmount());
                if (component.getRemarks() != null) {
                    salaryComponent.setComments(component.getRemarks());
                }
                if (component.getImageUrl() != null) {
                    salaryComponent.setImageUrl(component.getImageUrl());
                }
                salaryComponent.setLastUpdatedBy(actionUserId);
                componentsToSave.add(salaryComponent);
            }
        }
        // Only created or changed components are written. An empty list is a no-op in save.
        this.save(componentsToSave);
        // The total is built from getAmountForCalc over every merged component, including
        // unchanged ones, and rounded to a whole number with Math.round. A sum of 899.7 becomes
        // 900.0, and halves round up, so -10.5 becomes -10.0.
        Double totalAmount = (double)Math.round(pilotComponents.stream().collect(Collectors.summingDouble(x -> x.getAmountForCalc())).doubleValue());
        // The payout row is written only when the rounded total actually changed.
        if (!pilotPayout.getTotalAmount().equals(totalAmount)) {
            log.info("Update pilot payoutAmount {}", pilotPayout.getId());
            pilotPayout.setTotalAmount(totalAmount);
            pilotPayout.setLastUpdatedBy(actionUserId);
            pilotPayoutService.save(pilotPayout);
        }
        return pilotComponents;
    }

    /**
     * First appends a DTO for each stored component that has no matching DTO by name, category and
     * description, so later steps see the full set. For MONTHLY_PAYOUT, it then recomputes the
     * REFUND/CARRY_FORWARD_DEDUCTION amount over that full set. Components that were not part of
     * this edit still count toward the amount. The same list passed in is changed and returned.
     */
    @Override
    public List<PilotPayoutComponentDto> syncPilotComponentsList(List<PilotPayoutComponent> pilotComponents, List<PilotPayoutComponentDto> componentDtos,
        PilotPayoutType payoutType) {
        for (PilotPayoutComponent component : pilotComponents) {
            Optional<PilotPayoutComponentDto> salaryComponentWrapper = componentDtos.stream()
                    .filter(x -> x.getComponentName() == component.getComponentName()
                            && x.getComponentCategory() == component.getComponentCategory()
                            && ((x.getDescription() == null && component.getDescription() == null)
                            || (x.getDescription() != null && x.getDescription().equals(component.getDescription()))))
                    .findFirst();
            // The copied DTO carries the stored amount and comments but no image URL. When
            // createAndUpdatePayoutBreakup matches it back to the stored row, it causes no update.
            if (!salaryComponentWrapper.isPresent()) {
                PilotPayoutComponentDto salaryComponent = new PilotPayoutComponentDto();
                salaryComponent.setAmount(component.getAmount());
                salaryComponent.setComponentName(component.getComponentName());
                salaryComponent.setComponentCategory(component.getComponentCategory());
                salaryComponent.setUpdatedBy(component.getLastUpdatedBy());
                salaryComponent.setDescription(component.getDescription());
                salaryComponent.setRemarks(component.getComments());
                salaryComponent.setUpdatedOn(component.getLastUpdatedTimestamp());
                salaryComponent.setDeductFromTransaction(component.getDeductFromTransaction());
                componentDtos.add(salaryComponent);
            }
        }

        if (payoutType.equals(PilotPayoutType.MONTHLY_PAYOUT)) {
            Double carryForwardDeduction = calculateCarryForwardDeductionAmount(componentDtos);
            Optional<PilotPayoutComponentDto> salaryComponentWrapper = componentDtos.stream()
                    .filter(x -> x.getComponentName() == ComponentName.CARRY_FORWARD_DEDUCTION
                            && x.getComponentCategory() == ComponentCategory.REFUND)
                    .findFirst();
            if (!salaryComponentWrapper.isPresent()) {
                // A missing carry forward deduction is created on MONTHLY_TRANSACTION_1 with no
                // description, which also matches a stored one with a null description. An
                // existing one only has its amount overwritten, keeping its transaction and other
                // fields.
                componentDtos.add(PilotPayoutComponentDto.builder()
                        .componentName(ComponentName.CARRY_FORWARD_DEDUCTION)
                        .componentCategory(ComponentCategory.REFUND)
                        .amount(carryForwardDeduction)
                        .deductFromTransaction(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)
                        .updatedBy(Constants.SYSTEM_USER).build());
            } else {
                salaryComponentWrapper.get().setAmount(carryForwardDeduction);
            }
        }
        return componentDtos;
    }

    /**
     * Works out, for each transaction type, how much the deductions booked on it exceed what it
     * can pay, and sums these shortfalls. Carry forward deduction components are left out of every
     * sum, so the previous value never feeds into the new one. The first two monthly transactions
     * also get their share of the basic salary added to the amount available.
     */
    private Double calculateCarryForwardDeductionAmount(List<PilotPayoutComponentDto> pilotComponents) {
        Double totalCarryForwardDeduction = 0.0d;

        Optional<PilotPayoutComponentDto> basicSalary  = pilotComponents.stream()
            .filter(x -> x.getComponentName().equals(ComponentName.BASIC_SALARY)).findFirst();

        Double initialPhaseOneAmt = 0.0d;
        Double initialPhaseTwoAmt = 0.0d;
        if (basicSalary.isPresent()) {
            Double basicSalaryAmount = basicSalary.get().getAmount();
            // Both phase shares come from the first BASIC_SALARY DTO found. Without one, both stay
            // 0.0 and each phase covers deductions only from the positive components booked on it.
            initialPhaseOneAmt = basicSalaryAmount * PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1;
            initialPhaseTwoAmt = basicSalaryAmount * PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2;
        }

        // Loops over every transaction type. Types other than MONTHLY_TRANSACTION_1 and
        // MONTHLY_TRANSACTION_2 get no basic salary share, so a deduction on them is covered only
        // by positive components on the same type.
        for (PilotPayoutTransactionType transactionType : PilotPayoutTransactionType.values()) {
            // Add components and deductions are split by the category's isAddComponent flag. A
            // component with no deductFromTransaction is counted under no type.
            Double totalPositiveEarning = pilotComponents.stream()
                    .filter(x -> x.getDeductFromTransaction() != null
                            && x.getDeductFromTransaction().equals(transactionType)
                            && x.getComponentCategory().isAddComponent()
                            && x.getComponentName() != ComponentName.CARRY_FORWARD_DEDUCTION)
                    .collect(Collectors.summingDouble(x -> x.getAmount()));
            totalPositiveEarning = (totalPositiveEarning == null) ? 0.0d : totalPositiveEarning.doubleValue();
            Double totalDeductions = pilotComponents.stream()
                    .filter(x -> x.getDeductFromTransaction() != null && x.getDeductFromTransaction().equals(transactionType)
                            && !x.getComponentCategory().isAddComponent()
                            && x.getComponentName() != ComponentName.CARRY_FORWARD_DEDUCTION)
                    .collect(Collectors.summingDouble(x -> x.getAmount()));
            totalDeductions = (totalDeductions == null) ? 0.0d : totalDeductions.doubleValue();

            // Picks out CASHBOOK deductions on this transaction whose description contains
            // "accident:" or "challan:", compared case-insensitively. This subset is capped below.
            Double accidentChallanCashbookDebit = pilotComponents.stream()
                    .filter(x -> x.getDeductFromTransaction() != null
                            && x.getDeductFromTransaction().equals(transactionType)
                            && x.getComponentCategory().equals(ComponentCategory.DEDUCTION)
                            && x.getComponentName().equals(ComponentName.CASHBOOK)
                            && x.getDescription() != null
                            && (x.getDescription().toLowerCase().contains("accident:")
                            || x.getDescription().toLowerCase().contains("challan:")))
                    .collect(Collectors.summingDouble(x -> x.getAmount()));
            accidentChallanCashbookDebit = (accidentChallanCashbookDebit == null) ? 0.0d : accidentChallanCashbookDebit.doubleValue();
            // accident/challan cashbook debits above 5000 are moved to the carry forward deduction
            if (accidentChallanCashbookDebit > 5000.0d) {
                totalDeductions = totalDeductions - (accidentChallanCashbookDebit - 5000);
                totalCarryForwardDeduction = totalCarryForwardDeduction + (accidentChallanCashbookDebit - 5000);
            }

            Double phaseAmount = totalPositiveEarning;
            switch (transactionType) {
                case MONTHLY_TRANSACTION_1:
                    phaseAmount += initialPhaseOneAmt;
                    break;
                case MONTHLY_TRANSACTION_2:
                    phaseAmount += initialPhaseTwoAmt;
                    break;
            }
            // Any shortfall is carried forward rather than left negative. For example, 3000 of
            // positive components plus a 5000 phase-one share gives 8000. Against 12000 of
            // deductions including 7000 of accident debits, the cap moves 2000 and leaves 10000,
            // so another 2000 is added, for 4000 in total on this transaction.
            if (phaseAmount - totalDeductions < 0.0d) {
                totalCarryForwardDeduction += (totalDeductions - phaseAmount);
            }
        }

        return totalCarryForwardDeduction;
    }

    /**
     * A null or empty list returns without calling the repository.
     */
    @Override
    public void save(List<PilotPayoutComponent> pilotPayoutComponents) {
        if (CollectionUtils.isEmpty(pilotPayoutComponents)) {
            return;
        }
        pilotPayoutComponentRepository.saveAll(pilotPayoutComponents);
    }

    /**
     * A null component returns without calling the repository.
     */
    @Override
    public void save(PilotPayoutComponent pilotPayoutComponent) {
        if (null == pilotPayoutComponent) {
            return;
        }
        pilotPayoutComponentRepository.save(pilotPayoutComponent);
    }

    /**
     * Builds a map from pilot id to that pilot's active carry forward deduction
     * (REFUND/CARRY_FORWARD_DEDUCTION) on a monthly payout of the given period. Only positive
     * amounts are kept. An unknown period id gives an empty map. Two positive carry forward
     * components for the same pilot would make Collectors.toMap throw IllegalStateException.
     */
    @Override
    public Map<Long, PilotPayoutComponent> getPreviousPayoutCarryForwardDeductions(Long previousPilotPeriodId) {
        PilotPayoutPeriod previousPeriod = pilotPayoutPeriodService.getById(previousPilotPeriodId);
        if (null == previousPeriod) {
            return new HashMap<>();
        }
        List<PilotPayout> previousPayouts =
                pilotPayoutService.getPayoutsByPayoutPeriodIdAndPayoutType(previousPeriod.getId(), PilotPayoutType.MONTHLY_PAYOUT);
        List<Long> previousPayoutIds = previousPayouts.stream().map(x -> x.getId()).collect(Collectors.toList());
        List<PilotPayoutComponent> carryForwardDeductions = getPilotPayoutComponentsByPayoutIdsAndComponentCategories(previousPayoutIds,
                Arrays.asList(ComponentCategory.REFUND), Arrays.asList(ComponentName.CARRY_FORWARD_DEDUCTION));
        // Components only know their payout id, so this map from payout id to payout is used to
        // find each component's pilot id.
        Map<Long, PilotPayout> pilotPayoutIdMap =
                previousPayouts.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        Map<Long, PilotPayoutComponent> pilotIdToCarryForwardDeductionMap = carryForwardDeductions
                .stream()
                .filter(x -> x.getAmount() > 0.0d)
                .collect(Collectors.toMap(x -> pilotPayoutIdMap.get(x.getPilotPayoutId()).getPilotId(), x -> x));
        return pilotIdToCarryForwardDeductionMap;
    }

    /**
     * The cast means only CommonsMultipartFile uploads are accepted; any other MultipartFile
     * implementation fails with ClassCastException. The stored name is the original base name, the
     * component name and the current epoch milliseconds, each joined by "_", followed by "." and
     * the original extension. For example, "receipt.pdf" for CASHBOOK becomes
     * "receipt_CASHBOOK_<millis>.pdf". A file with no extension ends with a bare ".".
     */
    @Override
    public String uploadEditReasonFile(MultipartFile document, String fileType, Long payoutId) {
        String currentName = ((CommonsMultipartFile) document).getFileItem().getName();
        String newFileName = FilenameUtils.getBaseName(currentName) + "_" +
                fileType + "_" + DateTime.now().getMillis() + "."
                + FilenameUtils.getExtension(currentName);
        // The folder is the payout id, so every file for one payout shares a prefix in the bucket.
        String folderName = payoutId.toString();
        String url = s3BucketService.uploadDocument(document, pilotPayoutS3ServiceBucketName, folderName,
                newFileName);
        return url;
    }

    /**
     * Sets the transaction id on each component in place and returns the same list. Nothing is
     * saved here, so the caller must persist the components for the link to be stored.
     */
    @Override
    public List<PilotPayoutComponent> mapComponentsToTransaction(List<PilotPayoutComponent> pilotPayoutComponents,
            Long transactionId) {
        pilotPayoutComponents.forEach(component -> component.setPayoutTransactionId(transactionId));
        return pilotPayoutComponents;
    }
}
