package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.cms.constants.TripType;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.prime.billing.converter.impl.FuelLinkageSlabConverter;
import com.dortavik.prime.billing.converter.impl.TripSplitCustomFieldsConverter;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.MergedTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.MergedTripBookRepository;
import com.dortavik.prime.billing.service.TripBookClientAddressService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.TripBookSplitHelperService;
import com.dortavik.prime.billing.service.split.ChildSplitChargesService;
import com.dortavik.prime.billing.service.split.ChildSplitCustomFieldService;
import com.dortavik.prime.billing.service.split.SplitRelationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import com.dortavik.prime.billing.service.split.TripSplitCustomFieldService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Splits a trip book into child trip books and updates existing splits. Both entry points lock on
 * the trip book id passed first and run in one transaction.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  private static final Logger log = LoggerFactory.getLogger(TripBookSplitServiceImpl.class);

  // keys of the charge to total ratio map
  private static final String FREIGHT_RATIO_TOTAL = "FREIGHT_RATIO_TOTAL";
  private static final String FSC_RATIO_TOTAL = "FSC_RATIO_TOTAL";
  private static final String GREEN_TAX_RATIO_TOTAL = "GREEN_TAX_RATIO_TOTAL";
  private static final String NO_ENTRY_RATIO_TOTAL = "NO_ENTRY_RATIO_TOTAL";
  private static final String GVW_RATIO_TOTAL = "GVW_RATIO_TOTAL";
  private static final String INCIDENTAL_RATIO_TOTAL = "INCIDENTAL_RATIO_TOTAL";
  private static final String LOADING_UNLOADING_RATIO_TOTAL = "LOADING_UNLOADING_RATIO_TOTAL";
  private static final String MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL = "MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL";
  private static final String OTHER_RATIO_TOTAL = "OTHER_RATIO_TOTAL";
  private static final String DETENTION_RATIO_TOTAL = "DETENTION_RATIO_TOTAL";
  private static final String TRACKING_RATIO_TOTAL = "TRACKING_RATIO_TOTAL";
  private static final String DOCUMENT_HANDLING_RATIO_TOTAL = "DOCUMENT_HANDLING_RATIO_TOTAL";
  private static final String BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL = "BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL";
  private static final String DEFAULT_RATIO_TOTAL = "DEFAULT_RATIO_TOTAL";
  // display names of the charges
  private static final String FREIGHT_CHARGE_DISPLAY_VALUE = "Base Freight";
  private static final String FSC_DISPLAY_VALUE = "Fuel Surcharge";
  private static final String GREEN_TAX_CHARGE_DISPLAY_VALUE = "Green Tax";
  private static final String NO_ENTRY_CHARGE_DISPLAY_VALUE = "No Entry Charge";
  private static final String GVW_CHARGE_DISPLAY_VALUE = "GVW Surcharge";
  private static final String INCIDENTAL_CHARGE_DISPLAY_VALUE = "Incidental Charges";
  private static final String LOADING_UNLOADING_CHARGE_DISPLAY_VALUE = "Loading Unloading Charges";
  private static final String MULTIPLE_PICKUP_DELIVERY_CHARGE_DISPLAY_VALUE = "Multiple Pickup Delivery Charge";
  private static final String OTHER_CHARGE_DISPLAY_VALUE = "Other Charges";
  private static final String DETENTION_CHARGE_DISPLAY_VALUE = "Detention Charges";
  private static final String TRACKING_CHARGE_DISPLAY_VALUE = "Tracking Charges";
  private static final String DOCUMENT_HANDLING_CHARGE_DISPLAY_VALUE = "Document Handling Charges";
  private static final String BUSINESS_DEVELOPMENT_SURCHARGE_DISPLAY_VALUE = "Business Development Surcharge";
  // field keys of the charges
  private static final String FREIGHT_CHARGE_KEY = "freightCharge";
  private static final String FSC_KEY = "fscCharge";
  private static final String GREEN_TAX_CHARGE_KEY = "greenTaxCharge";
  private static final String NO_ENTRY_CHARGE_KEY = "noEntryCharge";
  private static final String GVW_CHARGE_KEY = "gvwCharge";
  private static final String INCIDENTAL_CHARGE_KEY = "incidentalCharge";
  private static final String LOADING_UNLOADING_CHARGE_KEY = "loadingUnloadingCharge";
  private static final String MULTIPLE_PICKUP_DELIVERY_CHARGE_KEY = "multiplePickupDeliveryCharge";
  private static final String OTHER_CHARGE_KEY = "otherCharge";
  private static final String DETENTION_CHARGE_KEY = "detentionCharge";
  private static final String TRACKING_CHARGE_KEY = "trackingCharge";
  private static final String DOCUMENT_HANDLING_CHARGE_KEY = "documentHandlingCharge";
  private static final String BUSINESS_DEVELOPMENT_SURCHARGE_KEY = "businessDevelopmentSurcharge";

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
  @Autowired
  private TripSplitCustomFieldService tripSplitCustomFieldService;
  @Autowired
  private TripSplitCustomFieldsConverter tripSplitCustomFieldsConverter;
  @Autowired
  private TripBookSplitHelperService tripBookSplitHelperService;
  @Autowired
  private MergedTripBookRepository mergedTripBookRepository;
  @Autowired
  private FuelLinkageSlabConverter fuelLinkageSlabConverter;

  /**
   * Creates one child trip book per DTO under the given parent. The parent must be editable and
   * must not be a round trip, a child, merged or already a parent.
   */
  @Override
  @Transactional
  @Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0]}"))
  public void splitTrips(Long tripBookId, List<SplitTripDto> splitTripDtos) {
    TripBook parentTripBook = tripBookService.getTripBookEntryById(tripBookId);
    tripBookService.isTripBookEditable(parentTripBook);
    validateSplitTripRequest(parentTripBook.getTripClientCode(), splitTripDtos);
    if (TripType.ROUND_TRIP.equals(parentTripBook.getRouteType())) {
      throw new PrimeBillingException(
          "TripBook with ID[" + parentTripBook.getId().toString() + "] is Round trip.Can't split.");
    }
    if (TripSplitType.CHILD.equals(parentTripBook.getTripSplitType())) {
      throw new PrimeBillingException(
          "TripBook with ID[" + parentTripBook.getId().toString() + "] is already split.Can't split.");
    }
    // The same single id is passed as both forward and return ids, so an active merge on either
    // side blocks the split.
    List<Long> tripBookIds = Arrays.asList(tripBookId);
    List<MergedTripBook> mergedTripBooks = mergedTripBookRepository
        .findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(tripBookIds, tripBookIds);
    if (!CollectionUtils.isEmpty(mergedTripBooks)) {
      throw new PrimeBillingException("TripBook with ID[" + tripBookId.toString() + "] is merged.Can't split.");
    }
    // Every rejection comes before the first save, so a refused split writes nothing.
    if (TripSplitType.PARENT.equals(parentTripBook.getTripSplitType())) {
      throw new PrimeBillingException("Already Split");
    }
    // The parent is marked before any child exists. Under the lock, a repeat call for the same id
    // then fails the PARENT check above.
    parentTripBook.setTripSplitType(TripSplitType.PARENT);
    parentTripBook = tripBookService.save(parentTripBook);
    // Built once from the whole DTO list before the loop, so every child is charged against the
    // same totals.
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMapFromSplitDTO(splitTripDtos);
    for (
        SplitTripDto splitTripDto : splitTripDtos) {
      TripBook childTripBook = new TripBook();
      updateTripBookDetail(parentTripBook, childTripBook);
      // Cleared after the copy so the save creates the child as its own row rather than writing to
      // the parent's id.
      childTripBook.setId(null);
      childTripBook.setJourneyId(splitTripDto.getJourneyId());
      // The planning id takes the journey id as well.
      childTripBook.setPlanningId(splitTripDto.getJourneyId());
      childTripBook.setTripSplitType(TripSplitType.CHILD);
      // This first save gives the child an id before its sub-components and split relation are
      // created.
      childTripBook = tripBookService.save(childTripBook);
      updateAllSubComponent(parentTripBook, childTripBook, splitTripDto);
      childTripBook = updateChargesInChildTripBook(parentTripBook, childTripBook, splitTripDto, chargeToTotalRatioMap);
      // Saved again to persist the charges set on the line above.
      childTripBook = tripBookService.save(childTripBook);
      createSplitChild(parentTripBook, childTripBook, splitTripDto);
      tripBookClientAddressService.setClientAddress(childTripBook, parentTripBook);
      // Re-read so the final pre-processing sees the state after the client address was set.
      childTripBook = tripBookService.getTripBookEntryById(childTripBook.getId());
      tripBookService.preProcessAndSave(childTripBook);
    }
  }

  /**
   * Recomputes charges, split charges and custom fields for existing children named by trip book
   * id in the DTOs. The lock covers only the parent id.
   */
  @Override
  @Transactional
  @Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0]}"))
  public void updateSplitTrips(Long tripBookId, List<SplitTripDto> splitTripDtos) {
    TripBook parentTripBook = tripBookService.getTripBookEntryById(tripBookId);
    tripBookService.isTripBookEditable(parentTripBook);
    // validate split trip request
    validateSplitTripRequest(parentTripBook.getTripClientCode(), splitTripDtos);
    // fetch child trip books
    List<Long> childTripBookIds = splitTripDtos.stream().map(SplitTripDto::getTripBookId)
        .collect(Collectors.toList());
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childTripBookIds);
    // One non-editable child fails the whole request before any mutation is built.
    childTripBooks.forEach(childTripBook -> tripBookService.isTripBookEditable(childTripBook));
    // compute charge to total ratio map
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMapFromSplitDTO(splitTripDtos);
    // map child trip books by id
    Map<Long, TripBook> childTripBookMap = childTripBooks.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    // fetch child split charges
    List<ChildSplitCharges> childSplitChargesList = childSplitChargesService.getChargesForTrips(childTripBookIds);
    // toMap throws IllegalStateException if two charge rows share a trip book id, so each child
    // must have exactly one.
    Map<Long, ChildSplitCharges> childSplitChargesMap = childSplitChargesList.stream()
        .collect(Collectors.toMap(ChildSplitCharges::getTripBookId, Function.identity()));
    // fetch child custom fields
    List<ChildSplitCustomField> allChildSplitCustomFields = childSplitCustomFieldService
        .getByTripBookIds(childTripBookIds);
    // Grouped into lists because a child can have several custom fields. A child with none is
    // rejected below.
    Map<Long, List<ChildSplitCustomField>> childSplitCustomFieldMap = allChildSplitCustomFields.stream()
        .collect(Collectors.groupingBy(ChildSplitCustomField::getTripBookId, HashMap::new,
            Collectors.toCollection(ArrayList::new)));
    // init list to store split trip request's mutations to execute at the end
    List<TripBook> childTripBooksToUpdate = new ArrayList<>();
    List<ChildSplitCharges> childSplitChargesToUpdate = new ArrayList<>();
    List<ChildSplitCustomField> childSplitCustomFieldsToUpdate = new ArrayList<>();
    // update split trips for all children split trips
    splitTripDtos.forEach(splitTripDto -> {
      // update child split trip
      TripBook childTripBook = childTripBookMap.get(splitTripDto.getTripBookId());
      // Also rejects ids that the fetch did not return, for example an id that is not a trip book.
      if (childTripBook == null)
        throw new PrimeBillingException("Children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      childTripBook = updateChargesInChildTripBook(parentTripBook, childTripBook, splitTripDto, chargeToTotalRatioMap);
      childTripBooksToUpdate.add(childTripBook);
      // update split trip charges
      ChildSplitCharges childSplitCharges = childSplitChargesMap.get(splitTripDto.getTripBookId());
      if (childSplitCharges == null)
        throw new PrimeBillingException(
            "ChildSplitCharges for children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      updateChildSplitCharges(childSplitCharges, splitTripDto);
      childSplitChargesToUpdate.add(childSplitCharges);
      // update child split custom field
      List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldMap.get(splitTripDto.getTripBookId());
      if (CollectionUtils.isEmpty(childSplitCustomFields))
        throw new PrimeBillingException(
            "ChildSplitCustomFields for children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      List<ChildSplitCustomField> childSplitCustomFieldsUpdated = updateChildSplitCustomField(childSplitCustomFields,
          splitTripDto);
      childSplitCustomFieldsToUpdate.addAll(childSplitCustomFieldsUpdated);
    });
    // save all split trip mutations
    tripBookService.save(childTripBooksToUpdate);
    childSplitChargesService.save(childSplitChargesToUpdate);
    childSplitCustomFieldService.save(childSplitCustomFieldsToUpdate);
  }

}
