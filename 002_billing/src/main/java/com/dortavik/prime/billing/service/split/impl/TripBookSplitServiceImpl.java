package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.cms.constants.TripType;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.prime.billing.entity.mysql.base.BaseEntity;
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
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.DocumentNameDto;
import com.dortavik.prime.billing.dto.GrNumberLrDateDto;
import com.dortavik.prime.billing.dto.SplitCustomFieldDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookChargeDto;
import com.dortavik.prime.billing.dto.tripbook.split.TripSplitCustomFieldsDto;
import com.dortavik.prime.billing.entity.mysql.BusinessDevelopmentSurcharge;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;
import com.dortavik.prime.billing.entity.mysql.DocumentHandlingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GVWSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;
import com.dortavik.prime.billing.entity.mysql.NoEntryDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TrackingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.google.common.collect.Lists;
import java.io.Serializable;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Spring service bean; apart from the constants it holds only injected collaborators, so all state
 * it works on is loaded from and saved through those services within each call.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  /**
   * Used only to warn when a split-basis field value cannot be parsed as a number during request
   * validation.
   */
  private static final Logger log = LoggerFactory.getLogger(TripBookSplitServiceImpl.class);

  // keys of the charge to total ratio map
  private static final String FREIGHT_RATIO_TOTAL = "FREIGHT_RATIO_TOTAL";
  /**
   * Key under which the summed fuel surcharge ratios of all children are held; a zero sum under
   * any such key sends that charge to the default split-basis ratio.
   */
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
  /**
   * Key for the sum of every child's split-basis custom field value, the divisor used whenever a
   * charge's own ratio total is zero.
   */
  private static final String DEFAULT_RATIO_TOTAL = "DEFAULT_RATIO_TOTAL";
  // display names of the charges
  private static final String FREIGHT_CHARGE_DISPLAY_VALUE = "Base Freight";
  /**
   * Display label paired with the fsc key in the charge list returned to callers.
   */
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
  /**
   * Charge key the client sends back to identify the fuel surcharge line in the charge list.
   */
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

  /**
   * Loads, saves, checks editability of and post-processes trip books; nearly every public method
   * here goes through it.
   */
  @Autowired
  private TripBookService tripBookService;
  /**
   * Holds the parent-to-child links; parent, children and sibling lookups all come from it.
   */
  @Autowired
  private SplitRelationService splitRelationService;
  /**
   * Stores the per-child custom field values, including the one flagged as split basis that drives
   * the default ratio.
   */
  @Autowired
  private ChildSplitCustomFieldService childSplitCustomFieldService;
  /**
   * Stores one ChildSplitCharges row per child with that child's ratio for each charge type.
   */
  @Autowired
  private ChildSplitChargesService childSplitChargesService;
  /**
   * Sets the client address on a trip book, either copied from a parent or recomputed for a single
   * trip book.
   */
  @Autowired
  private TripBookClientAddressService tripBookClientAddressService;
  /**
   * Holds each client's configured split custom field definitions, used to validate requests and
   * to decide whether splitting is enabled.
   */
  @Autowired
  private TripSplitCustomFieldService tripSplitCustomFieldService;
  @Autowired
  private TripSplitCustomFieldsConverter tripSplitCustomFieldsConverter;
  @Autowired
  private TripBookSplitHelperService tripBookSplitHelperService;
  /**
   * Consulted only to refuse splitting a trip book that takes part in an active merge.
   */
  @Autowired
  private MergedTripBookRepository mergedTripBookRepository;
  /**
   * Turns the parent fuel surcharge slabs into the slab values set on a child's fuel surcharge
   * detail.
   */
  @Autowired
  private FuelLinkageSlabConverter fuelLinkageSlabConverter;

  /**
   * Serialised per parent by a distributed lock keyed on the first argument, the parent id, so two
   * concurrent splits of one trip book cannot both pass the PARENT check. Runs in one transaction,
   * so an unchecked PrimeBillingException thrown for any child rolls back the parent's PARENT mark
   * and all children created before it.
   */
  @Override
  @Transactional
  @Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0]}"))
  public void splitTrips(Long tripBookId, List<SplitTripDto> splitTripDtos) {
    // The editability call's result is not used, so it takes effect only if it throws for a locked
    // or billed trip book.
    TripBook parentTripBook = tripBookService.getTripBookEntryById(tripBookId);
    tripBookService.isTripBookEditable(parentTripBook);
    // Validation runs before any write, so a rejected request leaves the parent and its relations
    // untouched.
    validateSplitTripRequest(parentTripBook.getTripClientCode(), splitTripDtos);
    // Round trips are refused outright; only one-way trips can be split.
    if (TripType.ROUND_TRIP.equals(parentTripBook.getRouteType())) {
      throw new PrimeBillingException(
          "TripBook with ID[" + parentTripBook.getId().toString() + "] is Round trip.Can't split.");
    }
    // A child cannot itself be split, which keeps splits one level deep.
    if (TripSplitType.CHILD.equals(parentTripBook.getTripSplitType())) {
      throw new PrimeBillingException(
          "TripBook with ID[" + parentTripBook.getId().toString() + "] is already split.Can't split.");
    }
    // The same single id is passed for both sides of the query, so a merge in which this trip book
    // is either the forward or the return trip blocks the split.
    List<Long> tripBookIds = Arrays.asList(tripBookId);
    List<MergedTripBook> mergedTripBooks = mergedTripBookRepository
        .findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(tripBookIds, tripBookIds);
    if (!CollectionUtils.isEmpty(mergedTripBooks)) {
      throw new PrimeBillingException("TripBook with ID[" + tripBookId.toString() + "] is merged.Can't split.");
    }
    // Checked after the merge test, so a trip book that is both merged and split reports the merge
    // error first.
    if (TripSplitType.PARENT.equals(parentTripBook.getTripSplitType())) {
      throw new PrimeBillingException("Already Split");
    }
    // The parent is flagged and saved before any child is built, so the saved instance returned by
    // save is the source every child copies from.
    parentTripBook.setTripSplitType(TripSplitType.PARENT);
    parentTripBook = tripBookService.save(parentTripBook);
    // Ratio totals are summed once across all requested children, because each child's share
    // divides by the total over every child, not just itself.
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMapFromSplitDTO(splitTripDtos);
    for (
        SplitTripDto splitTripDto : splitTripDtos) {
      // Header fields are copied first and the id cleared afterwards, so the save below always
      // inserts a new row rather than touching the parent.
      TripBook childTripBook = new TripBook();
      updateTripBookDetail(parentTripBook, childTripBook);
      childTripBook.setId(null);
      // The journey id also serves as the planning id of the new child.
      childTripBook.setJourneyId(splitTripDto.getJourneyId());
      childTripBook.setPlanningId(splitTripDto.getJourneyId());
      childTripBook.setTripSplitType(TripSplitType.CHILD);
      // Saved before sub-components are attached so the child has an id that the copied details,
      // the split records and the relation can point at.
      childTripBook = tripBookService.save(childTripBook);
      // Sub-components are copied at the parent's full amounts here; the next call scales them
      // down to this child's share.
      updateAllSubComponent(parentTripBook, childTripBook, splitTripDto);
      // Prorates charges in place using this DTO's ratios and the totals computed above; returns
      // the same child instance with totalCharges set.
      childTripBook = updateChargesInChildTripBook(parentTripBook, childTripBook, splitTripDto, chargeToTotalRatioMap);
      childTripBook = tripBookService.save(childTripBook);
      // Writes this child's custom field values, its ratio row and the parent-child relation; all
      // three need the child id assigned by the earlier save.
      createSplitChild(parentTripBook, childTripBook, splitTripDto);
      tripBookClientAddressService.setClientAddress(childTripBook, parentTripBook);
      // Reloaded so that preProcessAndSave sees collections as persisted rather than the in-memory
      // lists built above.
      childTripBook = tripBookService.getTripBookEntryById(childTripBook.getId());
      tripBookService.preProcessAndSave(childTripBook);
    }
  }

  /**
   * Changes the ratios and custom field values of children that already exist; every DTO must
   * carry the tripBookId of an existing child. Only charges are recomputed from the parent;
   * sub-components are not re-copied. Locked on the parent id like splitTrips.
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
    // Every referenced child must also be editable, checked before any change is made.
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childTripBookIds);
    childTripBooks.forEach(childTripBook -> tripBookService.isTripBookEditable(childTripBook));
    // compute charge to total ratio map
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMapFromSplitDTO(splitTripDtos);
    // map child trip books by id
    Map<Long, TripBook> childTripBookMap = childTripBooks.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    // fetch child split charges
    List<ChildSplitCharges> childSplitChargesList = childSplitChargesService.getChargesForTrips(childTripBookIds);
    // One ratio row per child is assumed; two rows for the same trip book would make toMap throw.
    Map<Long, ChildSplitCharges> childSplitChargesMap = childSplitChargesList.stream()
        .collect(Collectors.toMap(ChildSplitCharges::getTripBookId, Function.identity()));
    // fetch child custom fields
    List<ChildSplitCustomField> allChildSplitCustomFields = childSplitCustomFieldService
        .getByTripBookIds(childTripBookIds);
    // Groups the stored custom field rows by child id so each DTO can be matched to its own
    // fields.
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
      if (childTripBook == null)
        throw new PrimeBillingException("Children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      // Charges are always scaled from the parent's amounts, not from the child's current ones, so
      // repeated updates do not compound rounding or earlier shares.
      childTripBook = updateChargesInChildTripBook(parentTripBook, childTripBook, splitTripDto, chargeToTotalRatioMap);
      childTripBooksToUpdate.add(childTripBook);
      // update split trip charges
      ChildSplitCharges childSplitCharges = childSplitChargesMap.get(splitTripDto.getTripBookId());
      if (childSplitCharges == null)
        throw new PrimeBillingException(
            "ChildSplitCharges for children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      // Overwrites every stored ratio with the request's values, including nulls, so a ratio
      // dropped from the request is cleared.
      updateChildSplitCharges(childSplitCharges, splitTripDto);
      childSplitChargesToUpdate.add(childSplitCharges);
      // update child split custom field
      List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldMap.get(splitTripDto.getTripBookId());
      if (CollectionUtils.isEmpty(childSplitCustomFields))
        throw new PrimeBillingException(
            "ChildSplitCustomFields for children TripBook with id[" + splitTripDto.getTripBookId() + "] not found.");
      // Only field values change; the set of field names and the split-basis flag must match what
      // was stored at split time or an exception asks for a combine and re-split.
      List<ChildSplitCustomField> childSplitCustomFieldsUpdated = updateChildSplitCustomField(childSplitCustomFields,
          splitTripDto);
      childSplitCustomFieldsToUpdate.addAll(childSplitCustomFieldsUpdated);
    });
    // save all split trip mutations
    tripBookService.save(childTripBooksToUpdate);
    childSplitChargesService.save(childSplitChargesToUpdate);
    childSplitCustomFieldService.save(childSplitCustomFieldsToUpdate);
  }

  /**
   * Rebuilds the split request view for the trip books returned by getSiblingIds. Ratios come from
   * each child's stored ChildSplitCharges row and amounts from the child's current details, and an
   * amount is filled only when the matching ratio is non-null, so a charge split by the default
   * ratio shows neither ratio nor amount.
   */
  @Override
  public List<SplitTripDto> getSplitTripDetails(Long tripBookId) {
    List<Long> childrenIds = splitRelationService.getSiblingIds(tripBookId);
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childrenIds);
    List<ChildSplitCharges> chargesForTrips = childSplitChargesService
        .getChargesForTrips(childrenIds);
    List<SplitTripDto> splitTripDtos = Lists.newArrayList();
    // Keyed by child trip book id; each child loaded below is looked up here.
    Map<Long, ChildSplitCharges> childSplitChargesMap = chargesForTrips.stream()
        .collect(Collectors.toMap(ChildSplitCharges::getTripBookId, t -> t));
    childTripBooks.forEach(tripBook -> {
      SplitTripDto splitTripDto = new SplitTripDto();
      splitTripDto.setJourneyId(tripBook.getJourneyId());
      ChildSplitCharges childSplitCharges = childSplitChargesMap.get(tripBook.getId());
      // Reports the child's stored freight ratio together with its already prorated freight
      // amount.
      if (childSplitCharges.getBasicFreightRatio() != null) {
        splitTripDto.setFreightChargeRatio(childSplitCharges.getBasicFreightRatio());
        if (tripBook.getFreightDetail() != null) {
          splitTripDto.setFreightCharge(tripBook.getFreightDetail().getFreightCharge());
        }
      }
      if (childSplitCharges.getFscRatio() != null) {
        splitTripDto.setFscChargeRatio(childSplitCharges.getFscRatio());
        // The fuel surcharge amount is reported only when the child's fuel surcharge applicability
        // is true; the ratio is reported either way.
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
      // For the business development surcharge the amount shown is the detail's total, the value
      // the split prorates.
      if (childSplitCharges.getBusinessDevelopmentSurchargeRatio() != null) {
        splitTripDto.setBusinessDevelopmentSurchargeRatio(
            childSplitCharges.getBusinessDevelopmentSurchargeRatio());
        if (tripBook.getBusinessDevelopmentSurcharge() != null) {
          splitTripDto
              .setBusinessDevelopmentSurcharge(tripBook.getBusinessDevelopmentSurcharge().getTotal());
        }
      }
      // Incidental charges are reported as one summed amount: charges of 100, null and 50 give
      // 150, with null entries skipped.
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

      // Loading and unloading is reported as the sum of each detail's applicable charge, skipping
      // nulls.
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
      // Other charges are summed the same way, skipping entries with no charge.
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
      // Detention is reported as the sum of actual detention charges only; manual, POD and prime
      // amounts are not included.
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
      // The GR number and LR date come from the child's miscellaneous details; the LR_DATE value
      // is parsed as a long, so a non-numeric stored value throws NumberFormatException.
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
      // Lists the names of every scanned document currently on the child.
      List<String> documentNames = new ArrayList<>();
      tripBook.getScannedDocumentDetails().forEach(scannedDocumentDetail -> {
        documentNames.add(scannedDocumentDetail.getDocumentName());
      });
      splitTripDto.setDocumentNames(documentNames);

      // The parent is looked up once per child, so all DTOs carry the same parent id and journey
      // id when the children share a parent.
      Long parentTripBookId = splitRelationService.getParentId(tripBook.getId());
      TripBook parentTripBook = tripBookService.getTripBookEntryById(parentTripBookId);
      splitTripDto.setParentTripBookId(parentTripBookId);
      splitTripDto.setParentJourneyId(parentTripBook.getJourneyId());
      splitTripDto.setTripBookId(tripBook.getId());
      // Custom field values are copied into the DTO only when the child has any; otherwise the
      // DTO's list is left as SplitTripDto initialises it.
      List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldService
          .getByTripBookId(tripBook.getId());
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

  /**
   * Transactional entry point for re-syncing children after a parent edit. It does nothing when
   * the id is unknown or the trip book is not a split parent, and refuses when any child is BILLED
   * or BILLING_IN_PROGRESS so billed amounts are never rewritten.
   */
  @Override
  @Transactional
  public void updateChildren(Long parentTripBookId) {
    TripBook parentTripBook = tripBookService.getTripBookEntryById(parentTripBookId);
    if (parentTripBook == null || !TripSplitType.PARENT.equals(parentTripBook.getTripSplitType())) {
      return;
    }
    List<Long> childTripBookIds = splitRelationService.getChildrenIds(parentTripBookId);
    List<TripBook> childrenTrips = tripBookService.getTripBookEntriesById(childTripBookIds);
    if (childrenTrips.stream().anyMatch(child ->
        TripBookStatus.BILLED.equals(child.getTripBookStatus())
            || TripBookStatus.BILLING_IN_PROGRESS.equals(child.getTripBookStatus()))) {
      throw new PrimeBillingException(
          "Children tripbook(s) are either BILLED or BILLING_IN_PROGRESS");
    }
    // Passes nulls for documents and custom fields, meaning no new documents and no custom field
    // changes; updateChildAsCopy then keeps only what each child already had.
    updateChildren(parentTripBook, null, null, null);
  }

  /**
   * Re-copies the given parent onto each of its children and recomputes their charges from the
   * ratios stored at split time. Each child passes through the same order as a split: copy, drop
   * inactive entries, prorate, save, set the address, reload and post-process.
   */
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
    Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap = childSplitCustomFields
        .stream().collect(Collectors
            .groupingBy(ChildSplitCustomField::getTripBookId, HashMap::new,
                Collectors.toCollection(ArrayList::new)));
    // Ratio totals come from the stored ratio rows and custom fields, since no request DTOs exist
    // in this flow.
    HashMap<String, BigDecimal> chargeToTotalRatioMap = createChargeToTotalRatioMap(
        childSplitChargesList, childTripBookVsSplitCustomFieldsMap);
    childrenTripBooks.forEach(childTripBook -> {
      // Returns the child with deactivated old sub-entities plus fresh copies of the parent's,
      // still at the parent's full amounts.
      TripBook childTripBookUpdated = updateChildAsCopy(updatedParentTripBook,
          childTripBook, newDocumentNames, newPodFields, newClientFields);
      // Removes the entries flagged inactive so the prorating step and the save work only on the
      // live copies.
      filterActiveSubcomponents(childTripBookUpdated);
      ChildSplitCharges childSplitCharges = childSplitChargesMap
          .get(childTripBookUpdated.getId());
      // A child with no stored ratio row cannot be prorated, so the whole update fails instead of
      // leaving that child at full parent amounts.
      if (childSplitCharges == null) {
        throw new PrimeBillingException(
            "Child Split charge ratio not found for Child TripBook["
                + childTripBookUpdated.getId() + "]");
      }
      // Uses the stored-ratio overload, which scales the child's freshly copied amounts and sets
      // totalCharges.
      updateChargesInChildTripBook(updatedParentTripBook, childTripBookUpdated,
          childSplitCharges,
          chargeToTotalRatioMap, childTripBookVsSplitCustomFieldsMap);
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
    // The parent id comes from the split relation; the trip book lookup receives whatever id that
    // returns.
    Long parentId = splitRelationService.getParentId(childId);
    return tripBookService.getTripBookEntryById(parentId);
  }

  @Override
  public List<TripBook> getChildsForParentId(Long parentId) {
    List<Long> childrenIds = splitRelationService.getChildrenIds(parentId);
    // Unlike the other lookups, an empty child list is an error here rather than an empty result.
    if (CollectionUtils.isEmpty(childrenIds)) {
      throw new PrimeBillingException(
          "No children found for parent tripBookId[" + parentId + "]");
    }
    return tripBookService.getTripBookEntriesById(childrenIds);
  }

  /**
   * Soft-deletes the children by clearing isActive, then deletes their ratio rows and custom field
   * values and drops the relation. The parent's split type and status are not changed by this
   * method.
   */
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
    // The parent is taken from the first selected child; the two subtract checks below then prove
    // every selected id belongs to that same parent.
    Iterator<Long> childIterator = childTripBookIds.iterator();
    Long parentId = splitRelationService.getParentId(childIterator.next());
    TripBook parentTripBook = tripBookService.getTripBookEntryById(parentId);
    List<Long> childrenIds = splitRelationService.getChildrenIds(parentId);
    // Selection must cover every child: children [1,2,3] with selection [1,2] leave [3] and fail
    // here.
    if (CollectionUtils.isNotEmpty(CollectionUtils.subtract(childrenIds, childTripBookIds))) {
      throw new PrimeBillingException("Please select all children before merging.");
    }
    // Selection must not include outsiders: selection [1,2,3,4] against children [1,2,3] leaves
    // [4] and fails here.
    if (CollectionUtils.isNotEmpty(CollectionUtils.subtract(childTripBookIds, childrenIds))) {
      throw new PrimeBillingException("Selected tripbooks do not belong to the same parent.");
    }
    List<TripBook> childTripBooks = tripBookService.getTripBookEntriesById(childTripBookIds);
    // Each child is checked and flagged inactive in memory in one pass; if a later child fails,
    // the transaction rolls back, so earlier flags are never committed.
    childTripBooks.forEach(ctb -> {
      if (TripBookStatus.BILLED.equals(ctb.getTripBookStatus()) || TripBookStatus.BILLING_IN_PROGRESS
          .equals(ctb.getTripBookStatus())) {
        throw new PrimeBillingException(
            "Child Trip Book with ID[" + ctb.getId() + "] is either Billed/Billing in progress.");
      }
      // Excluded children block combining until they are un-excluded.
      if (TripBookStatus.EXCLUDED.equals(ctb.getTripBookStatus())) {
        throw new PrimeBillingException("Child Trip Book with ID[" + ctb.getId()
            + "] is Excluded.Please unexclude all children and combine.");
      }
      ctb.setIsActive(false);
    });
    tripBookService.save(childTripBooks);

    // Ratio rows, custom field values and the relation are removed only after the children are
    // deactivated, all inside the same transaction.
    childSplitChargesService.deleteCharges(childTripBookIds);
    childSplitCustomFieldService.deleteCustomFields(childTripBookIds);
    splitRelationService.removeSplitRelation(parentId);
    // The single-argument call recomputes the parent's own client address now that it stands alone
    // again.
    tripBookClientAddressService.setClientAddress(parentTripBook);

    // Reloaded after the address update, then set to DATA_MISSING and split type NONE, so
    // splitTrips accepts it again and preProcessAndSave re-evaluates it from scratch.
    parentTripBook = tripBookService.getTripBookEntryById(parentTripBook.getId());
    parentTripBook.setTripBookStatus(TripBookStatus.DATA_MISSING);
    parentTripBook.setTripSplitType(TripSplitType.NONE);
    tripBookService.preProcessAndSave(parentTripBook);
  }

  /**
   * Pairs comma-separated LR dates with comma-separated GR numbers stored on the trip book, by
   * position and up to the shorter list. For LR "1000,2000,3000" and GR "A,B" the result is
   * (1000,A) and (2000,B). Field names match case-insensitively, and when several entries share a
   * name the last one wins.
   */
  @Override
  @Transactional(readOnly = true)
  public List<GrNumberLrDateDto> getGrNumberLrDatePair(Long tripBookId) {
    List<GrNumberLrDateDto> grNumberLrDateDtos = Lists.newArrayList();
    TripBook parentTripBook = tripBookService.getTripBookEntryById(tripBookId);
    List<MiscellaneousDetail> miscellaneousDetails = parentTripBook.getMiscellaneousDetails();
    List<String> lrDateString = Lists.newArrayList();
    List<String> grNumbers = Lists.newArrayList();
    for (MiscellaneousDetail details : miscellaneousDetails) {
      if ("LR_DATE".equalsIgnoreCase(details.getFieldName())
          && StringUtils.isNotEmpty(details.getFieldValue())) {
        lrDateString = Arrays.asList(details.getFieldValue().split(","));
      }
      if ("GR_NUMBER".equalsIgnoreCase(details.getFieldName())
          && StringUtils.isNotEmpty(details.getFieldValue())) {
        grNumbers = Arrays.asList(details.getFieldValue().split(","));
      }
    }
    // With either value absent or empty, no pairs are returned rather than half-filled ones.
    if (CollectionUtils.isEmpty(lrDateString) || CollectionUtils.isEmpty(grNumbers)) {
      return grNumberLrDateDtos;
    }
    // pair values by position, up to the shorter of the two lists
    int maxIndexToIterate = lrDateString.size() > grNumbers.size() ? grNumbers.size()
        : lrDateString.size();
    for (int index = 0; index < maxIndexToIterate; ++index) {
      grNumberLrDateDtos.add(GrNumberLrDateDto.builder()
          .lrDate(Long.parseLong(lrDateString.get(index)))
          .grNumber(grNumbers.get(index)).build());
    }
    return grNumberLrDateDtos;
  }

  @Override
  public Boolean checkSplitEnabled(String clientCode) {
    List<TripSplitCustomField> fieldsForClient = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    if (CollectionUtils.isEmpty(fieldsForClient)) {
      return Boolean.FALSE;
    }
    List<TripSplitCustomField> splitBasisField = fieldsForClient.stream()
        .filter(field -> field.getSplitBasis() != null && Boolean.TRUE.equals(field.getSplitBasis()))
        .collect(Collectors.toList());
    return CollectionUtils.isNotEmpty(splitBasisField) ? true : false;
  }

  /**
   * Returns thirteen charge lines for one trip book, each with a display name, a key and an
   * amount. A missing detail gives zero; a present detail with a null amount passes that null
   * through. The fuel surcharge counts only when its applicability is true, and list-valued
   * charges are summed with null entries skipped.
   */
  @Override
  @Transactional(readOnly = true)
  public List<TripBookChargeDto> getTripBookCharges(Long tripBookId) {
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    if (tripBook == null) {
      throw new PrimeBillingException(ResponseStatus.NOT_FOUND.getErrorCode(), "Trip Book not found");
    }

    BigDecimal incidentalCharges = BigDecimal.ZERO;
    BigDecimal loadingUnloadingCharges = BigDecimal.ZERO;
    BigDecimal otherCharges = BigDecimal.ZERO;
    BigDecimal detentionCharges = BigDecimal.ZERO;

    for (IncidentalChargeDetail incidentalChargeDetail : tripBook.getIncidentalChargeDetails()) {
      if (incidentalChargeDetail.getCharges() != null) {
        incidentalCharges = incidentalCharges.add(incidentalChargeDetail.getCharges());
      }
    }

    for (LoadingUnloadingDetail loadingUnloadingDetail : tripBook.getLoadingUnloadingDetails()) {
      BigDecimal applicableLoadingUnloadingCharge = loadingUnloadingDetail.getApplicableLoadingUnloadingCharge();
      if (applicableLoadingUnloadingCharge != null) {
        loadingUnloadingCharges = loadingUnloadingCharges.add(applicableLoadingUnloadingCharge);
      }
    }

    for (OtherChargeDetail otherChargeDetail : tripBook.getOtherChargeDetails()) {
      if (otherChargeDetail.getCharges() != null) {
        otherCharges = otherCharges.add(otherChargeDetail.getCharges());
      }
    }

    for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
      if (tripDetentionDetail.getActualDetentionCharges() != null) {
        detentionCharges = detentionCharges.add(tripDetentionDetail.getActualDetentionCharges());
      }
    }

    // Freight is shown at its freight charge, the same value the split prorates.
    TripBookChargeDto freightChargeDto = convertToTripBookChargeDto("Base Freight",
        "freightCharge",
        tripBook.getFreightDetail() != null ? tripBook.getFreightDetail().getFreightCharge() : BigDecimal.ZERO);

    // A fuel surcharge detail whose applicability is false is shown as zero even if it holds an
    // amount.
    TripBookChargeDto fscDto = convertToTripBookChargeDto("Fuel Surcharge",
        "fscCharge",
        tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability() ? tripBook.getFuelSurchargeDetail()
            .getFuelSurcharge() :  BigDecimal.ZERO);

    TripBookChargeDto greenTaxChargeDto = convertToTripBookChargeDto("Green Tax",
        "greenTaxCharge",
        tripBook.getGreenTaxDetail() != null ? tripBook.getGreenTaxDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto noEntryChargeDTO = convertToTripBookChargeDto("No Entry Charge",
        "noEntryCharge",
        tripBook.getNoEntryDetail() != null ? tripBook.getNoEntryDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto gvwSurchargeDTO = convertToTripBookChargeDto("GVW Surcharge",
        "gvwCharge",
        tripBook.getGvwSurchargeDetail() != null ? tripBook.getGvwSurchargeDetail().getCharges() : BigDecimal.ZERO);

    TripBookChargeDto incidentalChargeDto = convertToTripBookChargeDto("Incidental Charges",
        "incidentalCharge",
        incidentalCharges);

    TripBookChargeDto trackingChargeDto = convertToTripBookChargeDto("Tracking Charges",
        "trackingCharge",tripBook.getTrackingChargesDetails() != null ? tripBook.getTrackingChargesDetails().getCharges()
            : BigDecimal.ZERO);

    TripBookChargeDto documentHandlingCharges = convertToTripBookChargeDto("Document Handling Charges",
        "documentHandlingCharge", tripBook.getDocumentHandlingChargesDetails() != null ? tripBook.getDocumentHandlingChargesDetails()
            .getCharges(): BigDecimal.ZERO);

    TripBookChargeDto businessDevelopmentSurcharge = convertToTripBookChargeDto("Business Development Surcharge",
        "businessDevelopmentSurcharge",tripBook.getBusinessDevelopmentSurcharge() != null ?
            tripBook.getBusinessDevelopmentSurcharge().getTotal() : BigDecimal.ZERO );

    TripBookChargeDto loadingUnloadingChargeDto = convertToTripBookChargeDto("Loading Unloading Charges",
        "loadingUnloadingCharge",
        loadingUnloadingCharges);

    TripBookChargeDto multiplePickupDeliveryChargeDto = convertToTripBookChargeDto("Multiple Pickup Delivery Charge",
        "multiplePickupDeliveryCharge",
        tripBook.getMultiplePickupDeliveryDetail() != null ? tripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge() : BigDecimal.ZERO);

    TripBookChargeDto otherChargeDto = convertToTripBookChargeDto("Other Charges",
        "otherCharge",
        otherCharges);

    TripBookChargeDto detentionChargeDto = convertToTripBookChargeDto("Detention Charges",
        "detentionCharge",
        detentionCharges);

    // The list order differs from the build order above; callers relying on position see freight,
    // fsc, green tax, incidental, tracking, document handling, loading, pickup, other, detention,
    // no entry, GVW and business development in that sequence.
    List<TripBookChargeDto> tripBookChargeDtos = new ArrayList<>();
    tripBookChargeDtos.add(freightChargeDto);
    tripBookChargeDtos.add(fscDto);
    tripBookChargeDtos.add(greenTaxChargeDto);
    tripBookChargeDtos.add(incidentalChargeDto);
    tripBookChargeDtos.add(trackingChargeDto);
    tripBookChargeDtos.add(documentHandlingCharges);
    tripBookChargeDtos.add(loadingUnloadingChargeDto);
    tripBookChargeDtos.add(multiplePickupDeliveryChargeDto);
    tripBookChargeDtos.add(otherChargeDto);
    tripBookChargeDtos.add(detentionChargeDto);
    tripBookChargeDtos.add(noEntryChargeDTO);
    tripBookChargeDtos.add(gvwSurchargeDTO);
    tripBookChargeDtos.add(businessDevelopmentSurcharge);

    return tripBookChargeDtos;
  }

  /**
   * Builds one charge line; the amount is passed through as given, including null.
   */
  private TripBookChargeDto convertToTripBookChargeDto(String chargeDisplayName, String chargeKey, BigDecimal chargeValue) {
    return TripBookChargeDto.builder()
        .chargeDisplayName(chargeDisplayName)
        .chargeKey(chargeKey)
        .chargeValue(chargeValue)
        .build();
  }

  /**
   * Replaces a client's split custom field definitions with the request. DTOs without an id become
   * new records; DTOs whose id matches an existing record update it; existing records not named in
   * the request are archived by clearing isActive. A DTO id that matches no existing record is
   * silently ignored.
   */
  @Override
  public List<TripSplitCustomFieldsDto> createSplitCustomFields(String clientCode, List<TripSplitCustomFieldsDto> tripSplitCustomFieldsDtos) {
    // Static validation of the request runs before any existing record is read or changed.
    TripSplitCustomFieldsDto.validateTripSplitCustomFields(clientCode, tripSplitCustomFieldsDtos);

    List<TripSplitCustomField> existingTripSplitCustomFieldList = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    List<TripSplitCustomField> newCustomFields = new ArrayList<>();

    // dtos with id in Map
    Map<Long, TripSplitCustomFieldsDto> splitCustomFieldsDtoMap = new HashMap<>();
    // With two DTOs carrying the same id, the later one replaces the earlier in the map.
    if (CollectionUtils.isNotEmpty(tripSplitCustomFieldsDtos)) {
      for (TripSplitCustomFieldsDto tripSplitCustomFieldsDto : tripSplitCustomFieldsDtos) {
        if (tripSplitCustomFieldsDto.getId() != null) {
          splitCustomFieldsDtoMap.put(tripSplitCustomFieldsDto.getId(), tripSplitCustomFieldsDto);
        } else {
          TripSplitCustomField tripSplitCustomField = tripSplitCustomFieldsConverter.convertTo(tripSplitCustomFieldsDto);
          newCustomFields.add(tripSplitCustomField);
        }
      }
    }

    List<TripSplitCustomField> toBeUpdatedCustomFields = new ArrayList<>();
    List<TripSplitCustomField> notToBeUpdatedCustomFields = new ArrayList<>();
    List<TripSplitCustomField> archivedCustomFields = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(existingTripSplitCustomFieldList)) {
      for (TripSplitCustomField existingTripSplitCustomField : existingTripSplitCustomFieldList) {
        if (splitCustomFieldsDtoMap.containsKey(existingTripSplitCustomField.getId())) {
          // update returns whether the record changed; only changed records are saved, unchanged
          // ones are just returned.
          if (existingTripSplitCustomField.update(splitCustomFieldsDtoMap.get(existingTripSplitCustomField.getId()))) {
            toBeUpdatedCustomFields.add(existingTripSplitCustomField);
          } else {
            notToBeUpdatedCustomFields.add(existingTripSplitCustomField);
          }
        } else {
          existingTripSplitCustomField.setIsActive(false);
          archivedCustomFields.add(existingTripSplitCustomField);
        }
      }
    }

    // New, changed and archived records are saved together in one call, and only when there is
    // something to save.
    List<TripSplitCustomField> tripSplitCustomFieldListToUpdate = new ArrayList<>();
    tripSplitCustomFieldListToUpdate.addAll(newCustomFields);
    tripSplitCustomFieldListToUpdate.addAll(toBeUpdatedCustomFields);
    tripSplitCustomFieldListToUpdate.addAll(archivedCustomFields);
    if (CollectionUtils.isNotEmpty(tripSplitCustomFieldListToUpdate)) {
      tripSplitCustomFieldService.createAll(tripSplitCustomFieldListToUpdate);
    }

    // The response holds new, changed and unchanged records; archived ones are left out.
    List<TripSplitCustomField> tripSplitCustomFieldListToSend = new ArrayList<>();
    tripSplitCustomFieldListToSend.addAll(newCustomFields);
    tripSplitCustomFieldListToSend.addAll(toBeUpdatedCustomFields);
    tripSplitCustomFieldListToSend.addAll(notToBeUpdatedCustomFields);

    return tripSplitCustomFieldsConverter.convert(tripSplitCustomFieldListToSend);
  }

  @Override
  public List<TripSplitCustomFieldsDto> getSplitCustomFields(String clientCode) {
    List<TripSplitCustomField> tripSplitCustomFieldList = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    // A client with no definitions gets an empty list rather than whatever the converter would
    // make of an empty or null input.
    if (CollectionUtils.isEmpty(tripSplitCustomFieldList)) {
      return new ArrayList<>();
    }
    return tripSplitCustomFieldsConverter.convert(tripSplitCustomFieldList);
  }

  /**
   * Re-syncs an existing child with its parent. Old child sub-entities are first deactivated
   * through the helper, single-valued details are overwritten field by field, the header is
   * re-copied, and list entries are deep-cloned from the parent with ids cleared and tripBook
   * re-pointed so they persist as new rows. Custom fields, POD fields and documents are copied
   * only when the child already had them by name, or for documents when named in newdocumentNames.
   */
  @Override
  public TripBook updateChildAsCopy(TripBook parentTripBook, TripBook childTripBook,
      List<String> newdocumentNames, List<CustomField> newPodFields,
      List<CustomField> newClientFields) {

    // Deactivate existing child entries
    childTripBook = tripBookSplitHelperService
        .deactivateAllChildSubEntities(parentTripBook, childTripBook);

    // These copy into the child's existing detail objects and return early when either side lacks
    // one, so a detail the child never had is not created here.
    updateFreightDetail(parentTripBook, childTripBook);
    updateFuelSurchargeDetail(parentTripBook, childTripBook);
    updateGreenTaxDetail(parentTripBook, childTripBook);
    updateMultiplePickupDeliveryDetail(parentTripBook, childTripBook);
    // The header copy also brings over the parent's totalCharges and status; totalCharges is later
    // replaced by the prorated total.
    updateTripBookDetail(parentTripBook, childTripBook);
    updateNoEntryDetail(parentTripBook, childTripBook);
    updateGVWSurchargeDetail(parentTripBook, childTripBook);
    updateTrackingCharges(parentTripBook, childTripBook);
    updateDocumentHandlingCharges(parentTripBook, childTripBook);
    updateBusinessDevelopmentSurcharge(parentTripBook, childTripBook);

    // IncidentalChargeDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      List<IncidentalChargeDetail> incidentalChargeDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getIncidentalChargeDetails().size(); i++) {
        // SerializationUtils.clone deep-copies through Java serialisation, so the clone shares no
        // references with the parent's entry; clearing the id makes it persist as a new row.
        IncidentalChargeDetail incidentalChargeDetailChild = (IncidentalChargeDetail) SerializationUtils
            .clone(parentTripBook.getIncidentalChargeDetails().get(i));

        incidentalChargeDetailChild.setTripBook(childTripBook);
        incidentalChargeDetailChild.setId(null);
        incidentalChargeDetails.add(incidentalChargeDetailChild);
      }
      childTripBook.getIncidentalChargeDetails().addAll(incidentalChargeDetails);
    }

    // LoadingUnloadingDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getLoadingUnloadingDetails().size(); i++) {
        LoadingUnloadingDetail loadingUnloadingDetailChild = (LoadingUnloadingDetail) SerializationUtils
            .clone(parentTripBook.getLoadingUnloadingDetails().get(i));

        loadingUnloadingDetailChild.setTripBook(childTripBook);
        loadingUnloadingDetailChild.setId(null);
        loadingUnloadingDetails.add(loadingUnloadingDetailChild);
      }
      childTripBook.getLoadingUnloadingDetails().addAll(loadingUnloadingDetails);
    }

    // OtherChargeDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getOtherChargeDetails().size(); i++) {
        OtherChargeDetail otherChargeDetailChild = (OtherChargeDetail) SerializationUtils
            .clone(parentTripBook.getOtherChargeDetails().get(i));

        otherChargeDetailChild.setTripBook(childTripBook);
        otherChargeDetailChild.setId(null);
        otherChargeDetails.add(otherChargeDetailChild);
      }
      childTripBook.getOtherChargeDetails().addAll(otherChargeDetails);
    }

    // TripDetentionDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getTripDetentionDetails().size(); i++) {
        TripDetentionDetail tripDetentionDetailChild = (TripDetentionDetail) SerializationUtils
            .clone(parentTripBook.getTripDetentionDetails().get(i));

        tripDetentionDetailChild.setTripBook(childTripBook);
        tripDetentionDetailChild.setId(null);
        // Nested slab rows are cloned with the detention detail, so their ids are cleared too, or
        // the clone would point at the parent's slab rows.
        if (CollectionUtils.isNotEmpty(tripDetentionDetailChild.getSlabDetails())) {
          tripDetentionDetailChild.getSlabDetails().forEach(x -> x.setId(null));
        }
        tripDetentionDetails.add(tripDetentionDetailChild);
      }
      childTripBook.getTripDetentionDetails().addAll(tripDetentionDetails);
    }

    // ClientDynamicField, Document, PodField, Misc

    List<String> existingClientFields = childTripBook.getClientCustomFieldDetails().stream()
        .map(x -> x.getFieldName()).collect(Collectors.toList());
    // ClientCustomField

    if (CollectionUtils.isNotEmpty(parentTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getClientCustomFieldDetails().size(); i++) {
        ClientCustomFieldDetail clientCustomFieldDetail = parentTripBook
            .getClientCustomFieldDetails().get(i);
        boolean needed = false;
        // A parent custom field is copied only if the child already had a field of that name;
        // fields present only on the parent are not added to the child here.
        if (CollectionUtils.isNotEmpty(existingClientFields) && existingClientFields
            .contains(clientCustomFieldDetail.getFieldName())) {
          needed = true;
        }
        if (needed) {
          ClientCustomFieldDetail clientCustomFieldDetailChild = (ClientCustomFieldDetail) SerializationUtils
              .clone(parentTripBook.getClientCustomFieldDetails().get(i));

          clientCustomFieldDetailChild.setTripBook(childTripBook);
          clientCustomFieldDetailChild.setId(null);
          clientCustomFieldDetails.add(clientCustomFieldDetailChild);
        }
      }
      childTripBook.getClientCustomFieldDetails().addAll(clientCustomFieldDetails);
    }

    List<String> existingPodFields = childTripBook.getPodCustomFieldDetails().stream()
        .map(x -> x.getFieldName()).collect(Collectors.toList());
    // PodCustomField
    if (CollectionUtils.isNotEmpty(parentTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podCustomFieldDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getPodCustomFieldDetails().size(); i++) {
        PodCustomFieldDetail podCustomFieldDetail = parentTripBook.getPodCustomFieldDetails()
            .get(i);
        boolean needed = false;
        if (CollectionUtils.isNotEmpty(existingPodFields) && existingPodFields
            .contains(podCustomFieldDetail.getFieldName())) {
          needed = true;
        }
        if (needed) {
          PodCustomFieldDetail podCustomFieldDetailChild = (PodCustomFieldDetail) SerializationUtils
              .clone(parentTripBook.getPodCustomFieldDetails().get(i));

          podCustomFieldDetailChild.setTripBook(childTripBook);
          podCustomFieldDetailChild.setId(null);
          podCustomFieldDetails.add(podCustomFieldDetailChild);
        }
      }
      childTripBook.getPodCustomFieldDetails().addAll(podCustomFieldDetails);
    }

    // Runs only when new fields were given. The property map key is section and field name joined
    // by a pipe, and toMap throws if two properties share both. Nulls become empty lists so
    // alterCustomFields never receives null.
    if (newClientFields != null || newPodFields != null) {
      Map<String, TripBookFieldProperty> propertyMap = childTripBook.getTripBookFieldProperties()
          .stream()
          .collect(Collectors.toMap(x -> x.getSection().concat("|").concat(x.getFieldName()),
              Function.identity()));
      newPodFields = newPodFields != null ? newPodFields : Lists.newArrayList();
      newClientFields = newClientFields != null ? newClientFields : Lists.newArrayList();

      tripBookService.alterCustomFields(childTripBook, newPodFields, newClientFields, propertyMap);
    }

    // Document
    List<String> existingDocumentNames = childTripBook.getScannedDocumentDetails().stream()
        .map(x -> x.getDocumentName()).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getScannedDocumentDetails().size(); i++) {
        ScannedDocumentDetail scannedDocumentDetail = parentTripBook.getScannedDocumentDetails()
            .get(i);
        boolean needed = false;
        // A parent document is copied when the child already had one of that name or the caller
        // named it as a new document.
        if ((CollectionUtils.isNotEmpty(existingDocumentNames) && existingDocumentNames
            .contains(scannedDocumentDetail.getDocumentName())) || (
            CollectionUtils.isNotEmpty(newdocumentNames) && newdocumentNames
                .contains(scannedDocumentDetail.getDocumentName()))) {
          needed = true;
        }

        if (needed) {
          ScannedDocumentDetail scannedDocumentDetailChild = (ScannedDocumentDetail) SerializationUtils
              .clone(parentTripBook.getScannedDocumentDetails().get(i));

          scannedDocumentDetailChild.setTripBook(childTripBook);
          scannedDocumentDetailChild.setId(null);

          scannedDocumentDetails.add(scannedDocumentDetailChild);
        }
      }

      childTripBook.getScannedDocumentDetails().addAll(scannedDocumentDetails);
    }

    // Field properties, except LR_DATE and GR_NUMBER
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldProperties = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getTripBookFieldProperties().size(); i++) {

        TripBookFieldProperty tripBookFieldProperty = parentTripBook.getTripBookFieldProperties()
            .get(i);
        // LR date and GR number properties are never copied from the parent, since those values
        // are set per child.
        if ("LR_DATE".equals(tripBookFieldProperty.getFieldName()) || "GR_NUMBER"
            .equals(tripBookFieldProperty.getFieldName())) {
          continue;
        }

        // Properties in other sections are copied by default; the checks below narrow document,
        // POD and client sections.
        boolean needed = true;
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          needed = false;
          if ((CollectionUtils.isNotEmpty(existingDocumentNames) && existingDocumentNames
              .contains(tripBookFieldProperty.getFieldName())) || (
              CollectionUtils.isNotEmpty(newdocumentNames) && newdocumentNames
                  .contains(tripBookFieldProperty.getFieldName()))) {
            needed = true;
          }
        }
        // Example for the POD section: parent property X with X among the new POD fields is not
        // copied unless the child already had a POD field X, in which case the second check
        // restores it.
        if (FieldPropertySection.POD_FIELD_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection()) && CollectionUtils
            .isNotEmpty(newPodFields)) {
          List<String> newPodFieldNames = newPodFields.stream().map(x -> x.getFieldName())
              .collect(Collectors.toList());

          if (newPodFieldNames.contains(tripBookFieldProperty.getFieldName())) {
            needed = false;
          }
          if (existingPodFields.contains(tripBookFieldProperty.getFieldName())) {
            needed = true;
          }
        }
        // Client field properties follow the same rule as POD properties, using the client field
        // names gathered above.
        if (FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection()) && CollectionUtils
            .isNotEmpty(newClientFields)) {
          List<String> newClientFieldNames = newClientFields.stream().map(x -> x.getFieldName())
              .collect(Collectors.toList());
          if (newClientFieldNames.contains(tripBookFieldProperty.getFieldName())) {
            needed = false;
          }
          if (existingClientFields.contains(tripBookFieldProperty.getFieldName())) {
            needed = true;
          }
        }

        if (needed) {
          TripBookFieldProperty tripBookFieldPropertyChild = (TripBookFieldProperty) SerializationUtils
              .clone(parentTripBook.getTripBookFieldProperties().get(i));
          tripBookFieldPropertyChild.setTripBook(childTripBook);
          tripBookFieldPropertyChild.setId(null);
          tripBookFieldProperties.add(tripBookFieldPropertyChild);
        }
      }
      childTripBook.getTripBookFieldProperties().addAll(tripBookFieldProperties);
    }

    // MiscellaneousDetails
    if (CollectionUtils.isNotEmpty(parentTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getMiscellaneousDetails().size(); i++) {
        // Per-child LR date and GR number values are not overwritten by the parent's.
        if ("LR_DATE".equals(parentTripBook.getMiscellaneousDetails().get(i).getFieldName()) ||
            "GR_NUMBER".equals(parentTripBook.getMiscellaneousDetails().get(i).getFieldName())) {
          continue;
        }

        MiscellaneousDetail miscellaneousDetailChild = (MiscellaneousDetail) SerializationUtils
            .clone(parentTripBook.getMiscellaneousDetails().get(i));

        miscellaneousDetailChild.setTripBook(childTripBook);
        miscellaneousDetailChild.setId(null);
        miscellaneousDetails.add(miscellaneousDetailChild);
      }
      childTripBook.getMiscellaneousDetails().addAll(miscellaneousDetails);
    }

    return childTripBook;
  }

  @Override
  @Transactional(readOnly = true)
  public DocumentNameDto getDocumentNames(Long tripBookId) {
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);

    // Unlike the charge list lookup, this error carries no not-found response code.
    if (tripBook == null) {
      throw new PrimeBillingException(
          "TripBook with ID[" + tripBookId.toString() + "] not found.");
    }

    List<String> documentNames = new ArrayList<>();
    DocumentNameDto documentNameDto = new DocumentNameDto();
    documentNameDto.setDocumentNames(documentNames);
    // An empty DTO is returned when the trip book has no documents, never a null list.
    if (CollectionUtils.isEmpty(tripBook.getScannedDocumentDetails())) {
      return documentNameDto;
    }

    tripBook.getScannedDocumentDetails()
        .forEach((x) -> documentNames.add(x.getDocumentName()));

    return documentNameDto;
  }

  // Detaches and removes every sub-component explicitly marked inactive from the child trip book.
  private void filterActiveSubcomponents(TripBook childTripBook) {
    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      List<IncidentalChargeDetail> incidentalChargeDetailsToRemove = new ArrayList<>();
      childTripBook
          .getIncidentalChargeDetails()
          .forEach(
              incidentalChargeDetail -> {
                // Only an explicit FALSE removes an entry; a null isActive is kept as active. The
                // back-reference is cleared before removal so the removed entity no longer points
                // at this child.
                if (Boolean.FALSE.equals(incidentalChargeDetail.getIsActive())) {
                  incidentalChargeDetail.setTripBook(null);
                  incidentalChargeDetailsToRemove.add(incidentalChargeDetail);
                }
              });
      childTripBook.getIncidentalChargeDetails().removeAll(incidentalChargeDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetailsToRemove = new ArrayList<>();
      childTripBook
          .getLoadingUnloadingDetails()
          .forEach(
              loadingUnloadingDetail -> {
                if (Boolean.FALSE.equals(loadingUnloadingDetail.getIsActive())) {
                  loadingUnloadingDetail.setTripBook(null);
                  loadingUnloadingDetailsToRemove.add(loadingUnloadingDetail);
                }
              });
      childTripBook.getLoadingUnloadingDetails().removeAll(loadingUnloadingDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetailsToRemove = new ArrayList<>();
      childTripBook
          .getOtherChargeDetails()
          .forEach(
              otherChargeDetail -> {
                if (Boolean.FALSE.equals(otherChargeDetail.getIsActive())) {
                  otherChargeDetail.setTripBook(null);
                  otherChargeDetailsToRemove.add(otherChargeDetail);
                }
              });
      childTripBook.getOtherChargeDetails().removeAll(otherChargeDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetailsToRemove = new ArrayList<>();
      childTripBook
          .getTripDetentionDetails()
          .forEach(
              tripDetentionDetail -> {
                if (Boolean.FALSE.equals(tripDetentionDetail.getIsActive())) {
                  tripDetentionDetail.setTripBook(null);
                  tripDetentionDetailsToRemove.add(tripDetentionDetail);
                }
              });
      childTripBook.getTripDetentionDetails().removeAll(tripDetentionDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetailsToRemove = new ArrayList<>();
      childTripBook
          .getClientCustomFieldDetails()
          .forEach(
              clientCustomFieldDetail -> {
                if (Boolean.FALSE.equals(clientCustomFieldDetail.getIsActive())) {
                  clientCustomFieldDetail.setTripBook(null);
                  clientCustomFieldDetailsToRemove.add(clientCustomFieldDetail);
                }
              });
      childTripBook.getClientCustomFieldDetails().removeAll(clientCustomFieldDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podCustomFieldDetailsToRemove = new ArrayList<>();
      childTripBook
          .getPodCustomFieldDetails()
          .forEach(
              podCustomFieldDetail -> {
                if (Boolean.FALSE.equals(podCustomFieldDetail.getIsActive())) {
                  podCustomFieldDetail.setTripBook(null);
                  podCustomFieldDetailsToRemove.add(podCustomFieldDetail);
                }
              });
      childTripBook.getPodCustomFieldDetails().removeAll(podCustomFieldDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetailsToRemove = new ArrayList<>();
      childTripBook
          .getScannedDocumentDetails()
          .forEach(
              scannedDocumentDetail -> {
                if (Boolean.FALSE.equals(scannedDocumentDetail.getIsActive())) {
                  scannedDocumentDetail.setTripBook(null);
                  scannedDocumentDetailsToRemove.add(scannedDocumentDetail);
                }
              });
      childTripBook.getScannedDocumentDetails().removeAll(scannedDocumentDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldPropertiesToRemove = new ArrayList<>();
      childTripBook
          .getTripBookFieldProperties()
          .forEach(
              tripBookFieldProperty -> {
                if (Boolean.FALSE.equals(tripBookFieldProperty.getIsActive())) {
                  tripBookFieldProperty.setTripBook(null);
                  tripBookFieldPropertiesToRemove.add(tripBookFieldProperty);
                }
              });
      childTripBook.getTripBookFieldProperties().removeAll(tripBookFieldPropertiesToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetailsToRemove = new ArrayList<>();
      childTripBook
          .getMiscellaneousDetails()
          .forEach(
              miscellaneousDetail -> {
                if (Boolean.FALSE.equals(miscellaneousDetail.getIsActive())) {
                  miscellaneousDetail.setTripBook(null);
                  miscellaneousDetailsToRemove.add(miscellaneousDetail);
                }
              });
      childTripBook.getMiscellaneousDetails().removeAll(miscellaneousDetailsToRemove);
    }
  }

  // Creates fresh copies of the parent's sub-components and attaches them to the child trip book.
  private void updateAllSubComponent(
      TripBook parentTripBook, TripBook childTripBook, SplitTripDto splitTripDto) {
    // Each single-valued detail is created, linked in both directions and only then filled,
    // because the update helper returns early when the child side is null.
    if (parentTripBook.getFreightDetail() != null) {
      FreightDetail freightDetail = new FreightDetail();
      childTripBook.setFreightDetail(freightDetail);
      freightDetail.setTripBook(childTripBook);
      updateFreightDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getFuelSurchargeDetail() != null) {
      FuelSurchargeDetail fuelSurchargeDetail = new FuelSurchargeDetail();
      childTripBook.setFuelSurchargeDetail(fuelSurchargeDetail);
      fuelSurchargeDetail.setTripBook(childTripBook);
      updateFuelSurchargeDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getGreenTaxDetail() != null) {
      GreenTaxDetail greenTaxDetail = new GreenTaxDetail();
      childTripBook.setGreenTaxDetail(greenTaxDetail);
      greenTaxDetail.setTripBook(childTripBook);
      updateGreenTaxDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getNoEntryDetail() != null) {
      NoEntryDetail noEntryDetail = new NoEntryDetail();
      childTripBook.setNoEntryDetail(noEntryDetail);
      noEntryDetail.setTripBook(childTripBook);
      updateNoEntryDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getGvwSurchargeDetail() != null) {
      GVWSurchargeDetail gvwSurchargeDetail = new GVWSurchargeDetail();
      childTripBook.setGvwSurchargeDetail(gvwSurchargeDetail);
      gvwSurchargeDetail.setTripBook(childTripBook);
      updateGVWSurchargeDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getTrackingChargesDetails() != null) {
      TrackingChargesDetails trackingChargesDetails = new TrackingChargesDetails();
      childTripBook.setTrackingChargesDetails(trackingChargesDetails);
      trackingChargesDetails.setTripBook(childTripBook);
      updateTrackingCharges(parentTripBook, childTripBook);
    }
    if (parentTripBook.getDocumentHandlingChargesDetails() != null) {
      DocumentHandlingChargesDetails documentHandlingChargesDetails =
          new DocumentHandlingChargesDetails();
      childTripBook.setDocumentHandlingChargesDetails(documentHandlingChargesDetails);
      documentHandlingChargesDetails.setTripBook(childTripBook);
      updateDocumentHandlingCharges(parentTripBook, childTripBook);
    }
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null) {
      BusinessDevelopmentSurcharge businessDevelopmentSurcharge = new BusinessDevelopmentSurcharge();
      childTripBook.setBusinessDevelopmentSurcharge(businessDevelopmentSurcharge);
      businessDevelopmentSurcharge.setTripBook(childTripBook);
      updateBusinessDevelopmentSurcharge(parentTripBook, childTripBook);
    }
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null) {
      MultiplePickupDeliveryDetail multiplePickupDeliveryDetail = new MultiplePickupDeliveryDetail();
      childTripBook.setMultiplePickupDeliveryDetail(multiplePickupDeliveryDetail);
      multiplePickupDeliveryDetail.setTripBook(childTripBook);
      updateMultiplePickupDeliveryDetail(parentTripBook, childTripBook);
    }
    // Lists are replaced with new ones rather than appended to, which suits a freshly created
    // child that owns no entries yet.
    if (CollectionUtils.isNotEmpty(parentTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetailsChild = new ArrayList<>();
      parentTripBook
          .getClientCustomFieldDetails()
          .forEach(
              clientCustomFieldDetailParent -> {
                ClientCustomFieldDetail clientCustomFieldDetailChild =
                    new ClientCustomFieldDetail();
                clientCustomFieldDetailChild.setTripBook(childTripBook);
                updateClientCustomField(clientCustomFieldDetailParent, clientCustomFieldDetailChild);
                clientCustomFieldDetailsChild.add(clientCustomFieldDetailChild);
              });
      childTripBook.setClientCustomFieldDetails(clientCustomFieldDetailsChild);
    }
    // New entities copy only name, charges and description from the parent; ids and other fields
    // start at their defaults.
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      List<IncidentalChargeDetail> incidentalChargeDetailsChild = new ArrayList<>();
      parentTripBook
          .getIncidentalChargeDetails()
          .forEach(
              incidentalChargeDetailParent -> {
                IncidentalChargeDetail incidentalChargeDetailChild = new IncidentalChargeDetail();
                incidentalChargeDetailChild.setTripBook(childTripBook);
                updateIncidentalCharge(incidentalChargeDetailParent, incidentalChargeDetailChild);
                incidentalChargeDetailsChild.add(incidentalChargeDetailChild);
              });
      childTripBook.setIncidentalChargeDetails(incidentalChargeDetailsChild);
    }
    // Child entries keep the parent's order, which the prorating step relies on when it writes
    // back by index.
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetailsChild = new ArrayList<>();
      parentTripBook
          .getLoadingUnloadingDetails()
          .forEach(
              loadingUnloadingDetailParent -> {
                LoadingUnloadingDetail loadingUnloadingDetailChild = new LoadingUnloadingDetail();
                loadingUnloadingDetailChild.setTripBook(childTripBook);
                updateLoadingUnloadingCharge(loadingUnloadingDetailParent, loadingUnloadingDetailChild);
                loadingUnloadingDetailsChild.add(loadingUnloadingDetailChild);
              });
      childTripBook.setLoadingUnloadingDetails(loadingUnloadingDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetailsChild = new ArrayList<>();
      parentTripBook
          .getOtherChargeDetails()
          .forEach(
              otherChargeDetailParent -> {
                OtherChargeDetail otherChargeDetailChild = new OtherChargeDetail();
                otherChargeDetailChild.setTripBook(childTripBook);
                updateOtherCharge(otherChargeDetailParent, otherChargeDetailChild);
                otherChargeDetailsChild.add(otherChargeDetailChild);
              });
      childTripBook.setOtherChargeDetails(otherChargeDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podFieldDetailsChild = new ArrayList<>();
      parentTripBook
          .getPodCustomFieldDetails()
          .forEach(
              podFieldDetailParent -> {
                PodCustomFieldDetail podFieldDetailChild = new PodCustomFieldDetail();
                podFieldDetailChild.setTripBook(childTripBook);
                updatePodFields(podFieldDetailParent, podFieldDetailChild);
                podFieldDetailsChild.add(podFieldDetailChild);
              });
      childTripBook.setPodCustomFieldDetails(podFieldDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetailsChild = new ArrayList<>();
      parentTripBook
          .getScannedDocumentDetails()
          .forEach(
              scannedDocumentDetailParent -> {
                ScannedDocumentDetail scannedDocumentDetailChild = new ScannedDocumentDetail();
                scannedDocumentDetailChild.setTripBook(childTripBook);
                updateScannedDocuments(scannedDocumentDetailParent, scannedDocumentDetailChild);

                scannedDocumentDetailsChild.add(scannedDocumentDetailChild);
              });
      childTripBook.setScannedDocumentDetails(scannedDocumentDetailsChild);
    }
    // Each detention copy also gets new slab rows pointing at the child's detention detail, built
    // inside updateTripDetentionDetails.
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetailsChild = new ArrayList<>();
      parentTripBook
          .getTripDetentionDetails()
          .forEach(
              tripDetentionDetailParent -> {
                TripDetentionDetail tripDetentionDetailChild = new TripDetentionDetail();
                tripDetentionDetailChild.setTripBook(childTripBook);
                updateTripDetentionDetails(tripDetentionDetailParent, tripDetentionDetailChild);
                tripDetentionDetailsChild.add(tripDetentionDetailChild);
              });
      childTripBook.setTripDetentionDetails(tripDetentionDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldPropertiesChild = new ArrayList<>();
      parentTripBook
          .getTripBookFieldProperties()
          .forEach(
              tripBookFieldPropertyParent -> {
                TripBookFieldProperty tripBookFieldPropertyChild = new TripBookFieldProperty();
                tripBookFieldPropertyChild.setTripBook(childTripBook);
                updateTripBookFieldProperty(tripBookFieldPropertyParent, tripBookFieldPropertyChild);
                // LR date and GR number apply to the child only when the split request supplies them
                if ("LR_DATE".equals(tripBookFieldPropertyParent.getFieldName())) {
                  // The parent's LR date property is copied but marked applicable only when this
                  // child's request supplies an LR date.
                  if (splitTripDto.getGrNumberLrDatePair() != null
                      && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
                    tripBookFieldPropertyChild.setIsApplicable(true);
                  } else {
                    tripBookFieldPropertyChild.setIsApplicable(false);
                  }
                }
                if ("GR_NUMBER".equals(tripBookFieldPropertyParent.getFieldName())) {
                  // An empty GR number counts as absent, so the property is then marked not
                  // applicable.
                  if (splitTripDto.getGrNumberLrDatePair() != null
                      && !StringUtils.isEmpty(splitTripDto.getGrNumberLrDatePair().getGrNumber())) {
                    tripBookFieldPropertyChild.setIsApplicable(true);
                  } else {
                    tripBookFieldPropertyChild.setIsApplicable(false);
                  }
                }
                tripBookFieldPropertiesChild.add(tripBookFieldPropertyChild);
              });
      childTripBook.setTripBookFieldProperties(tripBookFieldPropertiesChild);
    }
    // Miscellaneous values, including LR date and GR number, are copied here at the parent's
    // values; the prorating step then replaces those two from the request.
    if (CollectionUtils.isNotEmpty(parentTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetailsChild = new ArrayList<>();
      parentTripBook
          .getMiscellaneousDetails()
          .forEach(
              miscellaneosDetailParent -> {
                MiscellaneousDetail miscellaneousDetailChild = new MiscellaneousDetail();
                miscellaneousDetailChild.setTripBook(childTripBook);
                updateMiscellaneousDetail(miscellaneosDetailParent, miscellaneousDetailChild);
                miscellaneousDetailsChild.add(miscellaneousDetailChild);
              });
      childTripBook.setMiscellaneousDetails(miscellaneousDetailsChild);
    }
  }

  /**
   * Recalculates the charges of a child trip book from its parent, using the split ratios and
   * the ratio totals supplied by the caller.
   */
  private TripBook updateChargesInChildTripBook(TripBook parentTripBook, TripBook childTripBook,
                                                SplitTripDto splitTripDto,
                                                HashMap<String, BigDecimal> chargeToTotalRatioMap) {
    // The default ratio is this child's split-basis field value, used for any charge whose ratio
    // total is zero; with several flagged fields the last one wins, and with none it stays zero,
    // giving that child no share.
    BigDecimal defaultRatio = BigDecimal.ZERO;
    for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
      if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
        defaultRatio = new BigDecimal(splitCustomFieldDto.getFieldValue());
      }
    }
    // Sum of every amount assigned below that counts toward the bill; it becomes the child's
    // totalCharges.
    BigDecimal totalCharge = BigDecimal.ZERO;

    //freight charges
    if (parentTripBook.getFreightDetail() != null
        && parentTripBook.getFreightDetail().getFreightCharge() != null) {
      BigDecimal childFreightCharge = BigDecimal.ZERO;
      // With freight 1000 and freight ratios 1 and 3 the total is 4, so the children get 250.0000
      // and 750.0000. With no freight ratios but split-basis values 2 and 3, the first child gets
      // 1000 times 2 over 5, which is 400.0000. Results are rounded half-up to four decimals, so
      // 100 split 1:1:1 gives 33.3333 each and the shares sum to 99.9999.
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL")) == 0) {
        childFreightCharge =
            parentTripBook.getFreightDetail().getFreightCharge()
                .multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      } else {

        childFreightCharge =
            parentTripBook.getFreightDetail().getFreightCharge()
                .multiply(splitTripDto.getFreightChargeRatio())
                .divide(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      // The child's freight detail exists at this point because updateAllSubComponent created it
      // whenever the parent had one.
      childTripBook.getFreightDetail().setFreightCharge(childFreightCharge);
      totalCharge = totalCharge.add(childFreightCharge);
    }

    //FSC charges
    if (parentTripBook.getFuelSurchargeDetail() != null
        && parentTripBook.getFuelSurchargeDetail().getFuelSurcharge() != null) {
      BigDecimal childFSC = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL")) == 0) {
        childFSC = parentTripBook.getFuelSurchargeDetail().getFuelSurcharge()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childFSC =
            parentTripBook.getFuelSurchargeDetail().getFuelSurcharge()
                .multiply(splitTripDto.getFscChargeRatio())
                .divide(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getFuelSurchargeDetail().setFuelSurcharge(childFSC);
      // A non-applicable fuel surcharge keeps its prorated amount but contributes nothing: its
      // total is set to zero and it is left out of the running total.
      if (childTripBook.getFuelSurchargeDetail().getApplicability()) {
        totalCharge = totalCharge.add(childFSC);
        childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      } else {
        childTripBook.getFuelSurchargeDetail().setTotal(BigDecimal.ZERO);
      }
    }

    //green Tax charges
    if (parentTripBook.getGreenTaxDetail() != null
        && parentTripBook.getGreenTaxDetail().getCharges() != null) {
      BigDecimal childGreenTax = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL")) == 0) {
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childGreenTax =
            parentTripBook.getGreenTaxDetail().getCharges()
                .multiply(splitTripDto.getGreenTaxChargeRatio())
                .divide(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getGreenTaxDetail().setCharges(childGreenTax);
      totalCharge = totalCharge.add(childGreenTax);
    }

    //noEntry charges
    if (parentTripBook.getNoEntryDetail() != null
        && parentTripBook.getNoEntryDetail().getCharges() != null) {
      BigDecimal childNoEntry = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL")) == 0) {
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {

        childNoEntry =
            parentTripBook.getNoEntryDetail().getCharges()
                .multiply(splitTripDto.getNoEntryChargeRatio())
                .divide(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getNoEntryDetail().setCharges(childNoEntry);
      totalCharge = totalCharge.add(childNoEntry);
    }

    //gvwSurcharge charges
    if (parentTripBook.getGvwSurchargeDetail() != null
        && parentTripBook.getGvwSurchargeDetail().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {

        childCharge =
            parentTripBook.getGvwSurchargeDetail().getCharges()
                .multiply(splitTripDto.getGvwSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);

      }
      childTripBook.getGvwSurchargeDetail().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //trackingCharges
    if (parentTripBook.getTrackingChargesDetails() != null
        && parentTripBook.getTrackingChargesDetails().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        childCharge =
            parentTripBook.getTrackingChargesDetails().getCharges()
                .multiply(splitTripDto.getTrackingChargeRatio())
                .divide(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getTrackingChargesDetails().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //DocumentHandling Charges
    if (parentTripBook.getDocumentHandlingChargesDetails() != null
        && parentTripBook.getDocumentHandlingChargesDetails().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getDocumentHandlingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);

      } else {
        childCharge = parentTripBook.getDocumentHandlingChargesDetails().getCharges()
            .multiply(splitTripDto.getDocumentHandlingChargeRatio())
            .divide(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      }
      childTripBook.getDocumentHandlingChargesDetails().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    //BusinessDevelopmentSurcharge
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null
        && parentTripBook.getBusinessDevelopmentSurcharge().getTotal() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap
          .get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL")) == 0) {
        childCharge = parentTripBook.getBusinessDevelopmentSurcharge().getTotal()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        childCharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal()
                .multiply(splitTripDto.getBusinessDevelopmentSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getBusinessDevelopmentSurcharge().setTotal(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    // Indexed by charge name; toMap throws IllegalStateException if the parent has two incidental
    // charges with the same name.
    Map<String, IncidentalChargeDetail> incidentalChargesFromParentMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      incidentalChargesFromParentMap = parentTripBook.getIncidentalChargeDetails().stream()
          .collect(Collectors.toMap(IncidentalChargeDetail::getName, Function.identity()));
    }

    //IncidentalCharges
    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      // Child entries are matched to the parent by name. A matched entry is rescaled from the
      // parent's amount; an unmatched entry keeps its own amount and is added to the total
      // unscaled, as a fixed charge.
      int index = 0;
      for (IncidentalChargeDetail incidentalChargeDetail :
          childTripBook.getIncidentalChargeDetails()) {
        IncidentalChargeDetail incidentalChargeDetailFromParent =
            incidentalChargesFromParentMap.get(incidentalChargeDetail.getName());
        // A parent entry with a null charge leaves the child entry as it is and adds nothing to
        // the total.
        if (incidentalChargeDetailFromParent != null) {
          if (incidentalChargeDetailFromParent.getCharges() != null) {
            BigDecimal childIncidentalCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO
                .compareTo(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL")) == 0) {
              childIncidentalCharge = incidentalChargeDetailFromParent.getCharges()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                      RoundingMode.HALF_UP);
            } else {
              childIncidentalCharge = incidentalChargeDetailFromParent.getCharges()
                  .multiply(splitTripDto.getIncidentalChargeRatio())
                  .divide(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
            }
            childTripBook.getIncidentalChargeDetails().get(index)
                .setCharges(childIncidentalCharge);
            totalCharge = totalCharge.add(childIncidentalCharge);
          }
        } else {
          totalCharge = totalCharge.add(incidentalChargeDetail.getCharges() != null
              ? incidentalChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    //LoadingUnloadingDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      // Walks the parent's list and writes to the child entry at the same index, which relies on
      // the child list holding copies in the parent's order.
      int index = 0;
      for (LoadingUnloadingDetail loadingUnloadingDetail :
          parentTripBook.getLoadingUnloadingDetails()) {
        BigDecimal loadingUnloadingChargeToAdd = BigDecimal.ZERO;

        if (BigDecimal.ZERO.compareTo(
            chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
          // The scaled applicable charge is only added to the total; it is not stored on the child
          // entry.
          loadingUnloadingChargeToAdd =
              loadingUnloadingDetail.getApplicableLoadingUnloadingCharge()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
        } else {
          loadingUnloadingChargeToAdd = loadingUnloadingDetail
              .getApplicableLoadingUnloadingCharge()
              .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
              .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                  4, RoundingMode.HALF_UP);
        }
        totalCharge = totalCharge.add(loadingUnloadingChargeToAdd);
        // POD and fixed charges use the same ratio as the applicable charge, so a detail's parts
        // stay in proportion.
        if (loadingUnloadingDetail.getPodCharges() != null) {
          BigDecimal podCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"))
              == 0) {
            podCharges =
                loadingUnloadingDetail.getPodCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            podCharges =
                loadingUnloadingDetail.getPodCharges()
                    .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
                    .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setPodCharges(podCharges);
        }
        if (loadingUnloadingDetail.getFixedCharges() != null) {
          BigDecimal fixedCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"))
              == 0) {
            fixedCharges =
                loadingUnloadingDetail.getFixedCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            fixedCharges =
                loadingUnloadingDetail.getFixedCharges()
                    .multiply(splitTripDto.getLoadingUnloadingChargeRatio())
                    .divide(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setFixedCharges(fixedCharges);
        }
        // The stored total is whatever the child's getApplicableLoadingUnloadingCharge returns
        // after its POD and fixed charges were rescaled.
        childTripBook.getLoadingUnloadingDetails().get(index)
            .setTotal(childTripBook.getLoadingUnloadingDetails().get(index)
                .getApplicableLoadingUnloadingCharge());
        index++;
      }
    }

    //multiplePickup Charges
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null
        && parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null) {
      BigDecimal multiplePickupDeliveryCharge = BigDecimal.ZERO;

      if (BigDecimal.ZERO.compareTo(
          chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL")) == 0) {

        multiplePickupDeliveryCharge =
            parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge()
                .multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      } else {

        multiplePickupDeliveryCharge =
            parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge()
                .multiply(splitTripDto.getMultiplePickupDeliveryChargeRatio())
                .divide(chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getMultiplePickupDeliveryDetail()
          .setPickupDeliveryCharge(multiplePickupDeliveryCharge);
      totalCharge = totalCharge.add(multiplePickupDeliveryCharge);
    }

    //OtherCharges
    Map<String, OtherChargeDetail> otherChargesFromParentMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      otherChargesFromParentMap = parentTripBook.getOtherChargeDetails().stream()
          .collect(Collectors.toMap(OtherChargeDetail::getName, Function.identity()));
    }

    // Same rule as incidental charges: names shared with the parent are rescaled from the parent's
    // amount, child-only names are added at face value.
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      int index = 0;
      for (OtherChargeDetail otherChargeDetail : childTripBook.getOtherChargeDetails()) {

        OtherChargeDetail otherChargeDetailFromParent =
            otherChargesFromParentMap.get(otherChargeDetail.getName());
        if (otherChargeDetailFromParent != null) {
          if (otherChargeDetailFromParent.getCharges() != null) {
            BigDecimal childOtherCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL")) == 0) {
              childOtherCharge = otherChargeDetailFromParent.getCharges()
                  .multiply(defaultRatio)
                  .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                      4, RoundingMode.HALF_UP);
            } else {
              childOtherCharge =
                  otherChargeDetailFromParent.getCharges()
                      .multiply(splitTripDto.getOtherChargeRatio())
                      .divide(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL"),
                          4, RoundingMode.HALF_UP);
            }
            childTripBook.getOtherChargeDetails().get(index).setCharges(childOtherCharge);
            totalCharge = totalCharge.add(childOtherCharge);
          }

        } else {
          totalCharge = totalCharge.add(otherChargeDetail.getCharges() != null
              ? otherChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    //TripDetentionDetails
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      // Parent entries are walked by index and written to the child entry at the same position, as
      // with loading details.
      int index = 0;
      for (TripDetentionDetail tripDetentionDetail : parentTripBook.getTripDetentionDetails()) {

        // Manual, actual, POD and prime detention amounts are all scaled by the same ratio, but
        // only the actual amount is added to the total.
        if (tripDetentionDetail.getManualDetentionCharges() != null) {
          BigDecimal manualDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            manualDetentionCharges =
                tripDetentionDetail.getManualDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            manualDetentionCharges =
                tripDetentionDetail.getManualDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setManualDetentionCharges(manualDetentionCharges);
        }


        if (tripDetentionDetail.getActualDetentionCharges() != null) {
          BigDecimal actualDetentionCharge = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            actualDetentionCharge =
                tripDetentionDetail.getActualDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            actualDetentionCharge =
                tripDetentionDetail.getActualDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setActualDetentionCharges(actualDetentionCharge);
          totalCharge = totalCharge.add(actualDetentionCharge);
        }

        if (tripDetentionDetail.getPodDetentionCharges() != null) {
          BigDecimal podDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            podDetentionCharges =
                tripDetentionDetail.getPodDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          } else {
            podDetentionCharges =
                tripDetentionDetail.getPodDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPodDetentionCharges(podDetentionCharges);
        }

        if (tripDetentionDetail.getPrimeDetentionCharges() != null) {
          BigDecimal primeDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            primeDetentionCharges =
                tripDetentionDetail.getPrimeDetentionCharges()
                    .multiply(defaultRatio)
                    .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                        4,
                        RoundingMode.HALF_UP);
          } else {
            primeDetentionCharges =
                tripDetentionDetail.getPrimeDetentionCharges()
                    .multiply(splitTripDto.getDetentionChargeRatio())
                    .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"),
                        4, RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPrimeDetentionCharges(primeDetentionCharges);
        }
        index++;
      }
    }

    //static details
    if (CollectionUtils.isNotEmpty(childTripBook.getMiscellaneousDetails())) {
      // Both static values are cleared first, so a child whose request omits them ends up with
      // null rather than the parent's value.
      childTripBook.getMiscellaneousDetails().forEach(miscellaneousDetail -> {
            if ("LR_DATE".equals(miscellaneousDetail.getFieldName())) {
              miscellaneousDetail.setFieldValue(null);
              if (splitTripDto.getGrNumberLrDatePair() != null
                  && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
                miscellaneousDetail.setFieldValue(splitTripDto
                    .getGrNumberLrDatePair().getLrDate().toString());
              }
            }
            if ("GR_NUMBER".equals(miscellaneousDetail.getFieldName())) {
              miscellaneousDetail.setFieldValue(null);
              if (splitTripDto.getGrNumberLrDatePair() != null
                  && splitTripDto.getGrNumberLrDatePair().getGrNumber() != null) {
                miscellaneousDetail.setFieldValue(splitTripDto.getGrNumberLrDatePair().getGrNumber());
              }
            }
          }
      );
    }

    //removed unselected documents from child docs
    if (CollectionUtils.isNotEmpty(childTripBook.getScannedDocumentDetails())) {
      // Child documents not named in the request are marked for removal; when the request names no
      // documents, every child document goes.
      List<Integer> scannedDocumentDetailsIndexToRemove = new ArrayList<>();
      Integer index = 0;
      for (ScannedDocumentDetail scannedDocumentDetail :
          childTripBook.getScannedDocumentDetails()) {
        if (CollectionUtils.isEmpty(splitTripDto.getDocumentNames())) {
          scannedDocumentDetailsIndexToRemove.add(index++);
        } else {
          if (!splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            scannedDocumentDetailsIndexToRemove.add(index);
          }
          index++;
        }
      }
      // Removal runs from the highest index down so each removal leaves lower indexes valid; marks
      // at 1 and 3 remove 3 first, then 1.
      Collections.sort(scannedDocumentDetailsIndexToRemove);
      Collections.reverse(scannedDocumentDetailsIndexToRemove);
      for (Integer indexToRemove : scannedDocumentDetailsIndexToRemove) {
        childTripBook.getScannedDocumentDetails().remove((int) indexToRemove);
      }
    }


    //add docs from parent to child
    List<String> existingDocumentNames = childTripBook.getScannedDocumentDetails().stream()
        .map(scannedDocumentDetail -> scannedDocumentDetail.getDocumentName())
        .collect(Collectors.toList());

    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> newScannedDocumentDetails = new ArrayList<>();
      for (int index = 0; index < parentTripBook.getScannedDocumentDetails().size(); index++) {
        ScannedDocumentDetail scannedDocumentDetail =
            parentTripBook.getScannedDocumentDetails().get(index);
        boolean needed = false;
        if (CollectionUtils.isNotEmpty(existingDocumentNames)) {
          // A parent document is cloned onto the child only when the request names it and the
          // child does not already have it, so no document appears twice.
          if (!existingDocumentNames.contains(scannedDocumentDetail.getDocumentName())
              && CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
              && splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            needed = true;
          }
        } else { //doc not present
          if (CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
              && splitTripDto.getDocumentNames().contains(scannedDocumentDetail.getDocumentName())) {
            needed = true;
          }
        }
        if (needed) {
          ScannedDocumentDetail scannedDocumentDetailChild =
              (ScannedDocumentDetail) SerializationUtils.clone(
                  (Serializable) parentTripBook.getScannedDocumentDetails().get(index));
          scannedDocumentDetailChild.setTripBook(childTripBook);
          scannedDocumentDetailChild.setId(null);
          newScannedDocumentDetails.add(scannedDocumentDetailChild);
        }

      }
      childTripBook.getScannedDocumentDetails().addAll(newScannedDocumentDetails);
    }

    // Document-section properties for documents not named in the request are removed, and LR date
    // and GR number properties get their applicability from the request.
    if (CollectionUtils.isNotEmpty(childTripBook.getTripBookFieldProperties())) {
      List<Integer> tripBookFieldPropertiesIndexToRemove = new ArrayList<>();

      Integer index = 0;
      for (TripBookFieldProperty tripBookFieldProperty :
          childTripBook.getTripBookFieldProperties()) {
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          // Here the index is advanced before continue skips the increment at the end of the loop,
          // so each property advances it exactly once.
          if (CollectionUtils.isEmpty(splitTripDto.getDocumentNames())) {
            tripBookFieldPropertiesIndexToRemove.add(index++);
            continue;
          } else {

            if (!splitTripDto.getDocumentNames().contains(tripBookFieldProperty.getFieldName())) {
              tripBookFieldPropertiesIndexToRemove.add(index);
            }
          }
        }
        if (FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          if ("LR_DATE".equals(tripBookFieldProperty.getFieldName())) {
            if (splitTripDto.getGrNumberLrDatePair() != null
                && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
              tripBookFieldProperty.setIsApplicable(Boolean.TRUE);
            } else {
              tripBookFieldProperty.setIsApplicable(Boolean.FALSE);
            }
          }
          if ("GR_NUMBER".equals(tripBookFieldProperty.getFieldName())) {
            if (splitTripDto.getGrNumberLrDatePair() != null
                && !StringUtils.isEmpty(splitTripDto.getGrNumberLrDatePair().getGrNumber())) {
              tripBookFieldProperty.setIsApplicable(Boolean.TRUE);
            } else {
              tripBookFieldProperty.setIsApplicable(Boolean.FALSE);
            }
          }
        }
        index++;
      }
      // Indexes are removed in descending order for the same reason as the document removal above.
      Collections.sort(tripBookFieldPropertiesIndexToRemove);
      Collections.reverse(tripBookFieldPropertiesIndexToRemove);
      for (Integer indexToRemove : tripBookFieldPropertiesIndexToRemove) {
        childTripBook.getTripBookFieldProperties().remove((int) indexToRemove);
      }
    }

    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> newTripBookFieldProperties = new ArrayList<>();
      for (int index = 0; index < parentTripBook.getTripBookFieldProperties().size(); index++) {
        TripBookFieldProperty tripBookFieldProperty =
            parentTripBook.getTripBookFieldProperties().get(index);
        boolean needed = false;
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          // Document-section properties are matched by field name against the surviving document
          // names, mirroring the document copy rule so each added document also gets its property.
          if (CollectionUtils.isNotEmpty(existingDocumentNames)) {
            if (!existingDocumentNames.contains(tripBookFieldProperty.getFieldName())
                && CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
                && splitTripDto.getDocumentNames()
                .contains(tripBookFieldProperty.getFieldName())) {
              needed = true;
            }
          } else { //doc not present
            if (CollectionUtils.isNotEmpty(splitTripDto.getDocumentNames())
                && splitTripDto.getDocumentNames().contains(tripBookFieldProperty.getFieldName())) {
              needed = true;
            }
          }
          if (needed) {
            TripBookFieldProperty tripBookFieldPropertyChild =
                (TripBookFieldProperty) SerializationUtils.clone(
                    (Serializable) parentTripBook.getTripBookFieldProperties().get(index));
            tripBookFieldPropertyChild.setTripBook(childTripBook);
            tripBookFieldPropertyChild.setId(null);
            newTripBookFieldProperties.add(tripBookFieldPropertyChild);
          }
        }
      }
      childTripBook.getTripBookFieldProperties().addAll(newTripBookFieldProperties);

    }

    // Replaces the total copied from the parent header with the sum of this child's prorated and
    // fixed amounts.
    childTripBook.setTotalCharges(totalCharge);
    return childTripBook;
  }

  /**
   * Recomputes a re-copied child's charges from the ratios stored at split time instead of a
   * request. Unlike the request-based overload, it scales the child's own copied amounts, which
   * updateChildAsCopy has just reset to the parent's values, and walks the child's lists rather
   * than the parent's.
   */
  private void updateChargesInChildTripBook(final TripBook parentTripBook,
      final TripBook childTripBook, final ChildSplitCharges childSplitCharges,
      final HashMap<String, BigDecimal> chargeToTotalRatioMap,
      final Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap) {

    // The default ratio comes from this child's stored split-basis field; the last flagged field
    // wins and none leaves it at zero.
    List<ChildSplitCustomField> childSplitCustomFields =
        childTripBookVsSplitCustomFieldsMap.get(childSplitCharges.getTripBookId());
    BigDecimal defaultRatio = BigDecimal.ZERO;
    for (ChildSplitCustomField childSplitCustomField : childSplitCustomFields) {
      if (Boolean.TRUE.equals(childSplitCustomField.getIsSplitBasis())) {
        defaultRatio = new BigDecimal(childSplitCustomField.getFieldValue());
      }
    }

    BigDecimal totalCharge = BigDecimal.ZERO;
    // Freight Charge
    if (parentTripBook.getFreightDetail() != null
        && parentTripBook.getFreightDetail().getFreightCharge() != null) {
      BigDecimal childFreightCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL")) == 0) {
        //if Freight Ratio not given, use Default Ratio
        // childFreightCharge = Parent Freight Charge * Default Ratio / Default Ratio Total
        childFreightCharge = parentTripBook.getFreightDetail().getFreightCharge().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // childFreightCharge = Parent Freight Charge * Freight Ratio / Freight Ratio Total
        childFreightCharge = parentTripBook.getFreightDetail().getFreightCharge().multiply(
            childSplitCharges.getBasicFreightRatio()).divide(
            chargeToTotalRatioMap.get("FREIGHT_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getFreightDetail().setFreightCharge(childFreightCharge);
      totalCharge = totalCharge.add(childFreightCharge);
    }

    // FSC Charge
    if (parentTripBook.getFuelSurchargeDetail() != null
        && parentTripBook.getFuelSurchargeDetail().getFuelSurcharge() != null) {
      BigDecimal childFSC = BigDecimal.ZERO;
      // This path scales the parent's fuel surcharge total and writes only the child's total; the
      // child's fuelSurcharge field keeps the value copied by updateFuelSurchargeDetail.
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("FSC_RATIO_TOTAL")) == 0) {
        //if FSC Ratio not given, use Default Ratio
        // Child FSC =  Parent FSC * Default Ratio / Default Ratio Total
        childFSC = parentTripBook.getFuelSurchargeDetail().getTotal().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        //childFSC = Parent FSC * Child FSC Ratio / FSC RATIO Total
        childFSC = parentTripBook.getFuelSurchargeDetail().getTotal().multiply(
            childSplitCharges.getFscRatio()).divide(
            chargeToTotalRatioMap.get("FSC_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      if (childTripBook.getFuelSurchargeDetail().getApplicability()) {
        totalCharge = totalCharge.add(childFSC);
        childTripBook.getFuelSurchargeDetail().setTotal(childFSC);
      } else {
        childTripBook.getFuelSurchargeDetail().setTotal(BigDecimal.ZERO);
      }
    }

    // Green Tax Charge
    if (parentTripBook.getGreenTaxDetail() != null
        && parentTripBook.getGreenTaxDetail().getCharges() != null) {
      BigDecimal childGreenTax = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL")) == 0) {
        //if Green Tax Ratio not given, use Default Ratio
        // ChildGreenTax =  Parent Green Tax * Default Ratio / Default Ratio Total
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildGreenTax = Parent Green Tax * Green Tax Ratio / Green Tax Ratio Total
        childGreenTax = parentTripBook.getGreenTaxDetail().getCharges().multiply(
            childSplitCharges.getGreenTaxRatio()).divide(
            chargeToTotalRatioMap.get("GREEN_TAX_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getGreenTaxDetail().setCharges(childGreenTax);
      totalCharge = totalCharge.add(childGreenTax);
    }

    // No Entry Charge
    if (parentTripBook.getNoEntryDetail() != null
        && parentTripBook.getNoEntryDetail().getCharges() != null) {
      BigDecimal childNoEntry = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL")) == 0) {
        //if No Entry Ratio not given, use Default Ratio
        // childNoEntryCharge = Parent No Entry Charge * Default Ratio / Default Ratio Total
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges().multiply(
            defaultRatio).divide(
            chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildNoEntry = Parent No Entry * No Entry Ratio / No Entry Ratio Total
        childNoEntry = parentTripBook.getNoEntryDetail().getCharges().multiply(
            childSplitCharges.getNoEntryRatio()).divide(
            chargeToTotalRatioMap.get("NO_ENTRY_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      }
      childTripBook.getNoEntryDetail().setCharges(childNoEntry);
      totalCharge = totalCharge.add(childNoEntry);
    }

    // Handle GVW Surcharge Charge
    if (parentTripBook.getGvwSurchargeDetail() != null
        && parentTripBook.getGvwSurchargeDetail().getCharges() != null) {
      BigDecimal childCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL")) == 0) {
        //if GVW Ratio not given, use Default Ratio
        // childGvwCharge = Parent Gvw Charge * Default Ratio / Default Ratio Total
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges().multiply(
            defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
            RoundingMode.HALF_UP);
      } else {
        // ChildGvwCharge = Parent Gvw Charge * Gvw Surcharge Ratio / Gvw Surcharge Ratio Total
        childCharge = parentTripBook.getGvwSurchargeDetail().getCharges().multiply(
            childSplitCharges.getGvwSurchargeRatio()).divide(chargeToTotalRatioMap.get("GVW_RATIO_TOTAL"),
            4, RoundingMode.HALF_UP);
      }
      childTripBook.getGvwSurchargeDetail().setCharges(childCharge);
      totalCharge = totalCharge.add(childCharge);
    }

    // Handle Tracking Charges
    if (parentTripBook.getTrackingChargesDetails() != null
        && parentTripBook.getTrackingChargesDetails().getCharges() != null) {
      BigDecimal childTrackingCharges = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL")) == 0) {
        //if Tracking Ratio not given, use Default Ratio
        childTrackingCharges = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(defaultRatio)
            .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      } else {
        // Tracking Charges(Child) = Tracking Charges (Parent) * Tracking Ratio / Tracking Ratio Total
        childTrackingCharges = parentTripBook.getTrackingChargesDetails().getCharges()
            .multiply(childSplitCharges.getTrackingChargesRatio())
            .divide(chargeToTotalRatioMap.get("TRACKING_RATIO_TOTAL"),
                4, RoundingMode.HALF_UP);
      }
      childTripBook.getTrackingChargesDetails().setCharges(childTrackingCharges);
      totalCharge = totalCharge.add(childTrackingCharges);
    }

    // Handle Document Charge Details
    if (parentTripBook.getDocumentHandlingChargesDetails() != null
        && parentTripBook.getDocumentHandlingChargesDetails().getCharges() != null) {
      BigDecimal childDocumentHandlingCharges = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(
          chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL")) == 0) {
        //if Document Handling Ratio not given, use Default Ratio
        // childCharge = Parent Charge * Default Ratio / Default Ratio Total
        childDocumentHandlingCharges =
            parentTripBook.getDocumentHandlingChargesDetails().getCharges()
                .multiply(defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      } else {
        // ChildCharge = Parent Charge * Document Handling Charge Ratio / Document Handling Charge Ratio Total
        childDocumentHandlingCharges =
            parentTripBook.getDocumentHandlingChargesDetails().getCharges()
                .multiply(childSplitCharges.getDocumentHandlingChargesRatio())
                .divide(chargeToTotalRatioMap.get("DOCUMENT_HANDLING_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
      }
      childTripBook.getDocumentHandlingChargesDetails().setCharges(childDocumentHandlingCharges);
      totalCharge = totalCharge.add(childDocumentHandlingCharges);
    }


    // Handle Business Development Charges
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null
        && parentTripBook.getBusinessDevelopmentSurcharge().getTotal() != null) {
      BigDecimal childBusinessDevelopmentSurcharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO
          .compareTo(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL")) == 0) {
        //if Business Development Surcharge Ratio not given, use Default Ratio, childBusinessDevelopmentSurcharge = ParentBusinessDevelopmentSurcharge * Default Ratio / Default Total Ratio
        childBusinessDevelopmentSurcharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal().multiply(
                defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      } else {
        // childBusinessDevelopmentSurcharge = ParentBusinessDevelopmentSurcharge * Business Development Surcharge Ratio / BusinessDevelopmentSurcharge Ratio Total
        childBusinessDevelopmentSurcharge =
            parentTripBook.getBusinessDevelopmentSurcharge().getTotal().multiply(
                childSplitCharges.getBusinessDevelopmentSurchargeRatio())
                .divide(chargeToTotalRatioMap.get("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL"),
                    4, RoundingMode.HALF_UP);
      }
      childTripBook.getBusinessDevelopmentSurcharge().setTotal(
          childBusinessDevelopmentSurcharge);
      totalCharge = totalCharge.add(childBusinessDevelopmentSurcharge);
    }

    // Incidental charges
    List<String> incidentalChargesFromParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      incidentalChargesFromParent = parentTripBook.getIncidentalChargeDetails().stream()
          .map(IncidentalChargeDetail::getName).collect(Collectors.toList());
    }

    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      int index = 0;
      for (IncidentalChargeDetail incidentalChargeDetail : childTripBook
          .getIncidentalChargeDetails()) {

        // Example: a child entry named Toll at 300, present on the parent, with incidental ratios
        // 1 and 2 becomes 100.0000 for the first child; a child-only entry at 40 stays 40 and adds
        // 40 to the total.
        if (incidentalChargesFromParent.contains(incidentalChargeDetail.getName())) {
          if (incidentalChargeDetail.getCharges() != null) {
            BigDecimal childIncidentalCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL")) == 0) {
              //if Incidental Ratio not given, use Default Ratio
              // Child Incidental Charge = Parent Incidental Charge * Default Ratio / Default Ratio Total
              childIncidentalCharge = incidentalChargeDetail.getCharges().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
            } else {
              //Child Incidental Charge = Parent Incidental Charge * Incidental Ratio / Incidental TOTAL RATIO
              childIncidentalCharge = incidentalChargeDetail.getCharges().multiply(
                  childSplitCharges.getIncidentalRatio()).divide(
                  chargeToTotalRatioMap.get("INCIDENTAL_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
            }
            childTripBook.getIncidentalChargeDetails().get(index)
                .setCharges(childIncidentalCharge);
            totalCharge = totalCharge.add(childIncidentalCharge);
          }
        }
        //Incidental charge not on the parent is a fixed charge
        else {
          totalCharge = totalCharge.add(incidentalChargeDetail.getCharges() != null ?
              incidentalChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }


    // Loading Unloading Details
    if (CollectionUtils.isNotEmpty(childTripBook.getLoadingUnloadingDetails())) {
      int index = 0;
      // Walks the child's own list, so scaling uses the child's copied applicable, POD and fixed
      // amounts and writes back to the same entry.
      for (LoadingUnloadingDetail loadingUnloadingDetail : childTripBook
          .getLoadingUnloadingDetails()) {
        //Applicable Loading Unloading Charge
        BigDecimal loadingUnloadingChargeToAdd = BigDecimal.ZERO;

        if (BigDecimal.ZERO
            .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
          //if loading unloading Ratio not given, use Default Ratio
          // Charge(Child) = Applicable Charge (Parent) * Default Ratio / Default Total
          loadingUnloadingChargeToAdd = loadingUnloadingDetail
              .getApplicableLoadingUnloadingCharge().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
        } else {
          // Charge(Child) = Applicable Charge (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
          loadingUnloadingChargeToAdd = loadingUnloadingDetail.getApplicableLoadingUnloadingCharge()
              .multiply(childSplitCharges.getLoadingUnloadingRatio()).divide(
                  chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
        }
        totalCharge = totalCharge.add(loadingUnloadingChargeToAdd);

        //POD Charges
        if (loadingUnloadingDetail.getPodCharges() != null) {
          BigDecimal podCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO
              .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
            //if loading unloading Ratio not given, use Default Ratio
            // POD Charges(Child) = POD Charges (Parent) * Default Ratio / Default Total
            podCharges = loadingUnloadingDetail.getPodCharges().multiply(
                defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          } else {
            // POD Charges(Child) = POD Charges (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
            podCharges = loadingUnloadingDetail.getPodCharges()
                .multiply(childSplitCharges.getLoadingUnloadingRatio()).divide(
                    chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index).setPodCharges(podCharges);
        }

        //Fixed Charges
        if (loadingUnloadingDetail.getFixedCharges() != null) {
          BigDecimal fixedCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO
              .compareTo(chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL")) == 0) {
            //if loading unloading Ratio not given, use Default Ratio
            // Fixed Charges(Child) = Fixed Charges (Parent) * Default Ratio / Default Total
            fixedCharges = loadingUnloadingDetail.getFixedCharges().multiply(
                defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
          } else {
            // Fixed Charges(Child) = Fixed Charges (Parent) * Loading Unloading Ratio / Loading Unloading Ratio Total
            fixedCharges = loadingUnloadingDetail.getFixedCharges().multiply(
                childSplitCharges.getLoadingUnloadingRatio()).divide(
                chargeToTotalRatioMap.get("LOADING_UNLOADING_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
          }
          childTripBook.getLoadingUnloadingDetails().get(index)
              .setFixedCharges(fixedCharges);
        }
        //Total stays equal to the applicable loading unloading charge
        childTripBook.getLoadingUnloadingDetails().get(index)
            .setTotal(childTripBook.getLoadingUnloadingDetails().get(index)
                .getApplicableLoadingUnloadingCharge());
        index++;
      }
    }

    // Handle Multiple Pick Up Delivery Details
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null
        && parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null) {
      BigDecimal multiplePickupDeliveryCharge = BigDecimal.ZERO;
      if (BigDecimal.ZERO
          .compareTo(chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL")) == 0) {
        //if Pick Up Delivery Charges Ratio not given, use Default Ratio
        multiplePickupDeliveryCharge = parentTripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge().multiply(
                defaultRatio).divide(
                chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
      } else {
        // Child Pick Up Delivery = Parent Pick Up Delivery * Pick Up Delivery Ratio / Pick Up Delivery Ratio Total
        multiplePickupDeliveryCharge = parentTripBook.getMultiplePickupDeliveryDetail()
            .getPickupDeliveryCharge().multiply(
                childSplitCharges.getMultiplePickupDeliveryRatio()).divide(
                chargeToTotalRatioMap.get("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL"), 4,
                RoundingMode.HALF_UP);
      }
      childTripBook.getMultiplePickupDeliveryDetail()
          .setPickupDeliveryCharge(multiplePickupDeliveryCharge);
      totalCharge = totalCharge.add(multiplePickupDeliveryCharge);
    }

    // Name list for other charges, used the same way as the incidental list above.
    List<String> otherChargesFromParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      otherChargesFromParent = parentTripBook.getOtherChargeDetails().stream()
          .map(OtherChargeDetail::getName).collect(Collectors.toList());
    }


    // Handle Other Charges
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      int index = 0;
      for (OtherChargeDetail otherChargeDetail : childTripBook
          .getOtherChargeDetails()) {

        if (otherChargesFromParent.contains(otherChargeDetail.getName())) {
          if (otherChargeDetail.getCharges() != null) {
            BigDecimal otherCharge = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL")) == 0) {

              //if Other Ratio not given, use Default Ratio
              // Child Other Charge = Parent Other Charge * Default Ratio / Default Ratio Total
              otherCharge = otherChargeDetail.getCharges().multiply(
                  defaultRatio).divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                  RoundingMode.HALF_UP);
            } else {
              //Child Other Charge = Parent Other Charge * Other Ratio / Other TOTAL RATIO
              otherCharge = otherChargeDetail.getCharges().multiply(
                  childSplitCharges.getOtherRatio()).divide(
                  chargeToTotalRatioMap.get("OTHER_RATIO_TOTAL"), 4, RoundingMode.HALF_UP);
            }
            childTripBook.getOtherChargeDetails().get(index).setCharges(otherCharge);
            totalCharge = totalCharge.add(otherCharge);
          }
        }
        //Other charge not on the parent is a fixed charge
        else {
          totalCharge = totalCharge.add(otherChargeDetail.getCharges() != null ?
              otherChargeDetail.getCharges() : BigDecimal.ZERO);
        }
        index++;
      }
    }

    // Handle Trip Detention Details
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      int index = 0;
      // Detention entries are scaled from the child's own copies; ROUND_HALF_UP used in some
      // branches rounds the same way as RoundingMode.HALF_UP.
      for (TripDetentionDetail tripDetentionDetail : childTripBook.getTripDetentionDetails()) {

        //calculation of Manual Detention Charge
        if (tripDetentionDetail.getManualDetentionCharges() != null) {
          BigDecimal manualDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            //if Detention Ratio Total not given, use Default Ratio
            // Child Manual Detention Charge = Parent Manual Detention Charge * Default Ratio / Default Ratio Total
            manualDetentionCharges = tripDetentionDetail.getManualDetentionCharges().multiply(
                defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            //Child Manual Detention Charge = Parent Manual Detention Charge * Detention Ratio / Detention Ratio Total
            manualDetentionCharges = tripDetentionDetail.getManualDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setManualDetentionCharges(manualDetentionCharges);
        }

        //calculation of Actual Detention Charge
        if (tripDetentionDetail.getActualDetentionCharges() != null) {
          BigDecimal actualDetentionCharge = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            //if Detention Ratio Total not given, use Default Ratio
            // Child Actual Detention Charge = Parent Actual Detention Charge * Default Ratio / Default Ratio Total
            actualDetentionCharge = tripDetentionDetail.getActualDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          } else {
            //Child Actual Detention Charge = Parent Actual Detention Charge * Detention Ratio / Detention Ratio Total
            actualDetentionCharge = tripDetentionDetail.getActualDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    RoundingMode.HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setActualDetentionCharges(actualDetentionCharge);
          totalCharge = totalCharge.add(actualDetentionCharge);
        }

        // calculation of Pod Detention Charge
        if (tripDetentionDetail.getPodDetentionCharges() != null) {
          BigDecimal podDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            // if Detention Ratio Total not given, use Default Ratio
            // Child Pod Detention Charge = Parent Pod Detention Charge * Default Ratio / Default Ratio Total
            podDetentionCharges = tripDetentionDetail.getPodDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            // Child Pod Detention Charge = Parent Pod Detention Charge * Detention Ratio / Detention Ratio Total
            podDetentionCharges = tripDetentionDetail.getPodDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPodDetentionCharges(podDetentionCharges);
        }

        // calculation of Prime Detention Charge
        if (tripDetentionDetail.getPrimeDetentionCharges() != null) {
          BigDecimal primeDetentionCharges = BigDecimal.ZERO;
          if (BigDecimal.ZERO.compareTo(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL")) == 0) {
            // if Detention Ratio Total not given, use Default Ratio
            // Child Prime Detention Charge = Parent Prime Detention Charge * Default Ratio / Default Ratio Total
            primeDetentionCharges = tripDetentionDetail.getPrimeDetentionCharges().
                multiply(defaultRatio)
                .divide(chargeToTotalRatioMap.get("DEFAULT_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          } else {
            // Child Prime Detention Charge = Parent Prime Detention Charge * Detention Ratio / Detention Ratio Total
            primeDetentionCharges = tripDetentionDetail.getPrimeDetentionCharges()
                .multiply(childSplitCharges.getDetentionRatio())
                .divide(chargeToTotalRatioMap.get("DETENTION_RATIO_TOTAL"), 4,
                    BigDecimal.ROUND_HALF_UP);
          }
          childTripBook.getTripDetentionDetails().get(index)
              .setPrimeDetentionCharges(primeDetentionCharges);
        }
        index++;
      }
    }

    // Sets the child's total; unlike the other overload nothing is returned, and the caller saves
    // the same instance.
    childTripBook.setTotalCharges(totalCharge);
  }

  /**
   * Copies all thirteen ratios from the request onto the stored row, nulls included, so a charge
   * whose ratio is now omitted falls back to the default ratio next time.
   */
  private void updateChildSplitCharges(ChildSplitCharges childSplitCharges, SplitTripDto splitTripDto) {
    childSplitCharges.setBasicFreightRatio(splitTripDto.getFreightChargeRatio());
    childSplitCharges.setFscRatio(splitTripDto.getFscChargeRatio());
    childSplitCharges.setGreenTaxRatio(splitTripDto.getGreenTaxChargeRatio());
    childSplitCharges.setNoEntryRatio(splitTripDto.getNoEntryChargeRatio());
    childSplitCharges.setGvwSurchargeRatio(splitTripDto.getGvwSurchargeRatio());
    childSplitCharges.setTrackingChargesRatio(splitTripDto.getTrackingChargeRatio());
    childSplitCharges.setDocumentHandlingChargesRatio(splitTripDto.getDocumentHandlingChargeRatio());
    childSplitCharges.setBusinessDevelopmentSurchargeRatio(splitTripDto.getBusinessDevelopmentSurchargeRatio());
    childSplitCharges.setIncidentalRatio(splitTripDto.getIncidentalChargeRatio());
    childSplitCharges.setLoadingUnloadingRatio(splitTripDto.getLoadingUnloadingChargeRatio());
    childSplitCharges.setMultiplePickupDeliveryRatio(splitTripDto.getMultiplePickupDeliveryChargeRatio());
    childSplitCharges.setOtherRatio(splitTripDto.getOtherChargeRatio());
    childSplitCharges.setDetentionRatio(splitTripDto.getDetentionChargeRatio());
  }

  /**
   * Matches stored fields to request fields by name; duplicate stored names make toMap throw.
   * Stored fields absent from the request are neither returned nor changed.
   */
  private List<ChildSplitCustomField> updateChildSplitCustomField(List<ChildSplitCustomField> childSplitCustomFields,
      SplitTripDto splitTripDto) {
    Map<String, ChildSplitCustomField> childSplitCustomFieldMap = childSplitCustomFields.stream().collect(
        Collectors.toMap(ChildSplitCustomField::getFieldName, Function.identity()));

    List<ChildSplitCustomField> childSplitCustomFieldsToUpdate = new ArrayList<>();
    splitTripDto.getSplitCustomFieldDtoList().forEach(splitCustomFieldDto -> {
      ChildSplitCustomField childSplitCustomField = childSplitCustomFieldMap
          .get(splitCustomFieldDto.getFieldName());
      // A request field unknown to this child means the client's field set has changed since the
      // split, which can only be resolved by combining and re-splitting.
      if (childSplitCustomField == null) {
        throw new PrimeBillingException(
            "Custom split fields have been changed, Please combine child trips and split again.");
      } else {
        // The split-basis flag must match the stored one; switching which field drives the default
        // ratio needs a fresh split.
        if (!childSplitCustomField.getIsSplitBasis().equals(splitCustomFieldDto.getIsSplitBasis())) {
          throw new PrimeBillingException(
              "Custom split basis has been changed, Please combine child trips and split again.");
        }
        childSplitCustomField.setFieldValue(splitCustomFieldDto.getFieldValue());
        childSplitCustomFieldsToUpdate.add(childSplitCustomField);
      }
    });
    return childSplitCustomFieldsToUpdate;
  }

  /**
   * Needs the child's id, so it runs only after the child has been saved.
   */
  private void createSplitChild(TripBook parentTripBook, TripBook childTripBook, SplitTripDto splitTripDto) {
    childSplitCustomFieldService.create(childTripBook, splitTripDto);
    childSplitChargesService.create(childTripBook, splitTripDto);
    splitRelationService.create(parentTripBook.getId(), childTripBook.getId());
  }

  /**
   * Copies the parent's freight detail onto the child's existing one, including the full freight
   * charge; prorating happens later.
   */
  private void updateFreightDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getFreightDetail() == null || parentTripBook.getFreightDetail() == null) {
      return;
    }
    childTripBook.getFreightDetail().setChargeBasis(parentTripBook.getFreightDetail().getChargeBasis());
    childTripBook.getFreightDetail().setCustomChargeBasis(parentTripBook.getFreightDetail().getCustomChargeBasis());
    childTripBook.getFreightDetail().setRatePerChargeBasis(parentTripBook.getFreightDetail().getRatePerChargeBasis());
    childTripBook.getFreightDetail().setChargeBasisQuantity(parentTripBook.getFreightDetail().getChargeBasisQuantity());
    childTripBook.getFreightDetail().setStandardUomQuantity(parentTripBook.getFreightDetail().getStandardUomQuantity());
    childTripBook.getFreightDetail().setStandardFreightCharge(parentTripBook.getFreightDetail().getStandardFreightCharge());
    childTripBook.getFreightDetail().setActualWeight(parentTripBook.getFreightDetail().getActualWeight());
    childTripBook.getFreightDetail().setFreightCharge(parentTripBook.getFreightDetail().getFreightCharge());
  }

  /**
   * Copies every fuel surcharge setting and amount onto the child's existing detail; slabs pass
   * through the converter and are set as slab values rather than shared.
   */
  private void updateFuelSurchargeDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getFuelSurchargeDetail() == null || parentTripBook.getFuelSurchargeDetail() == null) {
      return;
    }
    childTripBook.getFuelSurchargeDetail().setFuelSurchargeApplicability(parentTripBook.getFuelSurchargeDetail().getFuelSurchargeApplicability());
    childTripBook.getFuelSurchargeDetail().setCustomClause(parentTripBook.getFuelSurchargeDetail().getCustomClause());
    childTripBook.getFuelSurchargeDetail().setClauseType(parentTripBook.getFuelSurchargeDetail().getClauseType());
    childTripBook.getFuelSurchargeDetail().setFuelSurchargeBenefit(parentTripBook.getFuelSurchargeDetail().getFuelSurchargeBenefit());
    childTripBook.getFuelSurchargeDetail().setFuelComponent(parentTripBook.getFuelSurchargeDetail().getFuelComponent());
    childTripBook.getFuelSurchargeDetail().setMileage(parentTripBook.getFuelSurchargeDetail().getMileage());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateType(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateType());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDerivation(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDerivation());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDate(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDate());
    childTripBook.getFuelSurchargeDetail().setBaseDieselRate(parentTripBook.getFuelSurchargeDetail().getBaseDieselRate());
    childTripBook.getFuelSurchargeDetail().setDieselRateApplicableCities(parentTripBook.getFuelSurchargeDetail().getDieselRateApplicableCities());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDerivation(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDerivation());
    childTripBook.getFuelSurchargeDetail().setDieselBillingPeriodType(parentTripBook.getFuelSurchargeDetail().getDieselBillingPeriodType());
    childTripBook.getFuelSurchargeDetail().setSpecificPeriodDays(parentTripBook.getFuelSurchargeDetail().getSpecificPeriodDays());
    childTripBook.getFuelSurchargeDetail().setDieselBillingRateDate(parentTripBook.getFuelSurchargeDetail().getDieselBillingRateDate());
    childTripBook.getFuelSurchargeDetail().setBillingDieselRate(parentTripBook.getFuelSurchargeDetail().getBillingDieselRate());
    childTripBook.getFuelSurchargeDetail().setDieselRateSource(parentTripBook.getFuelSurchargeDetail().getDieselRateSource());
    childTripBook.getFuelSurchargeDetail().setRouteKm(parentTripBook.getFuelSurchargeDetail().getRouteKm());
    childTripBook.getFuelSurchargeDetail().setToleranceApplicability(parentTripBook.getFuelSurchargeDetail().getToleranceApplicability());
    childTripBook.getFuelSurchargeDetail().setToleranceType(parentTripBook.getFuelSurchargeDetail().getToleranceType());
    childTripBook.getFuelSurchargeDetail().setToleranceAmount(parentTripBook.getFuelSurchargeDetail().getToleranceAmount());
    childTripBook.getFuelSurchargeDetail().setDeductTolerance(parentTripBook.getFuelSurchargeDetail().getDeductTolerance());
    childTripBook.getFuelSurchargeDetail().setDieselRateDifference(parentTripBook.getFuelSurchargeDetail().getDieselRateDifference());
    childTripBook.getFuelSurchargeDetail().setToleranceHit(parentTripBook.getFuelSurchargeDetail().getToleranceHit());
    childTripBook.getFuelSurchargeDetail().setFuelSurcharge(parentTripBook.getFuelSurchargeDetail().getFuelSurcharge());
    childTripBook.getFuelSurchargeDetail().setFuelLinkageApplicable(parentTripBook.getFuelSurchargeDetail().getFuelLinkageApplicable());
    childTripBook.getFuelSurchargeDetail().setFuelLinkageCriteria(parentTripBook.getFuelSurchargeDetail().getFuelLinkageCriteria());
    childTripBook.getFuelSurchargeDetail().setRoundedDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getRoundedDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setContractDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getContractDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setContractSurchargePercentChange(parentTripBook.getFuelSurchargeDetail().getContractSurchargePercentChange());
    childTripBook.getFuelSurchargeDetail().setFuelLinkage(parentTripBook.getFuelSurchargeDetail().getFuelLinkage());
    childTripBook.getFuelSurchargeDetail().setActualDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getActualDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setEffectiveBaseCharge(parentTripBook.getFuelSurchargeDetail().getEffectiveBaseCharge());
    childTripBook.getFuelSurchargeDetail().setBasicFreightChangeCriteria(parentTripBook.getFuelSurchargeDetail().getBasicFreightChangeCriteria());
    childTripBook.getFuelSurchargeDetail().setSlabValues(fuelLinkageSlabConverter.convertList(parentTripBook.getFuelSurchargeDetail().getSlabs()));
    // The parent's total is copied as is; both prorating paths overwrite it afterwards.
    childTripBook.getFuelSurchargeDetail().setTotal(parentTripBook.getFuelSurchargeDetail().getTotal());
  }

  /**
   * Copies green tax applicability, entry type and full charges; returns without change when
   * either side has no detail.
   */
  private void updateGreenTaxDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getGreenTaxDetail() == null || parentTripBook.getGreenTaxDetail() == null) {
      return;
    }
    childTripBook.getGreenTaxDetail().setContractApplicability(parentTripBook.getGreenTaxDetail().getContractApplicability());
    childTripBook.getGreenTaxDetail().setContractRouteApplicability(parentTripBook.getGreenTaxDetail().getContractRouteApplicability());
    childTripBook.getGreenTaxDetail().setEntryType(parentTripBook.getGreenTaxDetail().getEntryType());
    childTripBook.getGreenTaxDetail().setCharges(parentTripBook.getGreenTaxDetail().getCharges());

  }

  /**
   * Copies the no-entry basis, instance count, rate and full charges.
   */
  private void updateNoEntryDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getNoEntryDetail() == null || parentTripBook.getNoEntryDetail() == null) {
      return;
    }
    childTripBook.getNoEntryDetail().setNoEntryChargeBasis(parentTripBook.getNoEntryDetail().getNoEntryChargeBasis());
    childTripBook.getNoEntryDetail().setNoEntryInstances(parentTripBook.getNoEntryDetail().getNoEntryInstances());
    childTripBook.getNoEntryDetail().setRatePerChargeBasis(parentTripBook.getNoEntryDetail().getRatePerChargeBasis());
    childTripBook.getNoEntryDetail().setCharges(parentTripBook.getNoEntryDetail().getCharges());
  }

  /**
   * Copies the GVW basis, rate and full charges.
   */
  private void updateGVWSurchargeDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getGvwSurchargeDetail() == null || parentTripBook.getGvwSurchargeDetail() == null) {
      return;
    }
    childTripBook.getGvwSurchargeDetail().setGvwChargeBasis(parentTripBook.getGvwSurchargeDetail().getGvwChargeBasis());
    childTripBook.getGvwSurchargeDetail().setRatePerChargeBasis(parentTripBook.getGvwSurchargeDetail().getRatePerChargeBasis());
    childTripBook.getGvwSurchargeDetail().setCharges(parentTripBook.getGvwSurchargeDetail().getCharges());
  }

  /**
   * Copies tracking applicability, rate and full charges; either side missing leaves the child
   * untouched.
   */
  private void updateTrackingCharges(TripBook parentTripBook, TripBook childTripBook) {
    TrackingChargesDetails childTrackingCharges = childTripBook.getTrackingChargesDetails();
    TrackingChargesDetails parentTrackingCharges = parentTripBook.getTrackingChargesDetails();
    if(childTrackingCharges == null || parentTrackingCharges == null) {
      return;
    }
    childTrackingCharges.setApplicability(parentTrackingCharges.getApplicability());
    childTrackingCharges.setRate(parentTrackingCharges.getRate());
    childTrackingCharges.setCharges(parentTrackingCharges.getCharges());
  }

  /**
   * Copies document handling applicability, rate and full charges, with the same null rule.
   */
  private void updateDocumentHandlingCharges(TripBook parentTripBook, TripBook childTripBook) {
    DocumentHandlingChargesDetails childTrackingCharges = childTripBook.getDocumentHandlingChargesDetails();
    DocumentHandlingChargesDetails parentTrackingCharges = parentTripBook.getDocumentHandlingChargesDetails();
    if(childTrackingCharges == null || parentTrackingCharges == null) {
      return;
    }
    childTrackingCharges.setApplicability(parentTrackingCharges.getApplicability());
    childTrackingCharges.setRate(parentTrackingCharges.getRate());
    childTrackingCharges.setCharges(parentTrackingCharges.getCharges());
  }

  /**
   * Copies basis, rate, applicability flag and total; the total is what both prorating paths
   * scale.
   */
  private void updateBusinessDevelopmentSurcharge(TripBook parentTripBook, TripBook childTripBook) {
    BusinessDevelopmentSurcharge childBusinessDevelopmentSurcharge = childTripBook.getBusinessDevelopmentSurcharge();
    BusinessDevelopmentSurcharge parentBusinessDevelopmentSurcharge = parentTripBook.getBusinessDevelopmentSurcharge();
    if(childBusinessDevelopmentSurcharge == null || parentBusinessDevelopmentSurcharge == null) {
      return;
    }
    childBusinessDevelopmentSurcharge.setChargeBasis(parentBusinessDevelopmentSurcharge.getChargeBasis());
    childBusinessDevelopmentSurcharge.setRatePerChargeBasis(parentBusinessDevelopmentSurcharge.getRatePerChargeBasis());
    childBusinessDevelopmentSurcharge.setBdSurchargeApplicable(parentBusinessDevelopmentSurcharge.getBdSurchargeApplicable());
    childBusinessDevelopmentSurcharge.setTotal(parentBusinessDevelopmentSurcharge.getTotal());
  }

  /**
   * Copies pickup and delivery applicability, rate, extra location codes and the full charge.
   */
  private void updateMultiplePickupDeliveryDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getMultiplePickupDeliveryDetail() == null || parentTripBook.getMultiplePickupDeliveryDetail() == null) {
      return;
    }
    childTripBook.getMultiplePickupDeliveryDetail().setApplicability(parentTripBook.getMultiplePickupDeliveryDetail().getApplicability());
    childTripBook.getMultiplePickupDeliveryDetail().setRate(parentTripBook.getMultiplePickupDeliveryDetail().getRate());
    childTripBook.getMultiplePickupDeliveryDetail().setAdditionalCwhCodes(parentTripBook.getMultiplePickupDeliveryDetail().getAdditionalCwhCodes());
    childTripBook.getMultiplePickupDeliveryDetail().setPickupDeliveryCharge(parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge());
  }

  /**
   * Copies only the name and value; the child's link to its trip book is set by the caller.
   */
  private void updateClientCustomField(ClientCustomFieldDetail parentCustomField, ClientCustomFieldDetail childCustomField) {
    if (parentCustomField == null || childCustomField == null) {
      return;
    }
    childCustomField.setFieldName(parentCustomField.getFieldName());
    childCustomField.setFieldValue(parentCustomField.getFieldValue());
  }

  /**
   * Name is copied so the prorating step can match the child entry back to the parent by name.
   */
  private void updateIncidentalCharge(IncidentalChargeDetail incidentalChargeDetailParent,
      IncidentalChargeDetail incidentalChargeDetailChild) {
    if (incidentalChargeDetailParent == null || incidentalChargeDetailChild == null) {
      return;
    }
    incidentalChargeDetailChild.setName(incidentalChargeDetailParent.getName());
    incidentalChargeDetailChild.setCharges(incidentalChargeDetailParent.getCharges());
    incidentalChargeDetailChild.setDescription(incidentalChargeDetailParent.getDescription());
  }

    /**
     * Copies location, activity, applicability, unit and amount fields; the applicable charge is
     * not set directly and is read back from the entity later.
     */
    private void updateLoadingUnloadingCharge(LoadingUnloadingDetail loadingUnloadingDetailParent,
                                              LoadingUnloadingDetail loadingUnloadingDetailChild) {

        if (loadingUnloadingDetailParent == null || loadingUnloadingDetailChild == null)
            return;

        loadingUnloadingDetailChild.setCwhId(loadingUnloadingDetailParent.getCwhId());
        loadingUnloadingDetailChild.setCwhCode(loadingUnloadingDetailParent.getCwhCode());
        loadingUnloadingDetailChild.setSequence(loadingUnloadingDetailParent.getSequence());
        loadingUnloadingDetailChild.setCwhType(loadingUnloadingDetailParent.getCwhType());
        loadingUnloadingDetailChild.setActivityType(loadingUnloadingDetailParent.getActivityType());
        loadingUnloadingDetailChild.setLoadingApplicability(loadingUnloadingDetailParent.getLoadingApplicability());
        loadingUnloadingDetailChild.setUnloadingApplicability(loadingUnloadingDetailParent.getUnloadingApplicability());
        loadingUnloadingDetailChild.setLoadingChargeType(loadingUnloadingDetailParent.getLoadingChargeType());
        loadingUnloadingDetailChild.setUnloadingChargeType(loadingUnloadingDetailParent.getUnloadingChargeType());
        loadingUnloadingDetailChild.setCwhChargeType(loadingUnloadingDetailParent.getCwhChargeType());
        loadingUnloadingDetailChild.setUomType(loadingUnloadingDetailParent.getUomType());
        loadingUnloadingDetailChild.setUomRate(loadingUnloadingDetailParent.getUomRate());
        loadingUnloadingDetailChild.setUomQuantity(loadingUnloadingDetailParent.getUomQuantity());
        loadingUnloadingDetailChild.setFixedCharges(loadingUnloadingDetailParent.getFixedCharges());
        loadingUnloadingDetailChild.setPodCharges(loadingUnloadingDetailParent.getPodCharges());
        loadingUnloadingDetailChild.setTotal(loadingUnloadingDetailParent.getTotal());
    }

    /**
     * Name, description and full charge are copied; the name drives matching when prorating.
     */
    private void updateOtherCharge(OtherChargeDetail otherChargeDetailParent, OtherChargeDetail otherChargeDetailChild) {

        if (otherChargeDetailParent == null || otherChargeDetailChild == null)
            return;

        otherChargeDetailChild.setName(otherChargeDetailParent.getName());
        otherChargeDetailChild.setDescription(otherChargeDetailParent.getDescription());
        otherChargeDetailChild.setCharges(otherChargeDetailParent.getCharges());

    }

    /**
     * Copies the POD field name and value only.
     */
    private void updatePodFields(PodCustomFieldDetail podFieldDetailParent, PodCustomFieldDetail podFieldDetailChild) {
        if (podFieldDetailParent == null || podFieldDetailChild == null)
            return;

        podFieldDetailChild.setFieldName(podFieldDetailParent.getFieldName());
        podFieldDetailChild.setFieldValue(podFieldDetailParent.getFieldValue());
    }

    /**
     * Copies document identity, availability, timestamps, description, GR number and URL; the
     * document name is what the split request selects by.
     */
    private void updateScannedDocuments(ScannedDocumentDetail scannedDocumentDetailParent,
                                        ScannedDocumentDetail scannedDocumentDetailChild) {

        if (scannedDocumentDetailParent == null || scannedDocumentDetailChild == null)
            return;

        scannedDocumentDetailChild.setDocumentId(scannedDocumentDetailParent.getDocumentId());
        scannedDocumentDetailChild.setDocumentName(scannedDocumentDetailParent.getDocumentName());
        scannedDocumentDetailChild.setIsAvailable(scannedDocumentDetailParent.getIsAvailable());
        scannedDocumentDetailChild.setUploadedTimestamp(scannedDocumentDetailParent.getUploadedTimestamp());
        scannedDocumentDetailChild.setDispatchedTimestamp(scannedDocumentDetailParent.getDispatchedTimestamp());
        scannedDocumentDetailChild.setReceivedTimestamp(scannedDocumentDetailParent.getReceivedTimestamp());
        scannedDocumentDetailChild.setDescription(scannedDocumentDetailParent.getDescription());
        scannedDocumentDetailChild.setGrNumber(scannedDocumentDetailParent.getGrNumber());
        scannedDocumentDetailChild.setDocumentUrl(scannedDocumentDetailParent.getDocumentUrl());

    }

    /**
     * Copies the detention settings, the POD and prime timing fields and all four charge amounts,
     * then builds new slab rows owned by the child's detention detail.
     */
    private void updateTripDetentionDetails(TripDetentionDetail tripDetentionDetailParent,
                                            TripDetentionDetail tripDetentionDetailChild) {

        if (tripDetentionDetailParent == null || tripDetentionDetailChild == null)
            return;

        tripDetentionDetailChild.setApplicability(tripDetentionDetailParent.getApplicability());
        tripDetentionDetailChild.setCalculationType(tripDetentionDetailParent.getCalculationType());
        tripDetentionDetailChild.setRate(tripDetentionDetailParent.getRate());
        tripDetentionDetailChild.setCwhId(tripDetentionDetailParent.getCwhId());
        tripDetentionDetailChild.setCwhType(tripDetentionDetailParent.getCwhType());
        tripDetentionDetailChild.setActivityType(tripDetentionDetailParent.getActivityType());
        tripDetentionDetailChild.setCwhCode(tripDetentionDetailParent.getCwhCode());
        tripDetentionDetailChild.setSequence(tripDetentionDetailParent.getSequence());
        tripDetentionDetailChild.setCwhExclusionHours(tripDetentionDetailParent.getCwhExclusionHours());
        tripDetentionDetailChild.setCutOffMillis(tripDetentionDetailParent.getCutOffMillis());
        tripDetentionDetailChild.setDayStartMillis(tripDetentionDetailParent.getDayStartMillis());
        tripDetentionDetailChild.setChargeOnHolidays(tripDetentionDetailParent.getChargeOnHolidays());

        //POD Fields
        tripDetentionDetailChild.setPodCheckInTimestamp(tripDetentionDetailParent.getPodCheckInTimestamp());
        tripDetentionDetailChild.setPodCheckOutTimestamp(tripDetentionDetailParent.getPodCheckOutTimestamp());
        tripDetentionDetailChild.setPodCwhClosedHours(tripDetentionDetailParent.getPodCwhClosedHours());
        tripDetentionDetailChild.setPodBillableDetentionHours(tripDetentionDetailParent.getPodBillableDetentionHours());
        tripDetentionDetailChild.setPodBillableDetentionDays(tripDetentionDetailParent.getPodBillableDetentionDays());

        // Prime Fields
        tripDetentionDetailChild.setPrimeCheckInTimestamp(tripDetentionDetailParent.getPrimeCheckInTimestamp());
        tripDetentionDetailChild.setPrimeCheckOutTimestamp(tripDetentionDetailParent.getPrimeCheckOutTimestamp());
        tripDetentionDetailChild.setPrimeCwhClosedHours(tripDetentionDetailParent.getPrimeCwhClosedHours());
        tripDetentionDetailChild.setPrimeBillableDetentionHours(tripDetentionDetailParent.getPrimeBillableDetentionHours());
        tripDetentionDetailChild.setPrimeBillableDetentionDays(tripDetentionDetailParent.getPrimeBillableDetentionDays());

        tripDetentionDetailChild.setPodDetentionCharges(tripDetentionDetailParent.getPodDetentionCharges());
        tripDetentionDetailChild.setPrimeDetentionCharges(tripDetentionDetailParent.getPrimeDetentionCharges());
        tripDetentionDetailChild.setManualDetentionCharges(tripDetentionDetailParent.getManualDetentionCharges());
        tripDetentionDetailChild.setActualDetentionCharges(tripDetentionDetailParent.getActualDetentionCharges());

        tripDetentionDetailChild.setApplicability(tripDetentionDetailParent.getApplicability());

        // Each slab is a new object linked back to the child's detention detail, so parent and
        // child never share slab rows.
        if (CollectionUtils.isNotEmpty(tripDetentionDetailParent.getSlabDetails())) {
            List<DetentionSlabDetail> detentionSlabDetailsChild = new ArrayList<>();
            tripDetentionDetailParent.getSlabDetails().forEach(slabDetailParent -> {
                DetentionSlabDetail slabDetailChild = new DetentionSlabDetail();
                slabDetailChild.setTripDetentionDetail(tripDetentionDetailChild);
                updateDetentionSlabDetails(slabDetailParent, slabDetailChild);
                detentionSlabDetailsChild.add(slabDetailChild);
            });
            tripDetentionDetailChild.setSlabDetails(detentionSlabDetailsChild);
        }
    }

    /**
     * Copies the slab bounds and rates only.
     */
    private void updateDetentionSlabDetails(DetentionSlabDetail slabDetailParent,
                                            DetentionSlabDetail slabDetailChild) {

        if (slabDetailParent == null || slabDetailChild == null)
            return;

        slabDetailChild.setFrom(slabDetailParent.getFrom());
        slabDetailChild.setTo(slabDetailParent.getTo());
        slabDetailChild.setRates(slabDetailParent.getRates());
    }

    /**
     * Copies section, name and all status flags; the split path may then override applicability of
     * LR date and GR number.
     */
    private void updateTripBookFieldProperty(TripBookFieldProperty tripBookFieldPropertyParent,
                                             TripBookFieldProperty tripBookFieldPropertyChild) {
        if (tripBookFieldPropertyParent == null || tripBookFieldPropertyChild == null)
            return;

        tripBookFieldPropertyChild.setFieldName(tripBookFieldPropertyParent.getFieldName());
        tripBookFieldPropertyChild.setSection(tripBookFieldPropertyParent.getSection());
        tripBookFieldPropertyChild.setIsMandatory(tripBookFieldPropertyParent.getIsMandatory());
        tripBookFieldPropertyChild.setIsApplicable(tripBookFieldPropertyParent.getIsApplicable());
        tripBookFieldPropertyChild.setIsAvailable(tripBookFieldPropertyParent.getIsAvailable());
        tripBookFieldPropertyChild.setIsValueFilled(tripBookFieldPropertyParent.getIsValueFilled());
        tripBookFieldPropertyChild.setIsUserEdited(tripBookFieldPropertyParent.getIsUserEdited());
        tripBookFieldPropertyChild.setPropertyType(tripBookFieldPropertyParent.getPropertyType());
    }

    /**
     * Copies name and value, so LR date and GR number start at the parent's values until the
     * request replaces them.
     */
    private void updateMiscellaneousDetail(MiscellaneousDetail miscellaneosDetailParent,
                                           MiscellaneousDetail miscellaneousDetailChild) {
        if (miscellaneosDetailParent == null || miscellaneousDetailChild == null)
            return;

        miscellaneousDetailChild.setFieldName(miscellaneosDetailParent.getFieldName());
        miscellaneousDetailChild.setFieldValue(miscellaneosDetailParent.getFieldValue());

    }

    /**
     * Copies header, route, vehicle, contract and location fields from the parent. Id, journey id,
     * planning id and split type are not touched, so callers set them separately; totalCharges and
     * status are copied as they are.
     */
    private void updateTripBookDetail(TripBook parentTripBook, TripBook childTripBook) {

        if (childTripBook == null || parentTripBook == null)
            return;

        childTripBook.setTripCode(parentTripBook.getTripCode());
        childTripBook.setTripClientCode(parentTripBook.getTripClientCode());
        childTripBook.setParentCode(parentTripBook.getParentCode());

        childTripBook.setClientName(parentTripBook.getClientName());
        childTripBook.setClientAddressHash(parentTripBook.getClientAddressHash());
        childTripBook.setInvoiceGroup(parentTripBook.getInvoiceGroup());
        childTripBook.setRouteType(parentTripBook.getRouteType());
        childTripBook.setFreightType(parentTripBook.getFreightType());
        childTripBook.setTripStatus(parentTripBook.getTripStatus());
        childTripBook.setDistanceCoveredKms(parentTripBook.getDistanceCoveredKms());
        childTripBook.setTripBookStatus(parentTripBook.getTripBookStatus());

        childTripBook.setDepartureTimestamp(parentTripBook.getDepartureTimestamp());
        childTripBook.setArrivalTimestamp(parentTripBook.getArrivalTimestamp());

        childTripBook.setClientRoute(parentTripBook.getClientRoute());
        childTripBook.setDortavikRoute(parentTripBook.getDortavikRoute());
        childTripBook.setContractRoute(parentTripBook.getContractRoute());

        childTripBook.setVehicleNumber(parentTripBook.getVehicleNumber());
        childTripBook.setVehicleType(parentTripBook.getVehicleType());
        // ROUTE DETAILS
        childTripBook.setContractCode(parentTripBook.getContractCode());
        childTripBook.setContractRouteCode(parentTripBook.getContractRouteCode());
        childTripBook.setContractRouteForceExpireTimestamp(parentTripBook.getContractRouteForceExpireTimestamp());

        childTripBook.setOriginCity(parentTripBook.getOriginCity());
        childTripBook.setDestinationCity(parentTripBook.getDestinationCity());
        childTripBook.setOriginPitStop(parentTripBook.getOriginPitStop());
        childTripBook.setDestinationPitStop(parentTripBook.getDestinationPitStop());
        childTripBook.setFromStateCode(parentTripBook.getFromStateCode());
        childTripBook.setToStateCode(parentTripBook.getToStateCode());
        childTripBook.setReturnContractRouteCode(parentTripBook.getReturnContractRouteCode());
        childTripBook.setTotalCharges(parentTripBook.getTotalCharges());
        childTripBook.setCompletionScore(parentTripBook.getCompletionScore());
        childTripBook.setChildOf(parentTripBook.getChildOf());
        childTripBook.setTripSource(parentTripBook.getTripSource());
    }

    /**
     * Sums each charge ratio over all request DTOs, treating null as zero, plus the split-basis
     * values, into a map keyed by ratio-total names. For freight ratios 1, null and 3 the freight
     * total is 4; a charge with no ratios sums to 0 and is later split by the default ratio.
     */
    private HashMap<String, BigDecimal> createChargeToTotalRatioMapFromSplitDTO(
            List<SplitTripDto> splitTripDtos) {

        BigDecimal freightRatioTotal = BigDecimal.ZERO;
        BigDecimal fscRatioTotal = BigDecimal.ZERO;
        BigDecimal greenTaxRatioTotal = BigDecimal.ZERO;
        BigDecimal noEntryRatioTotal = BigDecimal.ZERO;
        BigDecimal gvwRatioTotal = BigDecimal.ZERO;
        BigDecimal trackingRatioTotal = BigDecimal.ZERO;
        BigDecimal documentHandlingRatioTotal = BigDecimal.ZERO;
        BigDecimal businessDevelopmentSurchargeRatioTotal = BigDecimal.ZERO;
        BigDecimal incidentalRatioTotal = BigDecimal.ZERO;
        BigDecimal loadingUnloadingRatioTotal = BigDecimal.ZERO;
        BigDecimal multiplePickupDeliveryRatioTotal = BigDecimal.ZERO;
        BigDecimal otherRatioTotal = BigDecimal.ZERO;
        BigDecimal detentionRatioTotal = BigDecimal.ZERO;

        BigDecimal defaultRatioTotal = BigDecimal.ZERO;

        for (SplitTripDto splitTripDto : splitTripDtos) {
            freightRatioTotal = freightRatioTotal.add(splitTripDto.getFreightChargeRatio() != null ?
                    splitTripDto.getFreightChargeRatio() : BigDecimal.ZERO);
            fscRatioTotal = fscRatioTotal.add(splitTripDto.getFscChargeRatio() != null ?
                    splitTripDto.getFscChargeRatio() : BigDecimal.ZERO);
            greenTaxRatioTotal = greenTaxRatioTotal.add(splitTripDto.getGreenTaxChargeRatio() != null ?
                    splitTripDto.getGreenTaxChargeRatio() : BigDecimal.ZERO);
            noEntryRatioTotal = noEntryRatioTotal.add(splitTripDto.getNoEntryChargeRatio() != null ?
                    splitTripDto.getNoEntryChargeRatio() : BigDecimal.ZERO);
            gvwRatioTotal = gvwRatioTotal.add(splitTripDto.getGvwSurchargeRatio() != null ?
                    splitTripDto.getGvwSurchargeRatio() : BigDecimal.ZERO);
            trackingRatioTotal = trackingRatioTotal.add(splitTripDto.getTrackingChargeRatio() != null ?
                    splitTripDto.getTrackingChargeRatio() : BigDecimal.ZERO);
            documentHandlingRatioTotal = documentHandlingRatioTotal.add(splitTripDto.getDocumentHandlingChargeRatio() !=
                    null ? splitTripDto.getDocumentHandlingChargeRatio() : BigDecimal.ZERO);
            businessDevelopmentSurchargeRatioTotal = businessDevelopmentSurchargeRatioTotal.add(splitTripDto
                    .getBusinessDevelopmentSurchargeRatio() != null ?
                    splitTripDto.getBusinessDevelopmentSurchargeRatio() : BigDecimal.ZERO);
            incidentalRatioTotal = incidentalRatioTotal.add(splitTripDto.getIncidentalChargeRatio() != null ?
                    splitTripDto.getIncidentalChargeRatio() : BigDecimal.ZERO);
            loadingUnloadingRatioTotal = loadingUnloadingRatioTotal.add(splitTripDto.getLoadingUnloadingChargeRatio()
                    != null ? splitTripDto.getLoadingUnloadingChargeRatio() : BigDecimal.ZERO);
            multiplePickupDeliveryRatioTotal = multiplePickupDeliveryRatioTotal.add(splitTripDto
                    .getMultiplePickupDeliveryChargeRatio() != null ?
                    splitTripDto.getMultiplePickupDeliveryChargeRatio() : BigDecimal.ZERO);
            otherRatioTotal = otherRatioTotal.add(splitTripDto.getOtherChargeRatio() != null ?
                    splitTripDto.getOtherChargeRatio() : BigDecimal.ZERO);
            detentionRatioTotal = detentionRatioTotal.add(splitTripDto.getDetentionChargeRatio() != null ?
                    splitTripDto.getDetentionChargeRatio() : BigDecimal.ZERO);

            //if isSplitBasis is true, takes that value
            BigDecimal splitBasisValue = BigDecimal.ZERO;
            // Only the split-basis field contributes; if a DTO has several flagged fields the last
            // one wins, and one with none adds zero.
            for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
                if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
                    splitBasisValue = new BigDecimal(splitCustomFieldDto.getFieldValue());
                }
            }
            defaultRatioTotal = defaultRatioTotal.add(splitBasisValue);
        }

        HashMap<String, BigDecimal> chargeToTotalRationMap = new HashMap<>();
        chargeToTotalRationMap.put("FREIGHT_RATIO_TOTAL", freightRatioTotal);
        chargeToTotalRationMap.put("FSC_RATIO_TOTAL", fscRatioTotal);
        chargeToTotalRationMap.put("GREEN_TAX_RATIO_TOTAL", greenTaxRatioTotal);
        chargeToTotalRationMap.put("NO_ENTRY_RATIO_TOTAL", noEntryRatioTotal);
        chargeToTotalRationMap.put("GVW_RATIO_TOTAL", gvwRatioTotal);
        chargeToTotalRationMap.put("TRACKING_RATIO_TOTAL", trackingRatioTotal);
        chargeToTotalRationMap.put("DOCUMENT_HANDLING_RATIO_TOTAL", documentHandlingRatioTotal);
        chargeToTotalRationMap.put("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL",
                businessDevelopmentSurchargeRatioTotal);
        chargeToTotalRationMap.put("INCIDENTAL_RATIO_TOTAL", incidentalRatioTotal);
        chargeToTotalRationMap.put("LOADING_UNLOADING_RATIO_TOTAL", loadingUnloadingRatioTotal);
        chargeToTotalRationMap.put("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL", multiplePickupDeliveryRatioTotal);
        chargeToTotalRationMap.put("OTHER_RATIO_TOTAL", otherRatioTotal);
        chargeToTotalRationMap.put("DETENTION_RATIO_TOTAL", detentionRatioTotal);
        chargeToTotalRationMap.put("DEFAULT_RATIO_TOTAL", defaultRatioTotal);
        return chargeToTotalRationMap;
    }


  /**
   * Same sums as the request-based version, but read from stored ratio rows and from each child's
   * stored split-basis field value.
   */
  private HashMap<String, BigDecimal> createChargeToTotalRatioMap(
      List<ChildSplitCharges> childSplitCharges, Map<Long, List<ChildSplitCustomField>> childTripBookVsSplitCustomFieldsMap) {
    BigDecimal freightRatioTotal = BigDecimal.ZERO;
    BigDecimal fscRatioTotal = BigDecimal.ZERO;
    BigDecimal greenTaxRatioTotal = BigDecimal.ZERO;
    BigDecimal noEntryRatioTotal = BigDecimal.ZERO;
    BigDecimal gvwRatioTotal = BigDecimal.ZERO;
    BigDecimal trackingRatioTotal = BigDecimal.ZERO;
    BigDecimal documentHandlingRatioTotal = BigDecimal.ZERO;
    BigDecimal businessDevelopmentSurchargeRatioTotal = BigDecimal.ZERO;
    BigDecimal incidentalRatioTotal = BigDecimal.ZERO;
    BigDecimal loadingUnloadingRatioTotal = BigDecimal.ZERO;
    BigDecimal multiplePickupDeliveryRatioTotal = BigDecimal.ZERO;
    BigDecimal otherRatioTotal = BigDecimal.ZERO;
    BigDecimal detentionRatioTotal = BigDecimal.ZERO;
    BigDecimal defaultRatioTotal = BigDecimal.ZERO;

    for (ChildSplitCharges childSplitCharge : childSplitCharges) {
      freightRatioTotal = freightRatioTotal.add(
          childSplitCharge.getBasicFreightRatio() != null ? childSplitCharge.getBasicFreightRatio()
              : BigDecimal.ZERO);
      fscRatioTotal = fscRatioTotal.add(
          childSplitCharge.getFscRatio() != null ? childSplitCharge.getFscRatio()
              : BigDecimal.ZERO);
      greenTaxRatioTotal = greenTaxRatioTotal.add(
          childSplitCharge.getGreenTaxRatio() != null ? childSplitCharge.getGreenTaxRatio()
              : BigDecimal.ZERO);
      noEntryRatioTotal = noEntryRatioTotal.add(
          childSplitCharge.getNoEntryRatio() != null ? childSplitCharge.getNoEntryRatio()
              : BigDecimal.ZERO);
      gvwRatioTotal = gvwRatioTotal.add(
          childSplitCharge.getGvwSurchargeRatio() != null ? childSplitCharge.getGvwSurchargeRatio()
              : BigDecimal.ZERO);
      trackingRatioTotal = trackingRatioTotal.add(
          childSplitCharge.getTrackingChargesRatio() != null
              ? childSplitCharge.getTrackingChargesRatio()
              : BigDecimal.ZERO);
      documentHandlingRatioTotal = documentHandlingRatioTotal.add(
          childSplitCharge.getDocumentHandlingChargesRatio() != null
              ? childSplitCharge.getDocumentHandlingChargesRatio()
              : BigDecimal.ZERO);
      businessDevelopmentSurchargeRatioTotal = businessDevelopmentSurchargeRatioTotal.add(
          childSplitCharge.getBusinessDevelopmentSurchargeRatio() != null
              ? childSplitCharge.getBusinessDevelopmentSurchargeRatio()
              : BigDecimal.ZERO);
      incidentalRatioTotal = incidentalRatioTotal.add(
          childSplitCharge.getIncidentalRatio() != null ? childSplitCharge.getIncidentalRatio()
              : BigDecimal.ZERO);
      loadingUnloadingRatioTotal = loadingUnloadingRatioTotal.add(
          childSplitCharge.getLoadingUnloadingRatio() != null
              ? childSplitCharge.getLoadingUnloadingRatio()
              : BigDecimal.ZERO);
      multiplePickupDeliveryRatioTotal = multiplePickupDeliveryRatioTotal.add(
          childSplitCharge.getMultiplePickupDeliveryRatio() != null
              ? childSplitCharge.getMultiplePickupDeliveryRatio()
              : BigDecimal.ZERO);
      otherRatioTotal = otherRatioTotal.add(
          childSplitCharge.getOtherRatio() != null ? childSplitCharge.getOtherRatio()
              : BigDecimal.ZERO);
      detentionRatioTotal = detentionRatioTotal.add(
          childSplitCharge.getDetentionRatio() != null ? childSplitCharge.getDetentionRatio()
              : BigDecimal.ZERO);
      // default ratio total sums the split basis value of each child trip book
      List<ChildSplitCustomField> childSplitCustomFields = childTripBookVsSplitCustomFieldsMap.get(childSplitCharge.getTripBookId());
      BigDecimal splitBasisValue = BigDecimal.ZERO;
      // The split-basis value is looked up through the child's custom field list keyed by trip
      // book id.
      for (ChildSplitCustomField childSplitCustomField: childSplitCustomFields)
        if(Boolean.TRUE.equals(childSplitCustomField.getIsSplitBasis())){
          splitBasisValue = new BigDecimal(childSplitCustomField.getFieldValue());
        }
      defaultRatioTotal = defaultRatioTotal.add(splitBasisValue);
    }
    HashMap<String, BigDecimal> chargeToTotalRationMap = new HashMap<>();
    chargeToTotalRationMap.put("FREIGHT_RATIO_TOTAL", freightRatioTotal);
    chargeToTotalRationMap.put("FSC_RATIO_TOTAL", fscRatioTotal);
    chargeToTotalRationMap.put("GREEN_TAX_RATIO_TOTAL", greenTaxRatioTotal);
    chargeToTotalRationMap.put("NO_ENTRY_RATIO_TOTAL", noEntryRatioTotal);
    chargeToTotalRationMap.put("GVW_RATIO_TOTAL", gvwRatioTotal);
    chargeToTotalRationMap.put("TRACKING_RATIO_TOTAL", trackingRatioTotal);
    chargeToTotalRationMap.put("DOCUMENT_HANDLING_RATIO_TOTAL", documentHandlingRatioTotal);
    chargeToTotalRationMap
        .put("BUSINESS_DEVELOPMENT_SURCHARGE_RATIO_TOTAL", businessDevelopmentSurchargeRatioTotal);
    chargeToTotalRationMap.put("INCIDENTAL_RATIO_TOTAL", incidentalRatioTotal);
    chargeToTotalRationMap.put("LOADING_UNLOADING_RATIO_TOTAL", loadingUnloadingRatioTotal);
    chargeToTotalRationMap
        .put("MULTIPLE_PICKUP_DELIVERY_RATIO_TOTAL", multiplePickupDeliveryRatioTotal);
    chargeToTotalRationMap.put("OTHER_RATIO_TOTAL", otherRatioTotal);
    chargeToTotalRationMap.put("DETENTION_RATIO_TOTAL", detentionRatioTotal);
    chargeToTotalRationMap.put("DEFAULT_RATIO_TOTAL", defaultRatioTotal);
    return chargeToTotalRationMap;
  }

  /**
   * Rejects a split request before anything is written. It needs at least two DTOs, each with a
   * journey id and custom fields that exist in the client configuration with the same type and
   * split-basis flag. Every split-basis value must parse as a number, at least one child must have
   * a positive one, and each charge's ratios must pass validateRatios.
   */
  private void validateSplitTripRequest(String clientCode, List<SplitTripDto> splitTripDtos) {
    if (CollectionUtils.isEmpty(splitTripDtos)) {
      throw new PrimeBillingException("Empty split trips sent.");
    }
    if (splitTripDtos.size() < 2) {
      throw new PrimeBillingException(
          "Split cannot be done with lesser than 2 Trips.");
    }
    List<TripSplitCustomField> tripSplitCustomFields = tripSplitCustomFieldService.getFieldsForClient(clientCode);
    // Field definitions are indexed by name; toMap throws if the client configuration holds two
    // fields with the same name.
    Map<String, TripSplitCustomField> tripSplitCustomFieldMap = tripSplitCustomFields.stream()
        .collect(Collectors.toMap(TripSplitCustomField::getFieldName, Function.identity()));

    List<BigDecimal> freightRatios = new ArrayList<>();
    List<BigDecimal> fscRatios = new ArrayList<>();
    List<BigDecimal> greenTaxRatios = new ArrayList<>();
    List<BigDecimal> noEntryRatios = new ArrayList<>();
    List<BigDecimal> gvwRatios = new ArrayList<>();
    List<BigDecimal> trackingChargesRatios = new ArrayList<>();
    List<BigDecimal> documentHandlingChargesRatios = new ArrayList<>();
    List<BigDecimal> businessDevelopmentSurchargeRatios = new ArrayList<>();
    List<BigDecimal> incidentalRatios = new ArrayList<>();
    List<BigDecimal> loadingUnloadingRatios = new ArrayList<>();
    List<BigDecimal> multiplePickupDeliveryRatios = new ArrayList<>();
    List<BigDecimal> otherRatios = new ArrayList<>();
    List<BigDecimal> detentionRatios = new ArrayList<>();

    //iterate for split trip and validate
    boolean atleastOneSplitBasisPositive = false;
    for (SplitTripDto splitTripDto : splitTripDtos) {
      if (StringUtils.isEmpty(splitTripDto.getJourneyId())) {
        throw new PrimeBillingException("Journey ID cannot be empty.");
      }
      BigDecimal splitBasisValue = null;
      //Validate Split Custom fields
      for (SplitCustomFieldDto splitCustomFieldDto : splitTripDto.getSplitCustomFieldDtoList()) {
        TripSplitCustomField tripSplitCustomField = tripSplitCustomFieldMap.get(splitCustomFieldDto.getFieldName());
        if (tripSplitCustomField == null) {
           throw new PrimeBillingException("Invalid field[" + splitCustomFieldDto.getFieldName() + "] sent in split custom field");
        }
        // Types are compared by enum constant name, so the request and configuration types match
        // when their names match even though they are different enum types.
        if (!tripSplitCustomField.getFieldType().name().equals(splitCustomFieldDto.getFieldType().name())) {
          throw new PrimeBillingException("Incompatible data type["+ splitCustomFieldDto.getFieldType().name() + "] sent for field ["+ splitCustomFieldDto.getFieldName()+"]") ;
        }
        // Each request field must carry the same split-basis flag as its configured definition.
        if (!tripSplitCustomField.getSplitBasis().equals(splitCustomFieldDto.getIsSplitBasis())) {
          throw new PrimeBillingException("Custom split basis has been changed, Please combine child trips and split again.");
        }
        if (Boolean.TRUE.equals(splitCustomFieldDto.getIsSplitBasis())) {
          if (splitCustomFieldDto.getFieldValue() == null) {
            throw new PrimeBillingException("Empty field value sent for field [" + splitCustomFieldDto.getFieldName() + "]");
          }
          // A value such as 12.5 parses; text that is not a number is logged and rejected with a
          // readable message.
          try {
            splitBasisValue = new BigDecimal(splitCustomFieldDto.getFieldValue());
          } catch (Exception e) {
            log.warn("Invalid value = {} sent as split basis value", splitCustomFieldDto.getFieldValue());
            throw new PrimeBillingException("Invalid value[" + splitCustomFieldDto.getFieldValue() + "] of split basis field sent in request");
          }
        }
      }
      // Records that at least one child has a positive split basis, so the default ratio total
      // cannot be made only of zeros.
      if (splitBasisValue.compareTo(BigDecimal.ZERO) >0) {
        atleastOneSplitBasisPositive = true;
      }
      freightRatios.add(splitTripDto.getFreightChargeRatio());
      fscRatios.add(splitTripDto.getFscChargeRatio());
      greenTaxRatios.add(splitTripDto.getGreenTaxChargeRatio());
      noEntryRatios.add(splitTripDto.getNoEntryChargeRatio());
      gvwRatios.add(splitTripDto.getGvwSurchargeRatio());
      trackingChargesRatios.add(splitTripDto.getTrackingChargeRatio());
      documentHandlingChargesRatios.add(splitTripDto.getDocumentHandlingChargeRatio());
      businessDevelopmentSurchargeRatios.add(splitTripDto.getBusinessDevelopmentSurchargeRatio());
      incidentalRatios.add(splitTripDto.getIncidentalChargeRatio());
      loadingUnloadingRatios.add(splitTripDto.getLoadingUnloadingChargeRatio());
      multiplePickupDeliveryRatios.add(splitTripDto.getMultiplePickupDeliveryChargeRatio());
      otherRatios.add(splitTripDto.getOtherChargeRatio());
      detentionRatios.add(splitTripDto.getDetentionChargeRatio());
    }
    if (!atleastOneSplitBasisPositive) {
      throw new PrimeBillingException("Summation of split basis field is invalid.");
    }

    // Each charge type is checked independently, so one charge may be split by explicit ratios
    // while another falls back to the default ratio.
    validateRatios(freightRatios);
    validateRatios(fscRatios);
    validateRatios(greenTaxRatios);
    validateRatios(incidentalRatios);
    validateRatios(loadingUnloadingRatios);
    validateRatios(multiplePickupDeliveryRatios);
    validateRatios(otherRatios);
    validateRatios(detentionRatios);

    validateRatios(noEntryRatios);
    validateRatios(gvwRatios);
    validateRatios(trackingChargesRatios);
    validateRatios(documentHandlingChargesRatios);
    validateRatios(businessDevelopmentSurchargeRatios);
  }

  /**
   * A charge whose ratios are all null passes and is split by the default ratio. Otherwise every
   * child must give a ratio and at least one must be above zero: null and null pass, 2 and null
   * fail, 0 and 0 fail, 0 and 3 pass. Negative ratios are not rejected here, so -1 and 2 pass.
   */
  private void validateRatios(List<BigDecimal> ratios) {
    boolean allRatioNull = true;
    for (BigDecimal ratio : ratios) {
      if (ratio != null) {
        allRatioNull = false;
        break;
      }
    }
    if (allRatioNull) {
      return;
    }
    boolean atleastOneRatioPositive = false;
    for (BigDecimal ratio : ratios) {
      if (ratio == null) {
        throw new PrimeBillingException("Invalid custom ratio sent in request");
      }
      if(ratio.compareTo(BigDecimal.ZERO) > 0) {
        atleastOneRatioPositive = true;
      }
    }
    if(!atleastOneRatioPositive) {
      throw new PrimeBillingException("Atleast on of the ratio has to be greater than zero.");
    }
  }

}
