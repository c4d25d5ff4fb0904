/*
 * Applies a processed contract to a trip booking. It overwrites the booking's contract header
 * fields and rebuilds its charge, document and field-requirement children from the contract data
 * and the warehouse code lists passed in. useContractDetails runs a fixed sequence of private
 * builders, each returning new or reused child entities linked back to the booking; several of
 * them read fields that earlier steps have just written, so the order of the sequence matters.
 * Fuel surcharge rates are averaged from diesel prices fetched from the meta store client for
 * chosen dates and cities, and green tax is looked up there by vehicle type. The booking service
 * computes the freight charge for the higher-of basis and builds the detention slabs.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.GreenTaxDTO;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.dto.ContractProcessedDetailDto;
import com.dortavik.prime.billing.dto.DetentionSlabDto;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;
import com.dortavik.prime.billing.enums.PodRequirement;
import com.dortavik.prime.billing.enums.TripSource;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookCmsService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no mutable state of its own beyond the two injected collaborators; each builder works only
 * on its arguments and the booking it is given.
 */
@Slf4j
@Service
public class TripBookCmsServiceImpl implements TripBookCmsService {

  /**
   * Used for the higher-of-weight-or-capacity freight charge and for building detention slab rows.
   */
  @Autowired
  private TripBookService tripBookService;
  /**
   * Source of green tax by vehicle type and of diesel prices by cities, date and source; a null
   * diesel response aborts the whole update.
   */
  @Autowired
  private MetaStoreClient metaStoreClient;

