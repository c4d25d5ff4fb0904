package com.dortavik.prime.billing.service.split.impl;

import com.google.common.collect.Lists;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.GrNumberLrDateDto;
import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookClientAddressService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.split.ChildSplitChargesService;
import com.dortavik.prime.billing.service.split.ChildSplitCustomFieldService;
import com.dortavik.prime.billing.service.split.SplitRelationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps split children in step with their parent trip book. It reads and writes the charge ratios,
 * custom fields and parent-child relations that tie them together.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  @Autowired
  private TripBookService tripBookService;
  @Autowired
  private SplitRelationService splitRelationService;
  @Autowired
  private ChildSplitCustomFieldService childSplitCustomFieldService;
  @Autowired
  private ChildSplitChargesService childSplitChargesService;
  @Autowired
  private TripBookClientAddressService tripBookClientAddressService;


  /**
   * Returns one DTO per trip returned for the id, with each charge's ratio and the trip's own
   * amount for it. It also carries GR/LR, document names, parent ids and custom fields.
   */
  @Override
  public List<SplitTripDto> getSplitTripDetails(Long tripBookId) {
    List<Long> childrenIds = splitRelationService.getSiblingIds(tripBookId);
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childrenIds);
    List<ChildSplitCharges> chargesForTrips = childSplitChargesService
        .getChargesForTrips(childrenIds);
    List<SplitTripDto> splitTripDtos = Lists.newArrayList();
    // toMap throws IllegalStateException if two charge rows share a tripBookId. Each listed trip
    // is expected to have exactly one row.
    Map<Long, ChildSplitCharges> childSplitChargesMap = chargesForTrips.stream()
        .collect(Collectors.toMap(ChildSplitCharges::getTripBookId, t -> t));
    childTripBooks.forEach(tripBook -> {
      SplitTripDto splitTripDto = new SplitTripDto();
      splitTripDto.setJourneyId(tripBook.getJourneyId());
      ChildSplitCharges childSplitCharges = childSplitChargesMap.get(tripBook.getId());
      // An amount is copied only when its ratio is set. A ratio with no matching detail leaves the
      // amount null.
      if (childSplitCharges.getBasicFreightRatio() != null) {
        splitTripDto.setFreightChargeRatio(childSplitCharges.getBasicFreightRatio());
        if (tripBook.getFreightDetail() != null) {
          splitTripDto.setFreightCharge(tripBook.getFreightDetail().getFreightCharge());
        }
      }
      if (childSplitCharges.getFscRatio() != null) {
        splitTripDto.setFscChargeRatio(childSplitCharges.getFscRatio());
        // The FSC amount is copied only when the detail marks it applicable.
        if (tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail()
            .getApplicability()) {
          splitTripDto.setFscCharge(tripBook.getFuelSurchargeDetail().getFuelSurcharge());
        }
      }
      if (childSplitCharges.getGreenTaxRatio() != null) {
        splitTripDto.setGreenTaxChargeRatio(childSplitCharges.getGreenTaxRatio());
        if (tripBook.getGreenTaxDetail() != null) {
          splitTripDto.setGreenTaxCharge(tripBook.getGreenTaxDetail().getCharges());
        }
      }
      if (childSplitCharges.getGvwSurchargeRatio() != null) {
        splitTripDto.setGvwSurchargeRatio(childSplitCharges.getGvwSurchargeRatio());
        if (tripBook.getGvwSurchargeDetail() != null) {
          splitTripDto.setGvwSurcharge(tripBook.getGvwSurchargeDetail().getCharges());
        }
      }
      if (childSplitCharges.getNoEntryRatio() != null) {
        splitTripDto.setNoEntryChargeRatio(childSplitCharges.getNoEntryRatio());
        if (tripBook.getNoEntryDetail() != null) {
          splitTripDto.setNoEntryCharge(tripBook.getNoEntryDetail().getCharges());
        }
      }
      if (childSplitCharges.getTrackingChargesRatio() != null) {
        splitTripDto.setTrackingChargeRatio(childSplitCharges.getTrackingChargesRatio());
        if (tripBook.getTrackingChargesDetails() != null) {
          splitTripDto.setTrackingCharge(tripBook.getTrackingChargesDetails().getCharges());
        }
      }
      if (childSplitCharges.getDocumentHandlingChargesRatio() != null) {
        splitTripDto
            .setDocumentHandlingChargeRatio(childSplitCharges.getDocumentHandlingChargesRatio());
        if (tripBook.getDocumentHandlingChargesDetails() != null) {
          splitTripDto.setDocumentHandlingCharge(
              tripBook.getDocumentHandlingChargesDetails().getCharges());
        }
      }
      if (childSplitCharges.getBusinessDevelopmentSurchargeRatio() != null) {
        splitTripDto.setBusinessDevelopmentSurchargeRatio(
            childSplitCharges.getBusinessDevelopmentSurchargeRatio());
        if (tripBook.getBusinessDevelopmentSurcharge() != null) {
          splitTripDto
              .setBusinessDevelopmentSurcharge(tripBook.getBusinessDevelopmentSurcharge().getTotal());
        }
      }
      // For list-backed charges the amount is always set once the ratio exists. Null entries are
      // skipped, and an empty list gives zero.
      if (childSplitCharges.getIncidentalRatio() != null) {
        BigDecimal incidentalCharge = BigDecimal.ZERO;
        for (IncidentalChargeDetail incidentalChargeDetail : tripBook.getIncidentalChargeDetails()) {
          if (incidentalChargeDetail.getCharges() != null) {
            incidentalCharge = incidentalCharge.add(incidentalChargeDetail.getCharges());
          }
        }
        splitTripDto.setIncidentalChargeRatio(childSplitCharges.getIncidentalRatio());
        splitTripDto.setIncidentalCharge(incidentalCharge);
      }

      if (childSplitCharges.getLoadingUnloadingRatio() != null) {
        BigDecimal loadingUnloadingCharge = BigDecimal.ZERO;
        for (LoadingUnloadingDetail loadingUnloadingDetail : tripBook.getLoadingUnloadingDetails()) {
          BigDecimal applicableLoadingUnloadingCharge = loadingUnloadingDetail
              .getApplicableLoadingUnloadingCharge();
          if (applicableLoadingUnloadingCharge != null) {
            loadingUnloadingCharge = loadingUnloadingCharge.add(applicableLoadingUnloadingCharge);
          }
        }
        splitTripDto.setLoadingUnloadingChargeRatio(childSplitCharges.getLoadingUnloadingRatio());
        splitTripDto.setLoadingUnloadingCharge(loadingUnloadingCharge);
      }
      if (childSplitCharges.getMultiplePickupDeliveryRatio() != null) {
        splitTripDto.setMultiplePickupDeliveryChargeRatio(
            childSplitCharges.getMultiplePickupDeliveryRatio());
        if (tripBook.getMultiplePickupDeliveryDetail() != null) {
          splitTripDto.setMultiplePickupDeliveryCharge(
              tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge());
        }
      }
      if (childSplitCharges.getOtherRatio() != null) {
        BigDecimal otherCharge = BigDecimal.ZERO;
        for (OtherChargeDetail otherChargeDetail : tripBook.getOtherChargeDetails()) {
          if (otherChargeDetail.getCharges() != null) {
            otherCharge = otherCharge.add(otherChargeDetail.getCharges());
          }
        }
        splitTripDto.setOtherChargeRatio(childSplitCharges.getOtherRatio());
        splitTripDto.setOtherCharge(otherCharge);
      }
      if (childSplitCharges.getDetentionRatio() != null) {
        BigDecimal detentionCharge = BigDecimal.ZERO;

        for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
          if (tripDetentionDetail.getActualDetentionCharges() != null) {
            detentionCharge = detentionCharge.add(tripDetentionDetail.getActualDetentionCharges());
          }
        }
        splitTripDto.setDetentionChargeRatio(childSplitCharges.getDetentionRatio());
        splitTripDto.setDetentionCharge(detentionCharge);
      }
      // The pair is always attached, even when empty. Names match case-sensitively here, and a
      // later entry overwrites an earlier one. LR_DATE must hold a single number, or
      // Long.parseLong throws NumberFormatException.
      GrNumberLrDateDto grNumberLrDateDto = new GrNumberLrDateDto();
      if (tripBook.getMiscellaneousDetails() != null) {
        tripBook.getMiscellaneousDetails().forEach(miscellaneousDetail -> {
          if ("LR_DATE".equals(miscellaneousDetail.getFieldName())
              && miscellaneousDetail.getFieldValue() != null) {
            grNumberLrDateDto.setLrDate(Long.parseLong(miscellaneousDetail.getFieldValue()));
          }
          if ("GR_NUMBER".equals(miscellaneousDetail.getFieldName())
              && miscellaneousDetail.getFieldValue() != null) {
            grNumberLrDateDto.setGrNumber(miscellaneousDetail.getFieldValue());
          }
        });
      }
      splitTripDto.setGrNumberLrDatePair(grNumberLrDateDto);
      List<String> documentNames = new ArrayList<>();
      tripBook.getScannedDocumentDetails().forEach(scannedDocumentDetail -> {
        documentNames.add(scannedDocumentDetail.getDocumentName());
      });
      splitTripDto.setDocumentNames(documentNames);

      // The parent is looked up separately for every trip, costing two extra reads per DTO.
      Long parentTripBookId = splitRelationService.getParentId(tripBook.getId());
      TripBook parentTripBook = tripBookService.getTripBookEntryById(parentTripBookId);
      splitTripDto.setParentTripBookId(parentTripBookId);
      splitTripDto.setParentJourneyId(parentTripBook.getJourneyId());
      splitTripDto.setTripBookId(tripBook.getId());
      List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldService
          .getByTripBookId(tripBook.getId());
      // With no custom fields the list is left unset rather than empty.
      if (CollectionUtils.isNotEmpty(childSplitCustomFields)) {
        List<SplitCustomFieldDto> splitCustomFieldDtos = new ArrayList<>();
        childSplitCustomFields.forEach(childSplitCustomField -> {
          SplitCustomFieldDto splitCustomFieldDto = SplitCustomFieldDto.builder()
              .fieldName(childSplitCustomField.getFieldName())
              .fieldType(childSplitCustomField.getFieldType())
              .fieldValue(childSplitCustomField.getFieldValue())
              .isSplitBasis(childSplitCustomField.getIsSplitBasis()).build();
          splitCustomFieldDtos.add(splitCustomFieldDto);
        });
        splitTripDto.setSplitCustomFieldDtoList(splitCustomFieldDtos);
      }
      splitTripDtos.add(splitTripDto);
    });
    return splitTripDtos;
  }

  @Override
  @Transactional
  public void updateChildren(Long parentTripBookId) {
    TripBook parentTripBook = tripBookService.getTripBookEntryById(parentTripBookId);
    // A missing or non-parent trip book is a silent no-op, not an error.
    if (parentTripBook == null || !TripSplitType.PARENT.equals(parentTripBook.getTripSplitType())) {
      return;
    }
    List<Long> childTripBookIds = splitRelationService.getChildrenIds(parentTripBookId);
    List<TripBook> childrenTrips = tripBookService.getTripBookEntriesById(childTripBookIds);
    // Every child is checked before anything is written. One billed or in-progress child aborts
    // the whole refresh with no child changed.
    if (childrenTrips.stream().anyMatch(child ->
        TripBookStatus.BILLED.equals(child.getTripBookStatus())
            || TripBookStatus.BILLING_IN_PROGRESS.equals(child.getTripBookStatus()))) {
      throw new PrimeBillingException(
          "Children tripbook(s) are either BILLED or BILLING_IN_PROGRESS");
    }
    updateChildren(parentTripBook, null, null, null);
  }

  @Override
  public void updateChildren(
      TripBook updatedParentTripBook,
      List<String> newDocumentNames,
      List<CustomField> newPodFields,
      List<CustomField> newClientFields) {
    List<Long> childrenTripBookIds = splitRelationService
        .getChildrenIds(updatedParentTripBook.getId());
    List<TripBook> childrenTripBooks = tripBookService.getTripBookEntriesById(childrenTripBookIds);
    List<ChildSplitCharges> childSplitChargesList = childSplitChargesService
        .getChargesForTrips(childrenTripBookIds);
    Map<Long, ChildSplitCharges> childSplitChargesMap = childSplitChargesList.stream()
        .collect(Collectors.toMap(ChildSplitCharges::getTripBookId, Function.identity()));
    List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldService
        .getByTripBookIds(childrenTripBookIds);
    // Trips with no custom fields get no key in this map.
    Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap = childSplitCustomFields
        .stream().collect(Collectors
            .groupingBy(ChildSplitCustomField::getTripBookId, HashMap::new,
                Collectors.toCollection(ArrayList::new)));
    // Totals are built once from all children before any child is changed, so every child is
    // scaled against the same totals.
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMap(
        childSplitChargesList, childTripBookVsSplitCustomFieldsMap);
    childrenTripBooks.forEach(childTripBook -> {
      TripBook childTripBookUpdated = updateChildAsCopy(updatedParentTripBook,
          childTripBook, newDocumentNames, newPodFields, newClientFields);
      filterActiveSubcomponents(childTripBookUpdated);
      ChildSplitCharges childSplitCharges = childSplitChargesMap
          .get(childTripBookUpdated.getId());
      // This throws mid-loop, so children handled earlier in the loop have already been saved in
      // this call.
      if (childSplitCharges == null) {
        throw new PrimeBillingException(
            "Child Split charge ratio not found for Child TripBook["
                + childTripBookUpdated.getId() + "]");
      }
      updateChargesInChildTripBook(updatedParentTripBook, childTripBookUpdated,
          childSplitCharges,
          chargeToTotalRatioMap, childTripBookVsSplitCustomFieldsMap);
      // The order matters. The address is set on the saved child, and the child is then reloaded
      // so preProcessAndSave works on the persisted collections.
      childTripBookUpdated = tripBookService.save(childTripBookUpdated);
      tripBookClientAddressService.setClientAddress(childTripBookUpdated, updatedParentTripBook);
      //Again get child tripbook to process all collections
      childTripBookUpdated = tripBookService
          .getTripBookEntryById(childTripBookUpdated.getId());
      tripBookService.preProcessAndSave(childTripBookUpdated);
    });
  }

  @Override
  public TripBook getParentForChildId(Long childId) {
    Long parentId = splitRelationService.getParentId(childId);
    return tripBookService.getTripBookEntryById(parentId);
  }

  @Override
  public List<TripBook> getChildsForParentId(Long parentId) {
    List<Long> childrenIds = splitRelationService.getChildrenIds(parentId);
    // Unlike the other lookups here, an empty child list is an error rather than an empty result.
    if (CollectionUtils.isEmpty(childrenIds)) {
      throw new PrimeBillingException(
          "No children found for parent tripBookId[" + parentId + "]");
    }
    return tripBookService.getTripBookEntriesById(childrenIds);
  }

  @Override
  @Transactional
  public void deleteChildren(Long parentTripBookId) {
    List<Long> childrenIds = splitRelationService.getChildrenIds(parentTripBookId);
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childrenIds);
    childTripBooks.forEach(ctb -> {
      ctb.setIsActive(false);
    });
    tripBookService.save(childTripBooks);
    childSplitChargesService.deleteCharges(childrenIds);
    childSplitCustomFieldService.deleteCustomFields(childrenIds);
    splitRelationService.removeSplitRelation(parentTripBookId);
  }

  @Override
  @Transactional
  @Locks(
      @Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0]}")
  )
  public void combineChildTripBooks(List<Long> childTripBookIds) {
    if (CollectionUtils.isEmpty(childTripBookIds)) {
      throw new PrimeBillingException("No children provided to merge.");
    }
    Iterator<Long> childIterator = childTripBookIds.iterator();
    // The parent is taken from the first id only. The two subset checks below ensure every other
    // id shares it.
    Long parentId = splitRelationService.getParentId(childIterator.next());
    TripBook parentTripBook = tripBookService.getTripBookEntryById(parentId);
    List<Long> childrenIds = splitRelationService.getChildrenIds(parentId);
    // Together the two checks require the input to match the parent's children exactly, in any
    // order. With children [1,2,3], input [1,2] fails the first check, and [1,2,3,4] fails the
    // second. subtract keeps cardinality, so [1,2,3,3] also fails the second check.
    if (CollectionUtils.isNotEmpty(CollectionUtils.subtract(childrenIds, childTripBookIds))) {
      throw new PrimeBillingException("Please select all children before merging.");
    }
    if (CollectionUtils.isNotEmpty(CollectionUtils.subtract(childTripBookIds, childrenIds))) {
      throw new PrimeBillingException("Selected tripbooks do not belong to the same parent.");
    }
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childTripBookIds);
    // Every failure here is thrown before the save below, so no deactivated child is persisted
    // when any child is rejected.
    childTripBooks.forEach(ctb -> {
      if (TripBookStatus.BILLED.equals(ctb.getTripBookStatus()) || TripBookStatus.BILLING_IN_PROGRESS
          .equals(ctb.getTripBookStatus())) {
        throw new PrimeBillingException(
            "Child Trip Book with ID[" + ctb.getId() + "] is either Billed/Billing in progress.");
      }
      if (TripBookStatus.EXCLUDED.equals(ctb.getTripBookStatus())) {
        throw new PrimeBillingException("Child Trip Book with ID[" + ctb.getId()
            + "] is Excluded.Please unexclude all children and combine.");
      }
      ctb.setIsActive(false);
    });
    tripBookService.save(childTripBooks);

    childSplitChargesService.deleteCharges(childTripBookIds);
    childSplitCustomFieldService.deleteCustomFields(childTripBookIds);
    splitRelationService.removeSplitRelation(parentId);
    // The client address is reset after the relation is gone, so the parent is treated as unsplit.
    tripBookClientAddressService.setClientAddress(parentTripBook);

    // The parent is reloaded after the address change. It is then forced back to DATA_MISSING and
    // unsplit before preprocessing.
    parentTripBook = tripBookService.getTripBookEntryById(parentTripBook.getId());
    parentTripBook.setTripBookStatus(TripBookStatus.DATA_MISSING);
    parentTripBook.setTripSplitType(TripSplitType.NONE);
    tripBookService.preProcessAndSave(parentTripBook);
  }

  @Override
  @Transactional(readOnly = true)
  public List<GrNumberLrDateDto> getGrNumberLrDatePair(Long tripBookId) {
    List<GrNumberLrDateDto> grNumberLrDateDtos = Lists.newArrayList();
    TripBook parentTripBook = tripBookService.getTripBookEntryById(tripBookId);
    // The trip book must exist and its details list must be non-null, since both are dereferenced
    // directly.
    List<MiscellaneousDetail> miscellaneousDetails = parentTripBook.getMiscellaneousDetails();
    List<String> lrDateString = Lists.newArrayList();
    List<String> grNumbers = Lists.newArrayList();
    // Names match ignoring case, and the last matching entry wins.
    for (MiscellaneousDetail details : miscellaneousDetails) {
      if ("LR_DATE".equalsIgnoreCase(details.getFieldName())
          && StringUtils.isNotEmpty(details.getFieldValue())) {
        // Values are split on commas without trimming. String.split keeps interior empty pieces,
        // so "1,,2" yields an empty string that Long.parseLong rejects.
        lrDateString = Arrays.asList(details.getFieldValue().split(","));
      }
      if ("GR_NUMBER".equalsIgnoreCase(details.getFieldName())
          && StringUtils.isNotEmpty(details.getFieldValue())) {
        grNumbers = Arrays.asList(details.getFieldValue().split(","));
      }
    }
    // If either list is missing, the result is empty even when the other has values.
    if (CollectionUtils.isEmpty(lrDateString) || CollectionUtils.isEmpty(grNumbers)) {
      return grNumberLrDateDtos;
    }
    // pair values by position, up to the shorter of the two lists
    int maxIndexToIterate = lrDateString.size() > grNumbers.size() ? grNumbers.size()
        : lrDateString.size();
    // LR_DATE "100,200,300" with GR_NUMBER "A,B" gives two pairs: (100, A) and (200, B).
    for (int index = 0; index < maxIndexToIterate; ++index) {
      grNumberLrDateDtos.add(GrNumberLrDateDto.builder()
          .lrDate(Long.parseLong(lrDateString.get(index)))
          .grNumber(grNumbers.get(index)).build());
    }
    return grNumberLrDateDtos;
  }

}