  /**
   * Runs in one transaction, so an unchecked exception from any step rolls back every change made
   * here, such as the PrimeBillingException thrown when the meta store returns no diesel prices.
   * The returned object is the same tripBook instance, changed in place.
   */
  @Override
  @Transactional
  public TripBook useContractDetails(TripBook tripBook,
      ContractProcessedDetailDto dto, BigDecimal freightCharges, List<String> cwhCodes,
      List<String> loadingCwhCodes, List<String> unloadingCwhCodes, List<String> touchpointCwhCodes) {
    // dto and tripBook must be non-null, since dto.toString() is evaluated here before any other
    // work.
    log.info("Updating TripBook on ContractInfoUpdate: {} for tripBook with id: {}",dto.toString(),tripBook.getId());
    // Existing field properties and miscellaneous details are copied out before their collections
    // are cleared below, then appended back ahead of the newly built entries, so earlier rows
    // survive the update and the new rows follow them.
    List<TripBookFieldProperty> properties = new ArrayList<>();
    List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
    properties.addAll(tripBook.getTripBookFieldProperties());
    miscellaneousDetails.addAll(tripBook.getMiscellaneousDetails());
    // Header fields are written first because later builders read them: freight type for the fuel
    // surcharge check, service type for the green temperature document, and contract route for the
    // extra warehouse count.
    tripBook.setContractCode(dto.getContractCode());
    tripBook.setParentCode(dto.getParentCode());
    tripBook.setClientName(dto.getClientName());
    tripBook.setTripClientCode(dto.getClientCode());
    tripBook.setRouteType(dto.getRouteType());
    tripBook.setFreightType(dto.getFreightType());
    tripBook.setServiceType(dto.getServiceType());
    tripBook.setContractRoute(dto.getContractRoute());
    tripBook.setOriginCity(dto.getOriginCityCode());
    tripBook.setDestinationCity(dto.getDestinationCityCode());
    // The collections are cleared and later refilled rather than replaced, so the booking keeps
    // the same collection instances.
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getMiscellaneousDetails().clear();
    tripBook.setReturnContractRouteCode(dto.getReturnContractRouteCode());
    // Market trips skip this step and keep whatever loading and unloading details they already
    // had.
    if(!TripSource.MARKET.equals(tripBook.getTripSource())) {
      tripBook.setLoadingUnloadingDetails(getLoadingUnloadingDetail(tripBook, dto.getLoadingChargeApplicability(),
          dto.getUnloadingChargeApplicability(), dto.getLoadingChargeType(), dto.getUnloadingChargeType(), touchpointCwhCodes, loadingCwhCodes, unloadingCwhCodes));
      log.info("Updated LoadingUnloadingDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    }
    // An empty result is stored as null rather than as an empty list; the POD fields below follow
    // the same rule.
    List<ClientCustomFieldDetail> clientDetails = getCustomClientFields(tripBook,
        dto.getClientFieldNames());
    tripBook.setClientCustomFieldDetails(clientDetails.size() > 0 ? clientDetails : null);
    log.info("Updated ClientFields on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    List<PodCustomFieldDetail> podDetails = getCustomPodFields(tripBook, dto.getPodFieldNames());
    tripBook.setPodCustomFieldDetails(podDetails.size() > 0 ? podDetails : null);
    log.info("Updated ClientFields on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    tripBook.setScannedDocumentDetails(
        getDocumentNameEntries(tripBook, dto.getRequiredDocumentNames(), dto.getPodRequirement()));
    log.info("Updated DocumentDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // The freight detail must be set before the field properties are built, because
    // getTripBookFieldProperties reads its charge basis.
    tripBook.setFreightDetail(
        getFreightDetail(tripBook, dto.getFreightChargeBasis(), dto.getRatePerChargeBasis(),
            freightCharges, dto.getCustomChargeBasis()));
    log.info("Updated FreightDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // Built fresh on each call, so any earlier fuel surcharge object is replaced, unlike the
    // freight detail, which is reused.
    tripBook.setFuelSurchargeDetail(getFuelSurchargeDetail(tripBook, dto));
    log.info("Updated FuelSurchargeDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    tripBook.setGreenTaxDetail(getGreenTaxDetail(tripBook, dto.getGreenTaxContractApplicability(),
        dto.getGreenTaxRouteApplicability(), dto.getGreenTaxEntryType()));
    log.info("Updated GreenTaxDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // cwhCodes must be non-null, because its size is compared with the contract route's segment
    // count.
    tripBook.setMultiplePickupDeliveryDetail(
        getMultiplePickupDeliveryDetail(tripBook, dto.getPickupDeliveryApplicability(),
            dto.getPickupDeliveryRate(), cwhCodes));
    log.info("Updated MultiplePickupDeliveryDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // All three warehouse lists must be non-null here, because the detention builder iterates over
    // them without checks.
    tripBook.setTripDetentionDetails(
        getDetentionDetail(tripBook, dto.getDetentionApplicability(),
            dto.getDetentionCalculationType(), dto.getDetentionRate(),
            dto.getDetentionExclusionHours(), dto.getDetentionChargeSlabs(), loadingCwhCodes, unloadingCwhCodes, touchpointCwhCodes));
    log.info("Updated TripDetentionDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // The retained rows include any POD_REQUIREMENT row from an earlier call, and each call adds
    // one more.
    miscellaneousDetails.addAll(getMiscellaneousDetails(tripBook, dto.getPodRequirement()));
    // Restored before the field properties are computed, because getTripBookFieldProperties scans
    // these rows for LR_DATE and GR_NUMBER values.
    tripBook.getMiscellaneousDetails().addAll(miscellaneousDetails);
    log.info("Updated MiscellaneousDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    // Earlier properties are kept in the local list and the freshly built set is appended after
    // them.
    properties.addAll(getTripBookFieldProperties(dto, tripBook, cwhCodes, loadingCwhCodes, unloadingCwhCodes, touchpointCwhCodes));
    log.info("Updated FieldProperty on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    tripBook.getTripBookFieldProperties().addAll(properties);
    log.info("Updated All Detail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    return tripBook;
  }

  /**
   * Builds one unsaved client field row per name, in list order, each pointing back at the
   * booking; duplicate names give duplicate rows. The list must be non-null, because its
   * toString() is called in the log before the emptiness check.
   */
  private List<ClientCustomFieldDetail> getCustomClientFields(TripBook tripBook,
      List<String> customClientFieldNames) {
    List<ClientCustomFieldDetail> detailList = new ArrayList<>();
    log.info("Generating clientFieldEntries: {} on ContractInfoUpdate for tripBook with id: {}",customClientFieldNames.toString(),tripBook.getId());
    if(!CollectionUtils.isEmpty(customClientFieldNames)) {
      for(String fieldName : customClientFieldNames) {
        ClientCustomFieldDetail clientDetail = ClientCustomFieldDetail.builder()
            .fieldName(fieldName)
            .tripBook(tripBook)
            .build();
        detailList.add(clientDetail);
      }
    }
    return detailList;
  }

  /**
   * Same shape as the client field builder but produces POD custom field rows; the name list must
   * also be non-null for the log call.
   */
  private List<PodCustomFieldDetail> getCustomPodFields(TripBook tripBook,
      List<String> customPodFieldNames) {
    List<PodCustomFieldDetail> detailList = new ArrayList<>();
    log.info("Generating podFieldEntries: {} on ContractInfoUpdate for tripBook with id: {}",customPodFieldNames.toString(),tripBook.getId());
    if(!CollectionUtils.isEmpty(customPodFieldNames)) {
      for(String fieldName : customPodFieldNames) {
        PodCustomFieldDetail podDetail = PodCustomFieldDetail.builder()
            .fieldName(fieldName)
            .tripBook(tripBook)
            .build();
        detailList.add(podDetail);
      }
    }
    return detailList;
  }

  /**
   * Produces document rows from the contract's list, then appends the green temperature report for
   * GREEN service and POD-1 unless the requirement is NO_POD. A null requirement is not NO_POD, so
   * it still adds POD-1. A list that already holds POD-1 ends up with two POD-1 rows.
   * documentNames must be non-null for the log call.
   */
  private List<ScannedDocumentDetail> getDocumentNameEntries(TripBook tripBook, List<String> documentNames,
      PodRequirement podRequirement) {
    List<ScannedDocumentDetail> documentDetailList = new ArrayList<>();
    log.info("Generating documentDetailEntries: {} on ContractInfoUpdate for tripBook with id: {}",documentNames.toString(),tripBook.getId());
    if(!CollectionUtils.isEmpty(documentNames)) {
      for(String documentName : documentNames) {
        ScannedDocumentDetail docDetail = ScannedDocumentDetail.builder()
            .documentName(documentName)
            .tripBook(tripBook)
            .build();
        documentDetailList.add(docDetail);
      }
    }
    if(ServiceType.GREEN.equals(tripBook.getServiceType())) {
      ScannedDocumentDetail docDetail = ScannedDocumentDetail.builder()
          .documentName("Green Temperature Report")
          .tripBook(tripBook)
          .build();
      documentDetailList.add(docDetail);
    }
    if(!PodRequirement.NO_POD.equals(podRequirement)) {
      ScannedDocumentDetail docDetail = ScannedDocumentDetail.builder()
              .documentName("POD-1")
              .tripBook(tripBook)
              .build();
        documentDetailList.add(docDetail);
    }
    return documentDetailList;
  }

  /**
   * Reuses the booking's existing freight detail when there is one, so its other fields carry
   * over. The rate, basis and charge are overwritten and the actual weight is reset to zero each
   * time.
   */
  private FreightDetail getFreightDetail(TripBook tripBook,
      ChargeBasis freightChargeBasis, BigDecimal ratePerChargeBasis, BigDecimal freightCharges, String customChargeBasis) {
    log.info("Updating FreightDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    FreightDetail freight;
    if(tripBook.getFreightDetail() != null) {
      freight = tripBook.getFreightDetail();
    } else {
      freight = FreightDetail.builder()
          .tripBook(tripBook)
          .build();
    }
    freight.setChargeBasis(freightChargeBasis);
    freight.setCustomChargeBasis(customChargeBasis);
    freight.setRatePerChargeBasis(ratePerChargeBasis);
    // Set before the higher-of calculation below, which receives this object with the zero weight
    // already in place.
    freight.setActualWeight(0.0);
    // For the higher-of basis, the passed freightCharges is ignored and the service computes the
    // charge from this detail. Every other basis, including null, takes freightCharges as given.
    if(ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY.equals(freightChargeBasis)) {
      freight.setFreightCharge(tripBookService.calculateFreightChargeAsHigherValue(freight));
    } else {
      freight.setFreightCharge(freightCharges);
    }
    // Runs after the freight charge is in place, so whatever it derives uses the value chosen
    // above.
    freight.calculateCharge();
    return freight;
  }

  /**
   * Copies all fuel clause settings from the contract into a new detail. Rates are computed only
   * for non-SPOT trips whose applicability is not NOT_APPLICABLE; a null freight type or a null
   * applicability counts as eligible.
   */
  private FuelSurchargeDetail getFuelSurchargeDetail(TripBook tripBook,
      ContractProcessedDetailDto dto) {
    log.info("Updating FuelSurchargeDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    FuelSurchargeDetail fuelSurchargeDetail = FuelSurchargeDetail.builder()
            .tripBook(tripBook)
            .fuelSurchargeApplicability(dto.getFuelSurchargeApplicability())
            .clauseType(dto.getClauseType())
            .fuelComponent(dto.getFuelComponent())
            .mileage(dto.getMileage())
            .dieselBaseRateType(dto.getDieselBaseRateType())
            .dieselBaseRateDerivation(dto.getDieselBaseRateDerivation())
            .dieselBaseRateDate(dto.getDieselBaseRateDate())
            .baseDieselRate(dto.getBaseDieselRate())
            .routeKm(dto.getRouteKm())
            .dieselRateApplicableCities(dto.getDieselRateApplicableCities())
            .dieselBillingRateDerivation(dto.getDieselBillingRateDerivation())
            .dieselBillingPeriodType(dto.getDieselBillingPeriodType())
            .specificPeriodDays(dto.getSpecificPeriodDays())
            .toleranceApplicability(dto.getToleranceApplicability())
            .toleranceType(dto.getToleranceType())
            .toleranceAmount(dto.getToleranceAmount())
            .dieselRateSource(dto.getDieselRateSource())
            .build();

    if(!FreightType.SPOT.equals(tripBook.getFreightType()) && !FuelSurchargeApplicability.NOT_APPLICABLE.equals(
        fuelSurchargeDetail.getFuelSurchargeApplicability())) {
      // The base rate is resolved first, either from diesel prices or kept as contracted; the
      // billing rate call then returns the same object with the billing date and rate filled in.
      fuelSurchargeDetail.setBaseDieselRate(computeBaseDieselRate(fuelSurchargeDetail));
      fuelSurchargeDetail = computeBillingDieselRate(fuelSurchargeDetail);
      // A zero billing rate, as when every billing day fell outside the month or no price rows
      // came back, leaves the difference unset. Example: a billing rate of 92.40 minus a base of
      // 90.00 gives a difference of 2.40.
      if(fuelSurchargeDetail.getBillingDieselRate().compareTo(BigDecimal.ZERO) != 0) {
        fuelSurchargeDetail.setDieselRateDifference(fuelSurchargeDetail.getBillingDieselRate()
            .subtract(fuelSurchargeDetail.getBaseDieselRate()));
      }
    }
    return fuelSurchargeDetail;
  }

  /**
   * contractApplicability is stored as given and plays no part in the charge; only
   * routeApplicability decides whether a lookup happens.
   */
  private GreenTaxDetail getGreenTaxDetail(TripBook tripBook, Boolean contractApplicability,
      Boolean routeApplicability, GreenTaxEntryType entryType) {
    log.info("Updating GreenDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    BigDecimal greenTax;
    greenTax = BigDecimal.ZERO;
    // A null routeApplicability counts as not applicable, so the meta store is not called. Any
    // failure inside the call, including a missing loaded or unloaded value, leaves the charge at
    // zero.
    if(Boolean.TRUE.equals(routeApplicability)){
      try {
        Response<GreenTaxDTO> response = metaStoreClient.getGreenTax(tripBook.getVehicleType());
        if(response != null && response.getResponse() != null) {
          // Only UNLOADED picks the unloaded figure; LOADED, null or any other entry type takes
          // the loaded one. The value passes through a double before becoming a BigDecimal.
          if(GreenTaxEntryType.UNLOADED.equals(entryType)) {
            greenTax = BigDecimal.valueOf(response.getResponse().getUnloadedGreenTax().doubleValue());
          } else {
            greenTax = BigDecimal.valueOf(response.getResponse().getLoadedGreenTax().doubleValue());
          }
        }
      } catch (Exception e) {
        log.info("Vehicle Type: {} not registered with meta store", tripBook.getVehicleType());
      }
    }

    return GreenTaxDetail.builder()
        .tripBook(tripBook)
        .contractApplicability(contractApplicability)
        .contractRouteApplicability(routeApplicability)
        .entryType(entryType)
        .charges(greenTax)
        .build();
  }

  /**
   * Counts warehouses beyond the contract route's hyphen-separated points, and needs a non-null
   * route. Example: route X-Y-Z has three points, so five warehouse codes give 2, while two codes
   * give -1, which is stored as 0. The count is kept as a string.
   */
  private MultiplePickupDeliveryDetail getMultiplePickupDeliveryDetail(TripBook tripBook,
      MultiplePickupDeliveryApplicability applicability, BigDecimal rate, List<String> cwhCodes) {
    log.info("Updating MultiplePickupDeliveryDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    Integer additionalCwhs = cwhCodes.size() - tripBook.getContractRoute().split("-").length;
    return MultiplePickupDeliveryDetail.builder()
        .tripBook(tripBook)
        .applicability(applicability)
        .additionalCwhCodes(additionalCwhs >= 0 ? additionalCwhs.toString() : "0")
        .rate(rate)
        .build();
  }

  /**
   * Builds one row per loading code and one per unloading code, each carrying both applicabilities
   * and both charge types, then adds the touchpoint codes not already present. Example: loading
   * [W1], unloading [W2] and touchpoints [W2, W3] give W1 as LOADING, W2 as UNLOADING and W3 as
   * TOUCHING. Null lists are treated as empty.
   */
  private List<LoadingUnloadingDetail> getLoadingUnloadingDetail(TripBook tripBook,
      LoadingUnloadingChargeApplicability loadingApplicability,
      LoadingUnloadingChargeApplicability unloadingApplicability,
      LoadingUnloadingChargeType loadingChargeType, LoadingUnloadingChargeType unloadingChargeType, List<String> touchpointCwhCodes, List<String> loadingCwhCodes, List<String> unloadingCwhCodes) {
    List<LoadingUnloadingDetail> details = new ArrayList<>();
    log.info("Updating LoadingUnloadingDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    if(!CollectionUtils.isEmpty(loadingCwhCodes)) {
      for(String cwh : loadingCwhCodes) {
        LoadingUnloadingDetail loadingUnloadingDetail = LoadingUnloadingDetail.builder()
            .tripBook(tripBook)
            .loadingApplicability(loadingApplicability)
            .unloadingApplicability(unloadingApplicability)
            .cwhCode(cwh)
            .loadingChargeType(loadingChargeType)
            .unloadingChargeType(unloadingChargeType)
            .cwhType(ClientWarehouseType.LOADING)
            .activityType(ClientWarehouseActivityType.LOADING)
            .build();
        details.add(loadingUnloadingDetail);
      }
    }
    if(!CollectionUtils.isEmpty(unloadingCwhCodes)) {
      for(String cwh : unloadingCwhCodes) {
        LoadingUnloadingDetail loadingUnloadingDetail = LoadingUnloadingDetail.builder()
            .tripBook(tripBook)
            .loadingApplicability(loadingApplicability)
            .unloadingApplicability(unloadingApplicability)
            .loadingChargeType(loadingChargeType)
            .unloadingChargeType(unloadingChargeType)
            .cwhCode(cwh)
            .cwhType(ClientWarehouseType.UNLOADING)
            .activityType(ClientWarehouseActivityType.UNLOADING)
            .build();
        details.add(loadingUnloadingDetail);
      }
    }
    // A warehouse code listed twice across the loading and unloading lists keeps its first entry
    // in this map.
    Map<String, LoadingUnloadingDetail> detailMap = details.stream()
        .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x, (a, b) -> a));
    // The map's merge function stops Collectors.toMap from throwing when a code repeats. The map
    // is only a lookup, and details still holds every loading and unloading row. The map is not
    // updated inside this loop, so a code repeated within the touchpoint list gets one row per
    // occurrence.
    if(!CollectionUtils.isEmpty(touchpointCwhCodes)) {
      for(String cwh : touchpointCwhCodes) {
        if(!detailMap.containsKey(cwh)) {
          // Touchpoint rows are typed TOUCHING but are recorded with the UNLOADING activity.
          LoadingUnloadingDetail loadingUnloadingDetail = LoadingUnloadingDetail.builder()
              .tripBook(tripBook)
              .loadingApplicability(loadingApplicability)
              .unloadingApplicability(unloadingApplicability)
              .loadingChargeType(loadingChargeType)
              .unloadingChargeType(unloadingChargeType)
              .cwhCode(cwh)
              .cwhType(ClientWarehouseType.TOUCHING)
              .activityType(ClientWarehouseActivityType.UNLOADING)
              .build();
          details.add(loadingUnloadingDetail);
        }
      }
    }
    return details;
  }

  /**
   * Unlike the loading and unloading builder, this one neither skips null lists nor drops
   * touchpoint codes already listed as loading or unloading, so such a code gets one detention row
   * per list it appears in. Rows come out in loading, unloading, touchpoint order.
   */
  private List<TripDetentionDetail> getDetentionDetail(TripBook tripBook,
      DetentionApplicability applicability,
      DetentionCalculationType calculationType, BigDecimal detentionRate, Integer exclusionHours,
      List<DetentionSlabDto> detentionSlabDtos, List<String> loadingCwhCodes, List<String> unloadingCwhCodes, List<String> touchpointCwhCodes) {
    List<TripDetentionDetail> detentions = new ArrayList<>();
    log.info("Updating TripDetentionDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    for(String cwh : loadingCwhCodes) {
      detentions.add(makeSingleDetentionEntry(tripBook, applicability, calculationType,
          detentionRate, exclusionHours, detentionSlabDtos, cwh, ClientWarehouseType.LOADING));
    }
    for(String cwh : unloadingCwhCodes) {
      detentions.add(makeSingleDetentionEntry(tripBook, applicability, calculationType,
          detentionRate, exclusionHours, detentionSlabDtos, cwh, ClientWarehouseType.UNLOADING));
    }
    for(String cwh : touchpointCwhCodes) {
      detentions.add(makeSingleDetentionEntry(tripBook, applicability, calculationType,
          detentionRate, exclusionHours, detentionSlabDtos, cwh, ClientWarehouseType.TOUCHING));
    }
    return detentions;
  }

  /**
   * Always returns exactly one POD_REQUIREMENT row; its value holds the enum name, or stays unset
   * when the requirement is null.
   */
  private List<MiscellaneousDetail> getMiscellaneousDetails(TripBook tripBook, PodRequirement podRequirement) {
    List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
    MiscellaneousDetail detail = MiscellaneousDetail.builder()
            .fieldName("POD_REQUIREMENT")
            .tripBook(tripBook)
            .build();
    if (podRequirement != null) {
      detail.setFieldValue(podRequirement.name());
    }
    miscellaneousDetails.add(detail);
    return miscellaneousDetails;
  }

  /**
   * Builds one detention row for a warehouse. Non-slab calculation types, including null, carry
   * the flat rate. The two slab types carry no rate and instead get slab rows from the booking
   * service, built against this detention.
   */
  private TripDetentionDetail makeSingleDetentionEntry(TripBook tripBook,
      DetentionApplicability applicability,
      DetentionCalculationType calculationType, BigDecimal detentionRate, Integer exclusionHours,
      List<DetentionSlabDto> detentionSlabDtos, String cwh, ClientWarehouseType cwhType) {
    TripDetentionDetail detention = TripDetentionDetail.builder()
        .tripBook(tripBook)
        .applicability(applicability)
        .calculationType(calculationType)
        .cwhExclusionHours(exclusionHours)
        .cwhCode(cwh)
        .cwhType(cwhType)
        .build();

    if (!DetentionCalculationType.SLAB_BASED_PER_DAY.equals(calculationType) &&
        !DetentionCalculationType.SLAB_BASED_PER_HOUR.equals(calculationType)) {
      detention.setRate(detentionRate);
    } else {
      log.info("Updating DetentionSlabDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
      // The detention was just built, so this branch runs only if the builder supplies a slab
      // collection; that collection is then refilled in place rather than replaced.
      if(detention.getSlabDetails() != null) {
        detention.getSlabDetails().clear();
        detention.getSlabDetails().addAll(tripBookService.getDetentionSlabs(detention, detentionSlabDtos));
      } else {
        detention.setSlabDetails(tripBookService.getDetentionSlabs(detention, detentionSlabDtos));
      }
      log.info("Updated DetentionSlabDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    }
    return detention;
  }

  /**
   * Builds the requirement flags the booking must satisfy, grouped by section name. Every row
   * starts as not user edited with property type NONE; applicability, whether the field is
   * mandatory and whether a value is already filled vary by field as below.
   */
  private List<TripBookFieldProperty> getTripBookFieldProperties(
      ContractProcessedDetailDto dto, TripBook tripBook, List<String> cwhCodes, List<String> loadingCwhCodes,
      List<String> unloadingCwhCodes, List<String> touchpointCwhCodes) {
    log.info("Updating FieldPropertyDetail on ContractInfoUpdate for tripBook with id: {}",tripBook.getId());
    List<TripBookFieldProperty> properties = new ArrayList<>();

    // Reads the freight detail set earlier in useContractDetails, so it must not be null. Both
    // freight fields are always added as mandatory; the charge basis only chooses which one is
    // applicable. CUSTOM makes the UOM quantity applicable, the higher-of basis makes the actual
    // weight applicable, and any other basis makes neither applicable.
    if(ChargeBasis.CUSTOM.equals(tripBook.getFreightDetail().getChargeBasis())) {
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_UOM_QUANTITY")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(true)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_ACTUAL_WEIGHT")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(false)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
    } else if(ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY.equals(tripBook.getFreightDetail().getChargeBasis())) {
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_ACTUAL_WEIGHT")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(true)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_UOM_QUANTITY")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(false)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
    } else {
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_UOM_QUANTITY")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(false)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
      properties.add(TripBookFieldProperty.builder()
          .fieldName("FREIGHT_ACTUAL_WEIGHT")
          .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
          .isMandatory(true)
          .isApplicable(false)
          .isValueFilled(false)
          .isUserEdited(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
    }

    // The filled state comes from the miscellaneous rows already on the booking, and each row
    // needs a non-null field name. If a name repeats, the last matching row decides; a missing row
    // or an empty value counts as not filled.
    Boolean lrDateFilled = false;
    Boolean grNumberFilled = false;
    for(MiscellaneousDetail md : tripBook.getMiscellaneousDetails()) {
      if(md.getFieldName().equals("LR_DATE")) {
        lrDateFilled = !StringUtils.isEmpty(md.getFieldValue());
      } else if(md.getFieldName().equals("GR_NUMBER")) {
        grNumberFilled = !StringUtils.isEmpty(md.getFieldValue());
      }
    }
    properties.add(TripBookFieldProperty.builder()
        .fieldName("LR_DATE")
        .isApplicable(true)
        .isUserEdited(false)
        .isMandatory(true)
        .isValueFilled(lrDateFilled)
        .tripBook(tripBook)
        .propertyType(FieldPropertyType.NONE)
        .section(FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName()).build());
    properties.add(TripBookFieldProperty.builder()
        .fieldName("GR_NUMBER")
        .isApplicable(true)
        .isUserEdited(false)
        .isMandatory(true)
        .isValueFilled(grNumberFilled)
        .tripBook(tripBook)
        .propertyType(FieldPropertyType.NONE)
        .section(FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName()).build());
    // Client and POD custom fields are applicable but optional, one row per name.
    if (!CollectionUtils.isEmpty(dto.getClientFieldNames())) {
      for (String clientField : dto.getClientFieldNames()) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName(clientField)
            .section(FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName())
            .isApplicable(true)
            .isUserEdited(false)
            .isMandatory(false)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
      }
    }
    if (!CollectionUtils.isEmpty(dto.getPodFieldNames())) {
      for (String podField : dto.getPodFieldNames()) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName(podField)
            .section(FieldPropertySection.POD_FIELD_SECTION.getSectionName())
            .isApplicable(true)
            .isUserEdited(false)
            .isMandatory(false)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
      }
    }
    // A POD-1 named in the contract's document list is mandatory; every other listed document is
    // optional.
    if (!CollectionUtils.isEmpty(dto.getRequiredDocumentNames())) {
      for (String documentName : dto.getRequiredDocumentNames()) {
        if (documentName.equals("POD-1")) {
          properties.add(TripBookFieldProperty.builder()
              .fieldName(documentName)
              .section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
              .isApplicable(true)
              .isUserEdited(false)
              .isMandatory(true)
              .isValueFilled(false)
              .tripBook(tripBook)
              .propertyType(FieldPropertyType.NONE)
              .build());
        } else {
          properties.add(TripBookFieldProperty.builder()
              .fieldName(documentName)
              .section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
              .isApplicable(true)
              .isUserEdited(false)
              .isMandatory(false)
              .isValueFilled(false)
              .tripBook(tripBook)
              .propertyType(FieldPropertyType.NONE)
              .build());
        }
      }
    }
    if(ServiceType.GREEN.equals(tripBook.getServiceType())) {
      properties.add(TripBookFieldProperty.builder()
          .fieldName("Green Temperature Report")
          .section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
          .isApplicable(true)
          .isUserEdited(false)
          .isMandatory(false)
          .isValueFilled(false)
          .tripBook(tripBook)
          .propertyType(FieldPropertyType.NONE)
          .build());
    }
    // A second, optional POD-1 row is added unless the requirement is NO_POD, so a contract that
    // lists POD-1 and has a POD requirement yields both a mandatory and an optional POD-1 row.
    if(!PodRequirement.NO_POD.equals(dto.getPodRequirement())) {
      properties.add(TripBookFieldProperty.builder()
              .fieldName("POD-1")
              .section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
              .isApplicable(true)
              .isUserEdited(false)
              .isMandatory(false)
              .isValueFilled(false)
              .tripBook(tripBook)
              .propertyType(FieldPropertyType.NONE)
              .build());
    }
    // Detention inputs are keyed by warehouse from the combined cwhCodes list, with names such as
    // POD_CHECK_IN|W1 and POD_CHECK_OUT|W1. POD read-in needs a check-in and a check-out per
    // warehouse, manual input needs one charge per warehouse, and any other applicability adds
    // nothing.
    if(DetentionApplicability.BASED_ON_POD_READIN.equals(dto.getDetentionApplicability())) {
      for(String cwhCode : cwhCodes) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName("POD_CHECK_IN|" + cwhCode)
            .isApplicable(true)
            .isUserEdited(false)
            .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
        properties.add(TripBookFieldProperty.builder()
            .fieldName("POD_CHECK_OUT|" + cwhCode)
            .isApplicable(true)
            .isUserEdited(false)
            .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
      }
    } else if(DetentionApplicability.BASED_ON_MANUAL_INPUT.equals(dto.getDetentionApplicability())) {
      for(String cwhCode : cwhCodes) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName("MANUAL_DETENTION_CHARGES|" + cwhCode)
            .isApplicable(true)
            .isUserEdited(false)
            .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
      }
    }

    // Skipped for market trips, matching the loading and unloading details in useContractDetails.
    // Each warehouse gets a UOM quantity row that starts as not applicable, plus a charge row from
    // the helper. Touchpoints use the unloading charge type and, unlike in the detail builder, are
    // not filtered against the loading and unloading codes.
    if(!TripSource.MARKET.equals(tripBook.getTripSource())) {
      for(String cwhCode : loadingCwhCodes) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName("CWH_UOM_QUANTITY|" + cwhCode)
            .isApplicable(false) //Not applicable by default
            .isUserEdited(false)
            .section(FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
        properties.add(buildPropertyForLoadingUnloadingCharges(cwhCode, tripBook, dto.getLoadingChargeType(), FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName()));
      }
      for(String cwhCode : unloadingCwhCodes) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName("CWH_UOM_QUANTITY|" + cwhCode)
            .isApplicable(false) //Not applicable by default
            .isUserEdited(false)
            .section(FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
        properties.add(buildPropertyForLoadingUnloadingCharges(cwhCode, tripBook, dto.getUnloadingChargeType(), FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName()));
      }
      for(String cwhCode : touchpointCwhCodes) {
        properties.add(TripBookFieldProperty.builder()
            .fieldName("CWH_UOM_QUANTITY|" + cwhCode)
            .isApplicable(false) //Not applicable by default
            .isUserEdited(false)
            .section(FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isValueFilled(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
        properties.add(buildPropertyForLoadingUnloadingCharges(cwhCode, tripBook, dto.getUnloadingChargeType(), FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName()));
      }
    }
  return properties;
  }

  /**
   * The charge row is applicable only for POD_BASED charge types; any other type, including null,
   * leaves it not applicable. Example: loading code W1 with a POD_BASED loading type gives an
   * applicable LOADING_UNLOADING_CHARGES|W1 row.
   */
  private TripBookFieldProperty buildPropertyForLoadingUnloadingCharges(String cwhCode, TripBook tripBook, LoadingUnloadingChargeType chargeType, String section) {
    TripBookFieldProperty property = TripBookFieldProperty.builder()
        .fieldName("LOADING_UNLOADING_CHARGES|" + cwhCode)
        .isApplicable(false)
        .isUserEdited(false)
        .section(section)
        .isMandatory(true)
        .isValueFilled(false)
        .tripBook(tripBook)
        .propertyType(FieldPropertyType.NONE)
        .build();
    if(LoadingUnloadingChargeType.POD_BASED.equals(chargeType)) {
      property.setIsApplicable(true);
    }
    return property;
  }

  /**
   * SYSTEM_CALCULATED averages the master prices for the base rate date across the comma-separated
   * cities, and needs the city string to be non-null; any other derivation keeps the contracted
   * base rate. The split keeps any surrounding spaces in each city name.
   */
  private BigDecimal computeBaseDieselRate(FuelSurchargeDetail fuelSurcharge) {
    if(DieselBaseRateDerivation.SYSTEM_CALCULATED.equals(fuelSurcharge.getDieselBaseRateDerivation())) {
      log.info("Getting baseDieselRate for TripBook with id: {}, for date: {}, for cities: {}",
          fuelSurcharge.getTripBook().getId(), fuelSurcharge.getDieselBaseRateDate(),
          fuelSurcharge.getDieselRateApplicableCities());
      return getRateFromDieselMaster(
          Arrays.asList(fuelSurcharge.getDieselRateApplicableCities().split(",")),
          Collections.singletonList(fuelSurcharge.getDieselBaseRateDate()), fuelSurcharge.getDieselRateSource());
    }
    return fuelSurcharge.getBaseDieselRate();
  }

  /**
   * Picks the billing dates by derivation. SPECIFIC_DAYS uses the listed day numbers.
   * AVERAGE_OF_DAYS uses every day from 1 up to DAYS_IN_FORTNIGHT for fortnightly periods, or up
   * to 30 otherwise. Any other derivation, including null, uses the departure timestamp alone. The
   * departure timestamp is read on every path.
   */
  private FuelSurchargeDetail computeBillingDieselRate(FuelSurchargeDetail fuelSurcharge) {

    DateTime tripStartDate = fuelSurcharge.getTripBook().getDepartureTimestamp();

    if (DieselBillingRateDerivation.SPECIFIC_DAYS.equals(fuelSurcharge.getDieselBillingRateDerivation())) {
      // specificPeriodDays must be non-null and hold integers separated by commas with no spaces,
      // since each piece goes straight to Integer.parseInt.
      return computeBillingRateForSpecificDays(fuelSurcharge, tripStartDate,
          Arrays.asList(fuelSurcharge.getSpecificPeriodDays().split(",")));
    } else if (DieselBillingRateDerivation.AVERAGE_OF_DAYS.equals(fuelSurcharge.getDieselBillingRateDerivation())) {
      // Example: a monthly period lists days 1 to 30; the day-of-month check later drops the days
      // the trip's month lacks.
      Integer countOfDays = DieselBillingPeriodType.FORTNIGHTLY.equals(fuelSurcharge.getDieselBillingPeriodType())
          ? Constants.DAYS_IN_FORTNIGHT : 30;
      List<String> specificPeriodDays = new ArrayList<>();
      for(Integer i=1; i<=countOfDays; i++) {
        specificPeriodDays.add(i.toString());
      }
      return computeBillingRateForSpecificDays(fuelSurcharge, tripStartDate,
          specificPeriodDays);
    }
      log.info("Getting billingDieselRate for TripBook with id: {}, for date: {}, for cities: {}",
          fuelSurcharge.getTripBook().getId(), tripStartDate,
          fuelSurcharge.getDieselRateApplicableCities());
      // Stored as the epoch milliseconds of the departure itself, with no hour adjustment, unlike
      // the day-based paths.
      fuelSurcharge.setDieselBillingRateDate(String.valueOf(tripStartDate.getMillis()));
      fuelSurcharge.setBillingDieselRate(getRateFromDieselMaster(
          Arrays.asList(fuelSurcharge.getDieselRateApplicableCities().split(",")),
          Collections.singletonList(tripStartDate), fuelSurcharge.getDieselRateSource()));
      return fuelSurcharge;
  }

  /**
   * Turns day numbers into dates in the trip's own month and year. For fortnightly periods, a trip
   * in the second half of the month shifts each day by DAYS_IN_FORTNIGHT, so the same configured
   * days land in the later fortnight. Each date keeps the departure's minutes and seconds and has
   * only its hour set to FUEL_BILLING_DATE_HOUR_OF_DAY.
   */
  private FuelSurchargeDetail computeBillingRateForSpecificDays(FuelSurchargeDetail fuelSurcharge,
      DateTime tripStartDate, List<String>  specificDaysAsString) {
    List<Integer> specificDays = new ArrayList<>();
    if (DieselBillingPeriodType.FORTNIGHTLY.equals(fuelSurcharge.getDieselBillingPeriodType())) {
      Boolean isFirstFortnight = true;
      if(tripStartDate.getDayOfMonth() > Constants.DAYS_IN_FORTNIGHT) {
        isFirstFortnight = false;
      }
      for (String day : specificDaysAsString) {
        specificDays.add(isFirstFortnight ? Integer.parseInt(day) : Integer.parseInt(day) + Constants.DAYS_IN_FORTNIGHT);
      }
    } else {
      for (String day : specificDaysAsString) {
        specificDays.add(Integer.parseInt(day));
      }
    }
    List<DateTime> dates = new ArrayList<>();
    // Example: averaging a 30-day monthly period for a trip in a 28-day February keeps days 1 to
    // 28 and drops 29 and 30. A day of 0 or below is not skipped and reaches withDayOfMonth, which
    // rejects it.
    for (Integer specificDay : specificDays) {
      Boolean skip = false;
      //To skip days beyond the last day of the trip's month.
      if(specificDay > tripStartDate.dayOfMonth().getMaximumValue()) {
        skip = true;
      }
      if(!skip) {
        dates.add(tripStartDate.withDayOfMonth(specificDay)
            .withHourOfDay(Constants.FUEL_BILLING_DATE_HOUR_OF_DAY));
      }
    }
    log.info("Getting billingDieselRate for TripBook with id: {}, for dates: {}, for cities: {}",
        fuelSurcharge.getTripBook().getId(), dates, fuelSurcharge.getDieselRateApplicableCities());
    // The billing date field becomes comma-separated epoch milliseconds in date order. It is an
    // empty string when every day was dropped, and the rate below then comes back as zero.
    String billingDates = "";
    for(int i=0; i<dates.size(); i++) {
      billingDates = billingDates + dates.get(i).getMillis();
      if(i!=dates.size()-1) {
        billingDates = billingDates + ",";
      }
    }
    fuelSurcharge.setDieselBillingRateDate(billingDates);
    fuelSurcharge.setBillingDieselRate(getRateFromDieselMaster(
        Arrays.asList(fuelSurcharge.getDieselRateApplicableCities().split(",")),
        dates, fuelSurcharge.getDieselRateSource()));
    return fuelSurcharge;
  }

  /**
   * Averages every price returned across all dates and cities, so each price row weighs the same
   * and a date with more city rows counts more. Returns zero for empty cities or dates, or when no
   * rows come back. Example: 90.00 and 90.05 sum to 180.05, and dividing by 2 at scale 2 with
   * HALF_UP gives 90.03.
   */
  private BigDecimal getRateFromDieselMaster(List<String> cities, List<DateTime> dates, String source) {
    if (CollectionUtils.isEmpty(cities) || CollectionUtils.isEmpty(dates)) {
      return BigDecimal.ZERO;
    }
    List<DieselMasterDTO> dieselMasterDTOs = new ArrayList<>();
    for (DateTime date : dates) {
      // One meta store call per date. A null response or body throws PrimeBillingException, which
      // is unchecked because no throws clause is declared, so the transaction around
      // useContractDetails rolls back.
      Response<List<DieselMasterDTO>> response = metaStoreClient.getDieselPrices(cities,
          date.getMillis(), source);
      if (response == null || response.getResponse() == null) {
        throw new PrimeBillingException("Trip could not be created. No Response from Meta Store Client");
      }
      dieselMasterDTOs.addAll(response.getResponse());
    }

    BigDecimal rate = BigDecimal.ZERO;
    for (DieselMasterDTO dto : dieselMasterDTOs) {
      // Each price is a string parsed through double, so it must be numeric and non-null.
      rate = rate.add(BigDecimal.valueOf(Double.parseDouble(dto.getPrice())));
    }
    return dieselMasterDTOs.size() != 0
        ? rate.divide(BigDecimal.valueOf(dieselMasterDTOs.size()), 2, RoundingMode.HALF_UP)
        : BigDecimal.ZERO;
  }
}
