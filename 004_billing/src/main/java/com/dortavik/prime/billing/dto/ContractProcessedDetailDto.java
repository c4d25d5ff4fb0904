/*
 * Flattens a contract route's full detail (the client contract with its name/value attribute list,
 * and the route with its own attributes and nodes) into one billing object with typed fields. The
 * derived constructor drives the work. It groups both attribute lists by name and lets
 * useAttributes read documents, charges, detention setups, fuel surcharge and custom fields. It
 * then copies the default detention setup to the top-level fields and fills the route, charge
 * basis and surcharge fields. Repeated attributes form rows by sharing a sequence number, which
 * ties custom fields, vehicle detention rows, slabs and mileage together. The steps share this
 * object's fields, so vehicleType and pickupDeliveryApplicability must be set before the steps
 * that read them.
 */
package com.dortavik.prime.billing.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.enums.FuelSurchargeBenefit;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.prime.billing.enums.BDSurchargeBasis;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClauseType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBaseRateType;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.DocumentHandlingChargesApplicability;
import com.dortavik.prime.billing.enums.FSC.BasicFreightChangeCriteria;
import com.dortavik.prime.billing.enums.FSC.FuelLinkageCriteria;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;
import com.dortavik.prime.billing.enums.NoEntryChargeBasis;
import com.dortavik.prime.billing.enums.PodRequirement;
import com.dortavik.prime.billing.enums.ToleranceApplicability;
import com.dortavik.prime.billing.enums.ToleranceType;
import com.dortavik.prime.billing.enums.TrackingChargesApplicability;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ContractProcessedDetailDto {

  private static final Logger log = LoggerFactory.getLogger(ContractProcessedDetailDto.class);

  /**
   * Not assigned by the derived constructor; it is filled only through the builder, the setters or
   * the all-args constructor.
   */
  private Long tripBookId;
  private BillingCycle billingCycle;
  private Integer creditPeriod;
  private String contractCode;
  private String contractRouteCode;
  /**
   * Contract expiry in epoch milliseconds, set only when the trip-type route is flagged
   * force-expired; otherwise it stays null.
   */
  private Long contractRouteForceExpireTimestamp;
  private String clientCode;
  private String parentCode;
  private String clientName;
  private TripType routeType;
  private FreightType freightType;
  private ServiceType serviceType;
  private String vehicleType;
  private String originCityCode;
  private String originCityName;
  private String destinationCityCode;
  private String destinationCityName;
  private String returnContractRouteCode;
  /**
   * Filled from every DOCUMENTS_REQUIRED name attribute, in attribute order, with duplicates kept.
   */
  private List<String> requiredDocumentNames = new ArrayList<>();
  private PodRequirement podRequirement;
  private List<CustomField> podFields = new ArrayList<>();
  private List<CustomField> clientFields = new ArrayList<>();
  /**
   * Contract-level flag: true for any GREEN_TAX value other than NOT_APPLICABLE, and null when
   * that attribute is absent.
   */
  private Boolean greenTaxContractApplicability;
  /**
   * Route-level flag copied from the one-way route, independent of the contract-level flag.
   */
  private Boolean greenTaxRouteApplicability;
  private GreenTaxEntryType greenTaxEntryType;
  private MultiplePickupDeliveryApplicability pickupDeliveryApplicability;
  /**
   * Taken from the charge attribute that matches pickupDeliveryApplicability, or zero for other
   * applicability values; null when the applicability attribute is absent.
   */
  private BigDecimal pickupDeliveryRate;
  private LoadingUnloadingChargeApplicability loadingChargeApplicability;
  private LoadingUnloadingChargeApplicability unloadingChargeApplicability;
  private LoadingUnloadingChargeType loadingChargeType;
  private LoadingUnloadingChargeType unloadingChargeType;
  /**
   * Built from the unsuffixed, _LOADING and _UNLOADING detention attribute names. If the loading
   * or the unloading setup is missing, both phase references point to the default setup object
   * (possibly null), so changing one changes all three.
   */
  private ContractDetentionDTO defaultDetentionCommercials;
  private ContractDetentionDTO loadingDetentionCommercials;
  private ContractDetentionDTO unloadingDetentionCommercials;
  /**
   * After construction the top-level detention fields mirror defaultDetentionCommercials. They
   * stay null when no default setup exists, except that the two cut-off times may have been zeroed
   * by checkDetentionCutoff.
   */
  private DetentionApplicability detentionApplicability;
  private DetentionCalculationType detentionCalculationType;
  private BigDecimal detentionRate;
  private List<DetentionSlabDto> detentionChargeSlabs;
  private Integer detentionExclusionHours;
  private String detentionCutoffApplicability;
  /**
   * Time of day in milliseconds since midnight, parsed from "HH:mm". For example, "18:30" gives 18
   * × 3,600,000 + 30 × 60,000 = 66,600,000. The value is zero when cut-off does not apply.
   */
  private Long detentionCutoffTime;
  private Long detentionNextDayStartTime;

  /**
   * The derived constructor does not assign the loading* and unloading* fields; the per-phase
   * values live in loadingDetentionCommercials and unloadingDetentionCommercials.
   */
  private DetentionApplicability loadingDetentionApplicability;
  private DetentionCalculationType loadingDetentionCalculationType;
  private BigDecimal loadingDetentionRate;
  private List<DetentionSlabDto> loadingDetentionChargeSlabs;
  private Integer loadingDetentionExclusionHours;
  private String loadingDetentionCutoffApplicability;
  private Long loadingDetentionCutoffTime;
  private Long loadingDetentionNextDayStartTime;
  private DetentionApplicability unloadingDetentionApplicability;
  private DetentionCalculationType unloadingDetentionCalculationType;
  private BigDecimal unloadingDetentionRate;
  private List<DetentionSlabDto> unloadingDetentionChargeSlabs;
  private Integer unloadingDetentionExclusionHours;
  private String unloadingDetentionCutoffApplicability;
  private Long unloadingDetentionCutoffTime;
  private Long unloadingDetentionNextDayStartTime;

  /**
   * Route node names, trimmed and joined with "-" in sequence order, for example "A-B-C".
   */
  private String contractRoute;
  /**
   * PER_TRIP or HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY when the route's basis text matches one of
   * them; otherwise CUSTOM, with the raw text kept in customChargeBasis. Both stay null when the
   * route gives no basis.
   */
  private ChargeBasis freightChargeBasis;
  private String customChargeBasis;
  /**
   * Freight amount per charge basis, copied from the one-way route's freight charges.
   */
  private BigDecimal ratePerChargeBasis;
  private BigDecimal standardUomQuantity;

  /**
   * Read from contract attributes. It is NOT_APPLICABLE when the basis attribute is absent, and
   * the rate then stays null.
   */
  private NoEntryChargeBasis noEntryChargeBasis;
  private BigDecimal noEntryRatePerChargeBasis;

  /**
   * Unlike the other surcharges, GVW applicability and rate come from route attributes.
   */
  private GVWChargeBasis grossVehicleWeightSurchargeRouteApplicability;
  private BigDecimal grossVehicleWeightSurchargeRatePerChargeBasis;

  private BDSurchargeBasis businessDevelopmentSurchargeBasis;
  private BigDecimal businessDevelopmentRatePerChargeBasis;

  /**
   * These clause fields, apart from mileage and routeKm, come from contract or route attributes
   * according to BASE_DIESEL_RATE_TYPE. They stay null when that attribute is absent, except that
   * spot freight defaults the applicability to NOT_APPLICABLE.
   */
  private FuelSurchargeApplicability fuelSurchargeApplicability;
  private ClauseType clauseType;
  private FuelSurchargeBenefit fuelSurchargeBenefit;
  private Double fuelComponent;
  /**
   * The mileage value whose sequence matches the VEHICLE_TYPE_FOR_MILEAGE row equal to
   * vehicleType. Contract attributes are used when they carry that list, and route attributes
   * otherwise.
   */
  private Double mileage;
  private DieselBaseRateType dieselBaseRateType;
  private String dieselRateSource;
  private DieselBaseRateDerivation dieselBaseRateDerivation;
  /**
   * Built from the epoch milliseconds in DIESEL_RATE_AS_ON_DATE.
   */
  private DateTime dieselBaseRateDate;
  private String dieselRateApplicableCities;
  private DieselBillingRateDerivation dieselBillingRateDerivation;
  private DieselBillingPeriodType dieselBillingPeriodType;
  private String specificPeriodDays;
  private ToleranceApplicability toleranceApplicability;
  private ToleranceType toleranceType;
  private BigDecimal toleranceAmount;
  private Double routeKm;
  private BigDecimal baseDieselRate;
  /**
   * Starts false. An EXCLUDE_TOLERANCE_RANGE value sets it true only when the text is "true" in
   * any letter case.
   */
  private Boolean excludeToleranceRange = false;
  private String customFscClause;

  private TrackingChargesApplicability trackingChargesApplicability;
  private BigDecimal trackingCharges;

  private DocumentHandlingChargesApplicability documentHandlingChargesApplicability;
  private BigDecimal documentHandlingCharges;

  // Fuel linkage details
  private String fuelLinkageApplicable;
  /**
   * Linkage fields are filled only when the first FUEL_LINKAGE_APPLICABILITY value is exactly
   * "YES", and fuelLinkageApplicable then reads "APPLICABLE"; otherwise it reads "NOT_APPLICABLE".
   * It stays null when the diesel base rate type is absent or is neither SAME nor DIFFERENT.
   */
  private FuelLinkageCriteria fuelLinkageCriteria;
  private BigDecimal fscDieselPercentChange;
  /**
   * Set for FLAT_RATE_PERCENT, whether chosen explicitly or by default when BFC_CRITERIA is
   * missing. For RATE_PERCENT_SLABS, fscBasicFreightChangeSlabs is set instead.
   */
  private BigDecimal fscPercentChange;
  private BasicFreightChangeCriteria basicFreightChangeCriteria;
  private List<SlabDTO> fscBasicFreightChangeSlabs;

  private static final String DETENTION_CUTOFF_HOUR_MINUTE_SEPARATOR = ":";
  /**
   * These Integer constants are multiplied by Long values in getMillisOfDayFromCutOff, so the
   * products are computed as long.
   */
  public static final Integer MILLIS_IN_AN_HOUR = 60 * 60 * 1000;  //minute * seconds * milliseconds
  public static final Integer MILLIS_IN_AN_MINUTE = 60 * 1000;  //seconds * milliseconds

  /**
   * Names of the contract's POD custom fields, in contract order.
   */
  public List<String> getPodFieldNames() {
    // Returns a new empty list when podFields is null, as it is after builder construction without
    // that field.
    return podFields == null ? new ArrayList<>() :
        podFields.stream().map(CustomField::getFieldName).collect(Collectors.toList());
  }

  /**
   * Names of the contract's client custom fields, in contract order.
   */
  public List<String> getClientFieldNames() {
    // Uses the same null handling as getPodFieldNames, over the client custom fields.
    return clientFields == null ? new ArrayList<>() :
        clientFields.stream().map(CustomField::getFieldName).collect(Collectors.toList());
  }

  /**
   * Order matters here. vehicleType is set before useAttributes because vehicle-specific detention
   * rows and mileage are matched against it. The detention copy and the spot-freight default run
   * after useAttributes so that they see its results. The client contract, trip-type DTO, one-way
   * route, client DTO and contract expiry are dereferenced without null checks and must be
   * present.
   */
  public ContractProcessedDetailDto(PrimeContractRouteFullDetailDTO dto) {
    // set from client master
    Long forceExpiredTimestamp = null;
    ClientContractDTO clientContract = dto.getClientContractDTO();
    PrimeContractRouteRequestDTO contractRouteTripTypeDto = dto.getPrimeContractRouteTripTypeDTO();
    billingCycle = clientContract.getBillingCycle();
    creditPeriod = clientContract.getCreditPeriod();
    contractCode = clientContract.getCode();
    clientCode = clientContract.getClientCode();
    serviceType = clientContract.getServiceType();
    // The vehicle type comes from the one-way route, even for round trips.
    vehicleType = contractRouteTripTypeDto.getPrimeContractRouteDTOOneWay().getVehicleType();
    // Grouping by name lets each step fetch one value with getFirst or a whole row list with get.
    MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap =
        makeContractAttributeMultimap(clientContract.getAttributes());
    MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap =
        makeRouteAttributeMultimap(
            contractRouteTripTypeDto.getAttributes());
    // Fills the document, POD, green-tax, pickup/delivery, loading charge, detention, fuel
    // surcharge and custom-field settings.
    useAttributes(contractAttributeMultimap, routeAttributeMultimap,
        contractRouteTripTypeDto.getFreightType());
    // The trip's detention rows take the contract's default detention setup.
    if (defaultDetentionCommercials != null) {
      detentionApplicability = defaultDetentionCommercials.getDetentionApplicability();
      detentionCalculationType = defaultDetentionCommercials.getDetentionCalculationType();
      detentionRate = defaultDetentionCommercials.getDetentionRate();
      detentionChargeSlabs = defaultDetentionCommercials.getDetentionChargeSlabs();
      detentionExclusionHours = defaultDetentionCommercials.getDetentionExclusionHours();
      detentionCutoffApplicability = defaultDetentionCommercials.getDetentionCutoffApplicability();
      detentionCutoffTime = defaultDetentionCommercials.getDetentionCutoffTime();
      detentionNextDayStartTime = defaultDetentionCommercials.getDetentionNextDayStartTime();
    }

    parentCode = clientContract.getClientDTO().getParentCode();
    clientName = clientContract.getClientDTO().getName();
    // Kept in a local and copied to contractRouteForceExpireTimestamp only for a force-expired
    // route.
    forceExpiredTimestamp = clientContract.getExpiryTimestamp().getMillis();
    routeType = contractRouteTripTypeDto.getTripType();
    freightType = contractRouteTripTypeDto.getFreightType();
    // Runs after useAttributes, so an applicability read from contract or route attributes is
    // never overwritten; only a missing value is defaulted.
    if (FreightType.SPOT.equals(freightType) && fuelSurchargeApplicability == null) {
      this.fuelSurchargeApplicability = FuelSurchargeApplicability.NOT_APPLICABLE;
    }

    routeKm = contractRouteTripTypeDto.getRouteDistance();
    PrimeContractRouteDTO contractRouteOneWay = contractRouteTripTypeDto
        .getPrimeContractRouteDTOOneWay();
    // The route code, green-tax settings, rates and nodes all come from the one-way route.
    contractRouteCode = contractRouteOneWay.getCode();
    greenTaxRouteApplicability = contractRouteOneWay.getGreenTax();
    greenTaxEntryType = contractRouteOneWay.getEntryTypeInDelhi();
    ratePerChargeBasis = contractRouteOneWay.getFreightCharges();
    standardUomQuantity = contractRouteOneWay.getStandardUomQuantity();
    if (null != contractRouteOneWay.getChargeBasis()) {
      // Only these two texts map to their constants. Any other text, such as "PER_KM", becomes
      // CUSTOM, and the text itself is kept in customChargeBasis.
      if (ChargeBasis.PER_TRIP.getStr().equals(contractRouteOneWay.getChargeBasis()) ||
          ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY.getStr().equals(contractRouteOneWay.getChargeBasis())) {
        this.freightChargeBasis = ChargeBasis.map(contractRouteOneWay.getChargeBasis());
      } else {
        this.freightChargeBasis = ChargeBasis.CUSTOM;
        this.customChargeBasis = contractRouteOneWay.getChargeBasis();
      }
    }

    // Each of these steps only reads the attribute maps and writes its own fields, so their
    // relative order does not matter. GVW reads route attributes and the rest read contract
    // attributes.
    setGrossVehicleWeightSurchargeDetails(routeAttributeMultimap);
    setNoEntryChargeDetails(contractAttributeMultimap);
    setTrackingChargesDetails(contractAttributeMultimap);
    setBDSurchargeDetails(contractAttributeMultimap);
    setDocumentHandlingChargesDetails(contractAttributeMultimap);
    fillRouteDetail(contractRouteOneWay);
    // Only the return route's code is used; its nodes and rates are not read.
    if (contractRouteTripTypeDto.getPrimeContractRouteDTORoundTrip() != null) {
      returnContractRouteCode = contractRouteTripTypeDto.getPrimeContractRouteDTORoundTrip()
          .getCode();
    }
    // The log line and the stored timestamp appear only for routes flagged force-expired.
    if (contractRouteTripTypeDto.getForceExpired() && forceExpiredTimestamp != null) {
      log.info("Current route is force expired one. Date - {}", forceExpiredTimestamp);
      this.contractRouteForceExpireTimestamp = forceExpiredTimestamp;
    }
  }

  private void setNoEntryChargeDetails(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    // A missing attribute becomes the name "NOT_APPLICABLE". Any other value must be a
    // NoEntryChargeBasis constant name, or valueOf throws IllegalArgumentException.
    noEntryChargeBasis = NoEntryChargeBasis.valueOf(Optional.ofNullable(
        contractAttributeMultimap.getFirst("NO_ENTRY_CHARGE_BASIS"))
        .map(ClientContractAttributeDTO::getValue).orElse(
            FuelSurchargeApplicability.NOT_APPLICABLE.name()));
    if (!NoEntryChargeBasis.NOT_APPLICABLE.equals(noEntryChargeBasis)) {
      // When the basis applies, the rate attribute is required. A missing one makes requireNonNull
      // throw NullPointerException, and non-numeric text makes BigDecimal throw
      // NumberFormatException.
      noEntryRatePerChargeBasis = new BigDecimal(
          Objects.requireNonNull(contractAttributeMultimap.getFirst(
              "NO_ENTRY_RATE_PER_CHARGE_BASIS")).getValue());
    }
  }

  private void setGrossVehicleWeightSurchargeDetails(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap) {
    // Follows the same pattern as the no-entry charges, but reads route attributes: an absent
    // attribute means NOT_APPLICABLE and the rate stays null.
    grossVehicleWeightSurchargeRouteApplicability = GVWChargeBasis.valueOf(Optional.ofNullable(
        routeAttributeMultimap.getFirst("GVW_APPLICABILITY"))
        .map(ContractRouteAttributeDTO::getValue).orElse(
            FuelSurchargeApplicability.NOT_APPLICABLE.name()));
    if (!GVWChargeBasis.NOT_APPLICABLE.equals(grossVehicleWeightSurchargeRouteApplicability)) {
      // GVW_SURCHARGE_RATE must exist and be numeric whenever the applicability is anything but
      // NOT_APPLICABLE.
      grossVehicleWeightSurchargeRatePerChargeBasis = new BigDecimal(
          Objects.requireNonNull(
              routeAttributeMultimap.getFirst("GVW_SURCHARGE_RATE"))
              .getValue());
    }
  }

  private void setTrackingChargesDetails(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    // An absent attribute defaults to NOT_APPLICABLE; otherwise TRACKING_CHARGES must be present
    // and numeric.
    trackingChargesApplicability = TrackingChargesApplicability.valueOf(Optional.ofNullable(
        contractAttributeMultimap.getFirst("TRACKING_CHARGES_APPLICABILITY"))
        .map(ClientContractAttributeDTO::getValue).orElse(
            FuelSurchargeApplicability.NOT_APPLICABLE.name()));
    if (!TrackingChargesApplicability.NOT_APPLICABLE.equals(trackingChargesApplicability)) {
      trackingCharges = new BigDecimal(
          Objects.requireNonNull(
              contractAttributeMultimap.getFirst("TRACKING_CHARGES"))
              .getValue());
    }
  }

  private void setBDSurchargeDetails(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    // Follows the same rule of a default value followed by a required rate, with
    // BUSINESS_DEVELOPMENT_RATE_PER_CHARGE_BASIS holding the rate.
    businessDevelopmentSurchargeBasis = BDSurchargeBasis.valueOf(Optional.ofNullable(contractAttributeMultimap
        .getFirst("BUSINESS_DEVELOPMENT_SURCHARGE"))
        .map(ClientContractAttributeDTO::getValue).orElse(BDSurchargeBasis.NOT_APPLICABLE.name()));
    if (!BDSurchargeBasis.NOT_APPLICABLE.equals(businessDevelopmentSurchargeBasis)) {
      businessDevelopmentRatePerChargeBasis =
          new BigDecimal(Objects.requireNonNull(
              contractAttributeMultimap.getFirst("BUSINESS_DEVELOPMENT_RATE_PER_CHARGE_BASIS"))
              .getValue());
    }
  }

  private void setDocumentHandlingChargesDetails(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    // An absent attribute defaults to NOT_APPLICABLE; otherwise DOCUMENT_HANDLING_CHARGES must
    // hold a number.
    documentHandlingChargesApplicability = DocumentHandlingChargesApplicability.valueOf(Optional.ofNullable(
        contractAttributeMultimap.getFirst("DOCUMENT_HANDLING_CHARGES_APPLICABILITY"))
        .map(ClientContractAttributeDTO::getValue).orElse(
            FuelSurchargeApplicability.NOT_APPLICABLE.name()));
    if (!DocumentHandlingChargesApplicability.NOT_APPLICABLE.equals(documentHandlingChargesApplicability)) {
      documentHandlingCharges = new BigDecimal(
          Objects.requireNonNull(
              contractAttributeMultimap.getFirst("DOCUMENT_HANDLING_CHARGES"))
              .getValue());
    }
  }

  /**
   * Nodes are keyed by sequence, so a later node with the same sequence replaces an earlier one.
   * The walk starts at sequence 0 and stops at the first missing number. A route without node 0
   * fails with NullPointerException, and nodes after a gap are skipped. For sequences 0 "A", 1 "B"
   * and 2 "C", the origin is A, the destination is C and contractRoute is "A-B-C".
   */
  private void fillRouteDetail(PrimeContractRouteDTO contractRouteOneWay) {
    StringBuilder contractRouteBuilder = new StringBuilder();
    Map<Integer, PrimeContractRouteDetailDTO> routeNodeMapBySequence = new HashMap<>();
    for (PrimeContractRouteDetailDTO routeDetailDTO : contractRouteOneWay
        .getPrimeContractRouteDetailDTOList()) {
      routeNodeMapBySequence.put(routeDetailDTO.getContractRouteSequence(), routeDetailDTO);
    }
    Integer i = 0;
    this.originCityCode  = routeNodeMapBySequence.get(i).getContractNodeCode();
    this.originCityName = routeNodeMapBySequence.get(i).getContractNodeName();

    // Each pass overwrites the destination, so it ends as the last consecutive node. With a single
    // node, origin and destination are the same.
    while (routeNodeMapBySequence.containsKey(i)) {
      this.destinationCityCode = routeNodeMapBySequence.get(i).getContractNodeCode();
      this.destinationCityName = routeNodeMapBySequence.get(i).getContractNodeName();
      // The post-increment moves to the next sequence before the check below, so a separator is
      // added only when another node follows.
      contractRouteBuilder.append(routeNodeMapBySequence.get(i++).getContractNodeName().trim());
      if (routeNodeMapBySequence.containsKey(i)) {
        contractRouteBuilder.append("-");
      }
    }
    contractRoute = contractRouteBuilder.toString();
  }

  private MultiValueMap<String, ContractRouteAttributeDTO> makeRouteAttributeMultimap(
      List<ContractRouteAttributeDTO> attributes
  ) {
    // LinkedMultiValueMap keeps names and values in input order, so getFirst returns the earliest
    // attribute with a given name.
    MultiValueMap<String, ContractRouteAttributeDTO> attributeMultimap = new LinkedMultiValueMap<>();
    // A null or empty list gives an empty map.
    if (CollectionUtils.isEmpty(attributes)) {
      return attributeMultimap;
    }
    attributes.forEach(att -> attributeMultimap.add(att.getName(), att));
    return attributeMultimap;
  }

  private MultiValueMap<String, ClientContractAttributeDTO> makeContractAttributeMultimap(
      List<ClientContractAttributeDTO> attributes) {
    MultiValueMap<String, ClientContractAttributeDTO> attributeMultimap = new LinkedMultiValueMap<>();
    // The attribute list must not be null because the loop dereferences it directly; an empty list
    // yields an empty map.
    for (ClientContractAttributeDTO attribute : attributes) {
      attributeMultimap.add(attribute.getName(), attribute);
    }
    return attributeMultimap;
  }

  /**
   * Each contract attribute name is handled once, and only its first value is read, except the
   * required documents, which are all kept. Names not listed in the switch are ignored here and
   * picked up by the later steps.
   */
  private void useAttributes(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap,
      FreightType freightType) {
    Set<String> keys = contractAttributeMultimap.keySet();
    for (String key : keys) {
      // get returns every attribute with this name, in input order.
      List<ClientContractAttributeDTO> attributes = contractAttributeMultimap.get(key);
      switch (key) {
        // Appended to the list created by the field initializer.
        case "ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME":
          attributes.forEach(attribute -> this.requiredDocumentNames.add(attribute.getValue()));
          break;
        case "POD_REQUIREMENT":
          // Only the first value counts; an unknown name makes valueOf throw
          // IllegalArgumentException.
          this.podRequirement = PodRequirement.valueOf(attributes.get(0).getValue());
          break;
        case "GREEN_TAX":
          // Any value other than the exact text NOT_APPLICABLE marks green tax as applicable.
          setGreenTaxContractApplicability(
              !attributes.get(0).getValue().equals("NOT_APPLICABLE"));
          break;
        case "PICKUP_DELIVERY_CHARGES_APPLICABILITY":
          this.pickupDeliveryApplicability =
              MultiplePickupDeliveryApplicability.valueOf(attributes.get(0).getValue());
          // The applicability must be assigned first because getMultiplePickupDeliveryRate
          // switches on that field.
          this.pickupDeliveryRate = getMultiplePickupDeliveryRate(contractAttributeMultimap);
          break;
        case "LOADING_CHARGES":
          // Loading and unloading applicability and type are read independently; each stays null
          // when its attribute is absent.
          this.loadingChargeApplicability =
              LoadingUnloadingChargeApplicability.valueOf(attributes.get(0).getValue());
          break;
        case "UNLOADING_CHARGES":
          this.unloadingChargeApplicability =
              LoadingUnloadingChargeApplicability.valueOf(attributes.get(0).getValue());
          break;
        case "LOADING_CHARGE_TYPE":
          this.loadingChargeType =
              LoadingUnloadingChargeType.valueOf(attributes.get(0).getValue());
          break;
        case "UNLOADING_CHARGE_TYPE":
          this.unloadingChargeType =
              LoadingUnloadingChargeType.valueOf(attributes.get(0).getValue());
          break;
        default:
          break;
      }
    }
    // The suffix is appended to every detention attribute name, for example
    // DETENTION_CHARGES_APPLICABILITY_LOADING for the loading setup. A setup whose applicability
    // attribute is missing comes back null.
    this.defaultDetentionCommercials = buildDetentionInfo(contractAttributeMultimap,
        "");
    this.loadingDetentionCommercials = buildDetentionInfo(contractAttributeMultimap,
        "_LOADING");
    this.unloadingDetentionCommercials = buildDetentionInfo(contractAttributeMultimap,
        "_UNLOADING");
    // Must follow all three builds because it decides by which setups exist.
    setDetentionSundayCalculationFlags(contractAttributeMultimap);
    // Partial phase setups are discarded. If only _LOADING attributes exist, both phase setups
    // become the default setup, which is null when there is no unsuffixed applicability. The three
    // references then share one object.
    if (this.loadingDetentionCommercials == null || this.unloadingDetentionCommercials == null) {
      this.loadingDetentionCommercials = this.defaultDetentionCommercials;
      this.unloadingDetentionCommercials = this.defaultDetentionCommercials;
    }
    // Also sets mileage, which needs vehicleType to have been assigned already by the constructor.
    setFuelSurchargeInfo(contractAttributeMultimap, routeAttributeMultimap);
    // Custom field rows are assembled from four parallel attribute lists joined by sequence.
    this.clientFields = getCustomFields(contractAttributeMultimap,
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_TYPE",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_VALUE",
        "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS");
    this.podFields = getCustomFields(contractAttributeMultimap,
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME",
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_TYPE",
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_VALUE",
        "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|USER_CREATED_OPTIONS");
  }

  private void setDetentionSundayCalculationFlags(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    // Phase setups get their flag here only when there is no default setup. Each takes the
    // negation of its holiday attribute, so "true" in any letter case gives false and any other
    // text gives true. A missing attribute leaves the DTO default of TRUE.
    if (this.defaultDetentionCommercials != null) {
      // Holiday detention is always charged when a default detention setup exists.
      this.defaultDetentionCommercials.setChargeDetentionOnHolidays(Boolean.TRUE);
    } else {
      if (this.loadingDetentionCommercials != null && contractAttributeMultimap
          .containsKey("DETENTION_CHARGES_ON_HOLIDAY_LOADING")) {
        ClientContractAttributeDTO chargeLoadingOnHoliday =
            contractAttributeMultimap
                .getFirst("DETENTION_CHARGES_ON_HOLIDAY_LOADING");
        this.loadingDetentionCommercials
            .setChargeDetentionOnHolidays(!Boolean.parseBoolean(chargeLoadingOnHoliday.getValue()));
      }
      if (this.unloadingDetentionCommercials != null && contractAttributeMultimap
          .containsKey("DETENTION_CHARGES_ON_HOLIDAY_UNLOADING")) {
        ClientContractAttributeDTO chargeUnloadingOnHoliday =
            contractAttributeMultimap
                .getFirst("DETENTION_CHARGES_ON_HOLIDAY_UNLOADING");
        this.unloadingDetentionCommercials
            .setChargeDetentionOnHolidays(!Boolean.parseBoolean(chargeUnloadingOnHoliday.getValue()));
      }
    }
  }

  /**
   * Returns null when the applicability attribute for the suffix is missing, which triggers the
   * fallback in useAttributes. Every other attribute is optional and read from its first value,
   * and a matching vehicle row later overrides the contract-level values.
   */
  private ContractDetentionDTO buildDetentionInfo(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMap,
      String attributePrefix) {
    ContractDetentionDTO contractDetentionDTO = new ContractDetentionDTO();
    List<ClientContractAttributeDTO> slabFrom = new ArrayList<>();
    List<ClientContractAttributeDTO> slabTo = new ArrayList<>();
    List<ClientContractAttributeDTO> slabCharges = new ArrayList<>();
    ClientContractAttributeDTO slabAbove = null;

    if (attributeMap
        .containsKey(String.format("DETENTION_CHARGES_APPLICABILITY%s", attributePrefix))) {
      // The value must name a DetentionApplicability constant, or valueOf throws
      // IllegalArgumentException.
      contractDetentionDTO.setDetentionApplicability(DetentionApplicability
          .valueOf(attributeMap.getFirst(
              String.format("DETENTION_CHARGES_APPLICABILITY%s",
                  attributePrefix)).getValue()));

      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_CALCULATION_TYPE%s",
              attributePrefix))) {
        // Without a calculation type, setVehicleDetentionInfo leaves this setup unchanged.
        contractDetentionDTO.setDetentionCalculationType(DetentionCalculationType
            .valueOf(attributeMap.getFirst(String.format("DETENTION_CHARGES_CALCULATION_TYPE%s",
                    attributePrefix)).getValue()));
      }

      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_AMOUNT_PER_HOUR%s",
              attributePrefix))) {
        contractDetentionDTO.setDetentionRate(getAmount(
            attributeMap.getFirst(String.format("DETENTION_CHARGES_AMOUNT_PER_HOUR%s",
                attributePrefix)).getValue()));
      }

      // Read after the per-hour amount, so when both attributes exist the per-day amount is kept.
      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_AMOUNT_PER_DAY%s",
              attributePrefix))) {
        contractDetentionDTO.setDetentionRate(getAmount(
            attributeMap.getFirst(String.format("DETENTION_CHARGES_AMOUNT_PER_DAY%s",
                    attributePrefix)).getValue()));
      }

      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_EXCLUSION%s", attributePrefix))) {
        // Exclusion hours must be an integer; a decimal such as "1.5" throws
        // NumberFormatException.
        contractDetentionDTO.setDetentionExclusionHours(getInteger(
            attributeMap.getFirst(String.format("DETENTION_CHARGES_EXCLUSION%s",
                    attributePrefix)).getValue()));
      }

      // Kept as raw text and later compared with "APPLICABLE".
      if (attributeMap
          .containsKey(String.format("CUT_OFF_TIME%s",
              attributePrefix))) {
        contractDetentionDTO.setDetentionCutoffApplicability(
            attributeMap.getFirst(String.format("CUT_OFF_TIME%s",
                attributePrefix)).getValue());
      }
      if (attributeMap
          .containsKey(String.format("CUT_OFF_TIME_VALUE%s", attributePrefix))) {
        // Parsed from "HH:mm" into milliseconds since midnight by getMillisOfDayFromCutOff.
        contractDetentionDTO.setDetentionCutoffTime(getMillisOfDayFromCutOff(
            attributeMap.getFirst(String.format("CUT_OFF_TIME_VALUE%s",
                attributePrefix)).getValue()));
      }
      if (attributeMap
          .containsKey(String.format("START_CUT_OFF_TIME%s",
              attributePrefix))) {
        // The next-day start uses the same "HH:mm" format as the cut-off time.
        contractDetentionDTO.setDetentionNextDayStartTime(getMillisOfDayFromCutOff(
            attributeMap.getFirst(String.format("START_CUT_OFF_TIME%s",
                attributePrefix)).getValue()));
      }

      // Slab attributes are kept as whole lists because each slab is a row spread across FROM, TO
      // and amount attributes that share one sequence.
      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_SLAB_FROM%s", attributePrefix))) {
        slabFrom = attributeMap
            .get(String.format("DETENTION_CHARGES_SLAB_FROM%s", attributePrefix));
      }
      if (attributeMap
          .containsKey(String.format("DETENTION_CHARGES_SLAB_TO%s", attributePrefix))) {
        slabTo = attributeMap
            .get(String.format("DETENTION_CHARGES_SLAB_TO%s", attributePrefix));
      }
      if (attributeMap
          .containsKey(String
              .format("DETENTION_CHARGES_AMOUNT_PER_SLAB%s", attributePrefix))) {
        slabCharges = attributeMap
            .get(String.format("DETENTION_CHARGES_AMOUNT_PER_SLAB%s", attributePrefix));
      }
      // Only the first above-value attribute is used. It adds a slab with only a lower bound,
      // unless a charge row shares its sequence.
      if (attributeMap
          .containsKey(String
              .format("DETENTION_CHARGES_SLAB_ABOVE_VALUE%s", attributePrefix))) {
        slabAbove = attributeMap
            .getFirst(String.format("DETENTION_CHARGES_SLAB_ABOVE_VALUE%s", attributePrefix));
      }
      // Contract-level slabs are built only when at least one per-slab amount exists. Each
      // amount's sequence must also appear as a FROM or above-value row.
      if (!CollectionUtils.isEmpty(slabCharges)) {
        contractDetentionDTO.setDetentionChargeSlabs(
            makeDetentionSlabs(slabFrom, slabTo, slabAbove, slabCharges));
      }
      // Runs after the contract-level reads so that a matching vehicle row overrides them.
      setVehicleDetentionInfo(attributeMap, contractDetentionDTO, attributePrefix);
      // Acts on this object's top-level cut-off fields, not on the setup being built. During
      // construction those fields have not yet been copied from the default setup, so both
      // top-level times become zero. The constructor overwrites them afterwards when a default
      // setup exists.
      checkDetentionCutoff();
      // Unless the cut-off applicability is exactly "APPLICABLE", both times become 0, replacing
      // any parsed or vehicle-specific value.
      if (!"APPLICABLE".equals(contractDetentionDTO.getDetentionCutoffApplicability())) {
        contractDetentionDTO.setDetentionCutoffTime(0L);
        contractDetentionDTO.setDetentionNextDayStartTime(0L);
      }
      return contractDetentionDTO;
    }
    return null;
  }

  private void checkDetentionCutoff() {
    if (!"APPLICABLE".equals(
        this.detentionCutoffApplicability)) {
      this.detentionCutoffTime = 0L;
      this.detentionNextDayStartTime = 0L;
    }
  }

  private Long getMillisOfDayFromCutOff(String value) {
    // Null or empty text means there is no cut-off time.
    if (StringUtils.isEmpty(value)) {
      return 0L;
    }
    value = value.trim();
    // Only the first two colon-separated parts are read, so a seconds part is ignored. Text
    // without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
    // NumberFormatException.
    Long hourOfDay = Long.parseLong(value.split(DETENTION_CUTOFF_HOUR_MINUTE_SEPARATOR)[0]);
    Long minuteOfHour = Long.parseLong(value.split(DETENTION_CUTOFF_HOUR_MINUTE_SEPARATOR)[1]);
    // For "09:15" the result is 9 × 3,600,000 + 15 × 60,000 = 33,300,000.
    return hourOfDay * MILLIS_IN_AN_HOUR + minuteOfHour * MILLIS_IN_AN_MINUTE;
  }

  private List<CustomField> getCustomFields(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMultimap,
      String fieldNameKey,
      String inputTypeKey,
      String valueKey,
      String dropdownValueKey) {

    // Returns an empty list when no field-name attribute exists; otherwise it returns one field
    // per name attribute, with type, value and options joined by sequence.
    if (attributeMultimap.containsKey(fieldNameKey)) {
      List<ClientContractAttributeDTO> fieldNames = attributeMultimap.get(fieldNameKey);
      Map<Integer, ClientContractAttributeDTO> inputTypes = attributesBySequence(
          attributeMultimap.get(inputTypeKey));
      Map<Integer, ClientContractAttributeDTO> values = attributesBySequence(
          attributeMultimap.get(valueKey));
      Map<Integer, ClientContractAttributeDTO> dropdownValues = attributesBySequence(
          attributeMultimap.get(dropdownValueKey));

      return buildCustomFields(fieldNames, inputTypes, values, dropdownValues);
    }

    return Lists.newArrayList();
  }

  private List<CustomField> buildCustomFields(
      List<ClientContractAttributeDTO> fieldNames,
      Map<Integer, ClientContractAttributeDTO> inputTypes,
      Map<Integer, ClientContractAttributeDTO> values,
      Map<Integer, ClientContractAttributeDTO> dropdownValues) {

    // Field order follows the field-name attributes. A name with no matching type, value or
    // options keeps only its name.
    List<CustomField> customFields = Lists.newArrayList();

    fieldNames.forEach(fieldName -> {
      Integer sequence = fieldName.getSequence();
      CustomField customField = new CustomField();

      // The field name is the name attribute's value, not its key.
      customField.setFieldName(fieldName.getValue());

      if (inputTypes.containsKey(sequence)) {
        customField.setInputType(inputTypes.get(sequence).getValue());
      }

      // A plain value becomes a one-element list.
      if (values.containsKey(sequence)) {
        customField.setValues(Lists.newArrayList(values.get(sequence).getValue()));
      }

      // Dropdown options replace the plain value when both exist at a sequence. They are split on
      // commas without trimming, so "Yes, No" gives "Yes" and " No".
      if (dropdownValues.containsKey(sequence)) {
        customField
            .setValues(Lists.newArrayList(dropdownValues.get(sequence).getValue().split(",")));
      }
      customFields.add(customField);
    });

    return customFields;
  }

  private Map<Integer, ClientContractAttributeDTO> attributesBySequence(
      List<ClientContractAttributeDTO> attributes) {

    // Collectors.toMap throws IllegalStateException when two attributes share a sequence; a null
    // or empty list gives an empty map.
    return CollectionUtils.isEmpty(attributes) ?
        Maps.newHashMap() :
        attributes
            .stream()
            .collect(Collectors.toMap(ClientContractAttributeDTO::getSequence, Function.identity()));
  }

  private void setVehicleDetentionInfo(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMultimap,
      ContractDetentionDTO contractDetentionDTO, String attributePrefix) {
    // The calculation type decides which attribute names are read. Fixed rates use the hour-slab
    // or day-slab arrays, and the three slab types share the double-slab set. A null type leaves
    // the setup unchanged.
    if (contractDetentionDTO.getDetentionCalculationType() != null) {
      String vehicleTypeAttributeName = null;
      String exclusionAttributeName = null;
      String cutOffApplicabilityAttributeName = null;
      String cutOffTimeAttributeName = null;
      String nextDayStartTimeAttributeName = null;
      switch (contractDetentionDTO.getDetentionCalculationType()) {
        case FIXED_PER_HOUR:
          vehicleTypeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|VEHICLE_TYPE", attributePrefix);
          exclusionAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|EXCLUSION", attributePrefix);
          cutOffApplicabilityAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|cutOffApplicability", attributePrefix);
          cutOffTimeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|cutOffTime", attributePrefix);
          nextDayStartTimeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|startCutOffTime", attributePrefix);
          break;
        case FIXED_PER_DAY:
          vehicleTypeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|VEHICLE_TYPE", attributePrefix);
          exclusionAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|EXCLUSION", attributePrefix);
          cutOffApplicabilityAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|cutOffApplicability", attributePrefix);
          cutOffTimeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|cutOffTime", attributePrefix);
          nextDayStartTimeAttributeName = String
              .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|startCutOffTime", attributePrefix);
          break;
        case SLAB_BASED_PER_HOUR:
        case SLAB_DAY_WISE:
        case SLAB_FULL_HOURLY:
          vehicleTypeAttributeName = String.format(
              "DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|VEHICLE_TYPE", attributePrefix);
          exclusionAttributeName = String.format("DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|EXCLUSION",
              attributePrefix);
          cutOffApplicabilityAttributeName = String.format(
              "DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|cutOffApplicability", attributePrefix);
          cutOffTimeAttributeName = String.format("DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|cutOffTime",
              attributePrefix);
          nextDayStartTimeAttributeName = String.format(
              "DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|startCutOffTime", attributePrefix);
          break;
        default:
          break;
      }
      if (attributeMultimap.containsKey(vehicleTypeAttributeName)) {
        // this.vehicleType must be set here. The first row whose VEHICLE_TYPE equals it supplies
        // the sequence that ties together that vehicle's exclusion, cut-off, rate and slab rows.
        Optional<Integer> sequenceOptional = attributeMultimap.get(vehicleTypeAttributeName).stream()
            .filter(attribute -> this.vehicleType.equals(attribute.getValue()))
            .map(ClientContractAttributeDTO::getSequence)
            .findFirst();
        // If no row matches this vehicle type, the contract-level values from buildDetentionInfo are
        // kept as they are.
        if (!sequenceOptional.isPresent()) {
          return;
        }
        Integer sequence = sequenceOptional.get();
        // Once a row matches, its exclusion and cut-off values replace the contract-level ones
        // even when the row lacks them. A missing exclusion becomes null and a missing time
        // becomes 0.
        contractDetentionDTO.setDetentionExclusionHours(
            getInteger(getValue(attributeMultimap.get(exclusionAttributeName), sequence)));
        contractDetentionDTO.setDetentionCutoffApplicability(
            getValue(attributeMultimap.get(cutOffApplicabilityAttributeName), sequence));
        contractDetentionDTO.setDetentionCutoffTime(getMillisOfDayFromCutOff(
            getValue(attributeMultimap.get(cutOffTimeAttributeName), sequence)));
        contractDetentionDTO.setDetentionNextDayStartTime(getMillisOfDayFromCutOff(
            getValue(attributeMultimap.get(nextDayStartTimeAttributeName), sequence)));
        // Fixed types take a single rate from the row. Slab types rebuild the slab list, which
        // replaces any contract-level slabs even when the new list is empty.
        switch (contractDetentionDTO.getDetentionCalculationType()) {
          case FIXED_PER_HOUR:
            contractDetentionDTO.setDetentionRate(getAmount(
                getValue(attributeMultimap.get(String
                    .format("ARRAY_FIELD|VEHICLE_HOUR_SLAB%s|AMOUNT_PER_HOUR", attributePrefix)), sequence)));
            break;
          case FIXED_PER_DAY:
            contractDetentionDTO.setDetentionRate(getAmount(
                getValue(attributeMultimap.get(String
                    .format("ARRAY_FIELD|VEHICLE_DAY_SLAB%s|AMOUNT_PER_DAY", attributePrefix)), sequence)));
            break;
          case SLAB_BASED_PER_HOUR:
          case SLAB_DAY_WISE:
          case SLAB_FULL_HOURLY:
            // A slab row belongs to a vehicle row when its sequence divided by 1000 equals the
            // vehicle row's sequence. Vehicle sequence 2 owns slab sequences 2000 to 2999; for
            // example, 2003 / 1000 = 2.
            List<ClientContractAttributeDTO> slabFrom = getSlabbedAttributes(attributeMultimap,
                sequence, String
                    .format("DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|SLAB|DTNTN_AMOUNT_SLAB|FROM", attributePrefix));
            List<ClientContractAttributeDTO> slabTo = getSlabbedAttributes(attributeMultimap,
                sequence, String
                    .format("DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|SLAB|DTNTN_AMOUNT_SLAB|TO", attributePrefix));
            List<ClientContractAttributeDTO> slabCharges = getSlabbedAttributes(attributeMultimap,
                sequence, String
                    .format("DOUBLE_SLAB|VEHICLE_SLAB_SLAB%s|SLAB|DTNTN_AMOUNT_SLAB|AMOUNT", attributePrefix));
            // Vehicle slabs have no above-value slab, so the last slab's TO row decides whether it
            // is open-ended.
            contractDetentionDTO.setDetentionChargeSlabs(
                makeDetentionSlabs(slabFrom, slabTo, null, slabCharges));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A missing key gives an empty list, so no slab is built from it.
   */
  private List<ClientContractAttributeDTO> getSlabbedAttributes(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMap,
      Integer sequence, String key) {
    if (attributeMap.containsKey(key)) {
      return attributeMap.get(key).stream()
          .filter(att -> sequence.equals(att.getSequence() / 1000))
          .collect(Collectors.toList());
    }
    return Lists.newArrayList();
  }

  /**
   * Returns the first value with the given sequence. It returns null for an empty list or when
   * nothing matches, and the callers turn that into null or 0.
   */
  private String getValue(List<ClientContractAttributeDTO> attributes,
      Integer sequence) {
    if (CollectionUtils.isEmpty(attributes)) {
      return null;
    }
    for (ClientContractAttributeDTO attribute : attributes) {
      if (sequence.equals(attribute.getSequence())) {
        return attribute.getValue();
      }
    }
    return null;
  }

  private BigDecimal getAmount(String value) {
    // Null passes through; other text must be a valid decimal, or BigDecimal throws
    // NumberFormatException.
    return value == null ? null : new BigDecimal(value);
  }

  private Integer getInteger(String value) {
    // Null passes through; other text must be a whole number, or parseInt throws
    // NumberFormatException.
    return value == null ? null : Integer.parseInt(value);
  }

  /**
   * Builds slabs keyed by sequence. FROM rows create them and TO and amount rows fill them, so
   * each TO or amount sequence needs a FROM row, otherwise slab is null and a NullPointerException
   * follows. An above-value row creates a fresh slab with only its lower bound, replacing any slab
   * already at its sequence.
   */
  private List<DetentionSlabDto> makeDetentionSlabs(
      List<ClientContractAttributeDTO> slabFrom, List<ClientContractAttributeDTO> slabTo,
      ClientContractAttributeDTO slabAbove, List<ClientContractAttributeDTO> slabCharges
  ) {
    Map<Integer, DetentionSlabDto> slabMapBySequence = new HashMap<>();
    // Take FROM(1)="0", TO(1)="4", AMOUNT(1)="100", FROM(2)="4", TO(2)="" and AMOUNT(2)="200".
    // They give a slab from 0 to 4 at 100.0 and a slab from 4 to Integer.MAX_VALUE at 200.0.
    for (ClientContractAttributeDTO attribute : slabFrom) {
      DetentionSlabDto slab = DetentionSlabDto.builder().from(Integer.parseInt(attribute.getValue()))
          .build();
      slabMapBySequence.put(attribute.getSequence(), slab);
    }

    for (ClientContractAttributeDTO attribute : slabTo) {
      DetentionSlabDto slab = slabMapBySequence.get(attribute.getSequence());
      try {
        // A TO value that is not an integer, such as empty text, becomes Integer.MAX_VALUE (an
        // open upper bound), and a warning is logged.
        slab.setTo(Integer.parseInt(attribute.getValue()));
      } catch (NumberFormatException e) {
        slab.setTo(Integer.MAX_VALUE);
        log.warn("Handled NumberFormatException - {}", e.getMessage());
      }
      slabMapBySequence.put(attribute.getSequence(), slab);
    }
    if (slabAbove != null) {
      DetentionSlabDto slabAboveDto = DetentionSlabDto.builder()
          .from(Integer.parseInt(slabAbove.getValue())).build();
      slabMapBySequence.put(slabAbove.getSequence(), slabAboveDto);
    }

    for (ClientContractAttributeDTO attribute : slabCharges) {
      DetentionSlabDto slab = slabMapBySequence.get(attribute.getSequence());
      // Parsed through a double, so "150" is stored as 150.0 with scale 1.
      slab.setRate(BigDecimal.valueOf(Double.parseDouble(attribute.getValue())));
      slabMapBySequence.put(attribute.getSequence(), slab);
    }
    // HashMap iteration decides the order, so the list is not promised to be sorted by sequence or
    // bound.
    return new ArrayList<>(slabMapBySequence.values());
  }

  private BigDecimal getMultiplePickupDeliveryRate(
      MultiValueMap<String, ClientContractAttributeDTO> attributeMultimap) {
    // Switching on a null applicability throws NullPointerException, so this runs only after the
    // field is set. The chosen charge attribute must exist, other applicability values give zero,
    // and a value of "250.5" yields 250.5.
    switch (pickupDeliveryApplicability) {
      case APPLICABLE_ON_PICKUP_DELIVERY:
        return BigDecimal.valueOf(Double.parseDouble(attributeMultimap
            .get("PICKUP_DELIVERY_CHARGES").get(0).getValue()));
      case APPLICABLE_ON_PICKUP:
        return BigDecimal.valueOf(Double.parseDouble(attributeMultimap
            .get("PICKUP_CHARGES").get(0).getValue()));
      case APPLICABLE_ON_DELIVERY:
        return BigDecimal.valueOf(Double.parseDouble(attributeMultimap
            .get("DELIVERY_CHARGES").get(0).getValue()));
      default:
        return BigDecimal.ZERO;
    }
  }

  private void setFuelSurchargeInfo(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap) {
    // BASE_DIESEL_RATE_TYPE picks the source: SAME reads the clause and linkage from contract
    // attributes, and DIFFERENT reads them from route attributes. Without this attribute, none of
    // those fields are set.
    if (contractAttributeMultimap.containsKey("BASE_DIESEL_RATE_TYPE")) {
      ClientContractAttributeDTO attributeDTO =
          contractAttributeMultimap.get("BASE_DIESEL_RATE_TYPE").get(0);
      this.dieselBaseRateType = DieselBaseRateType.valueOf(attributeDTO.getValue());
      switch (dieselBaseRateType) {
        case SAME:
          setFscInfoFromContract(contractAttributeMultimap);
          setFuelLinkageInfo(contractAttributeMultimap);
          break;
        case DIFFERENT:
          setFscInfoFromRoute(routeAttributeMultimap);
          // Route attributes are converted so that setFuelLinkageInfo reads both sources through
          // one signature.
          setFuelLinkageInfo(convertRouteAttributeToContractAttribute(routeAttributeMultimap));
          break;
        default:
          break;
      }
    }
    // Mileage does not depend on the base rate type. The contract list wins whenever it has
    // VEHICLE_TYPE_FOR_MILEAGE, even if no row matches this vehicle; route attributes are read
    // only when the contract list lacks it.
    if (contractAttributeMultimap.containsKey("VEHICLE_TYPE_FOR_MILEAGE")) {
      Optional<ClientContractAttributeDTO> vehicleTypeAttribute =
          contractAttributeMultimap.get("VEHICLE_TYPE_FOR_MILEAGE").stream()
              .filter(att -> att.getValue().equals(this.vehicleType)).findFirst();
      if (vehicleTypeAttribute.isPresent()) {
        // The mileage row with the same sequence as the matched vehicle row is used, so a vehicle
        // type at sequence 3 pairs with the mileage at sequence 3. MILEAGE_PER_VEHICLE_TYPE must
        // exist once a vehicle row matches.
        Optional<ClientContractAttributeDTO> mileageAttribute =
            contractAttributeMultimap.get("MILEAGE_PER_VEHICLE_TYPE").stream()
                .filter(att -> att.getSequence().equals(vehicleTypeAttribute.get().getSequence()))
                .findFirst();
        // The mileage text must parse as a double.
        mileageAttribute.ifPresent(clientContractAttributeDTO ->
            this.mileage = Double.parseDouble(clientContractAttributeDTO.getValue()));
      }
    } else if (routeAttributeMultimap.containsKey("VEHICLE_TYPE_FOR_MILEAGE")) {
      Optional<ContractRouteAttributeDTO> vehicleTypeAttribute =
          routeAttributeMultimap.get("VEHICLE_TYPE_FOR_MILEAGE").stream()
              .filter(att -> att.getValue().equals(this.vehicleType)).findFirst();
      if (vehicleTypeAttribute.isPresent()) {
        Optional<ContractRouteAttributeDTO> mileageAttribute =
            routeAttributeMultimap.get("MILEAGE_PER_VEHICLE_TYPE").stream()
                .filter(att -> att.getSequence().equals(vehicleTypeAttribute.get().getSequence()))
                .findFirst();
        mileageAttribute.ifPresent(clientContractAttributeDTO ->
            this.mileage = Double.parseDouble(clientContractAttributeDTO.getValue()));
      }
    }
  }

  private MultiValueMap<String, ClientContractAttributeDTO> convertRouteAttributeToContractAttribute(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap) {

    // Flattens all route attribute lists and regroups them by name, so each name keeps its values
    // in route order.
    return makeContractAttributeMultimap(
        routeAttributeMultimap.values().stream()
            .flatMap(Collection::stream)
            .map(this::convertRouteAttributeToContractAttribute)
            .collect(Collectors.toList()));
  }

  private ClientContractAttributeDTO convertRouteAttributeToContractAttribute(
      ContractRouteAttributeDTO routeAttribute) {

    // Copies only the display name, name, sequence and value.
    return ClientContractAttributeDTO.builder()
        .displayName(routeAttribute.getDisplayName())
        .name(routeAttribute.getName())
        .sequence(routeAttribute.getSequence())
        .value(routeAttribute.getValue())
        .build();
  }

  private void setFscInfoFromRoute(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap) {
    // Keys are copied into a HashSet and visited in no fixed order, which does not affect the
    // result because each name sets a different field. Only the first value of each name is read,
    // and a null value is skipped, leaving the field as it was.
    Set<String> keys = Sets.newHashSet();
    keys.addAll(routeAttributeMultimap.keySet());
    for (String key : keys) {
      String value =
          getSingleRouteAttributeValue(routeAttributeMultimap.get(key));
      if (value != null) {
        switch (key) {
          case "FUEL_SURCHARGE_APPLICABILITY":
            this.fuelSurchargeApplicability = FuelSurchargeApplicability.valueOf(value);
            break;
          case "CLAUSE_TYPE":
            this.clauseType =
                ClauseType
                    .valueOf(value);
            break;
          case "FSC_BENIFIT":
            this.fuelSurchargeBenefit = FuelSurchargeBenefit.valueOf(value);
            break;
          case "FUEL_COMPONENT_IN_PERCENTAGE":
            this.fuelComponent = Double.parseDouble(value);
            break;
          case "DIESEL_RATE_SOURCE":
            this.dieselRateSource = value;
            break;
          case "BILLING_DIESEL_RATE":
            this.dieselBillingRateDerivation = DieselBillingRateDerivation.valueOf(value);
            break;
          case "DIESEL_BILLING_PERIOD":
            this.dieselBillingPeriodType = DieselBillingPeriodType.valueOf(value);
            break;
          case "DAY_OF_DIESEL_BILLING_PERIOD":
            this.specificPeriodDays = value;
            break;
          case "CITIES_FOR_DIESEL_RATE":
            this.dieselRateApplicableCities = value;
            break;
          case "TOLERANCE_BAND":
            this.toleranceApplicability = ToleranceApplicability.valueOf(value);
            break;
          case "TOLERANCE_TYPE":
            this.toleranceType = ToleranceType.valueOf(value);
            break;
          case "TOLERANCE_AMOUNT":
            this.toleranceAmount = BigDecimal.valueOf(Double.parseDouble(value));
            break;
          case "DIESEL_PRICE":
            // Parsed through a double: "92.5" gives 92.5 and "92" gives 92.0.
            this.baseDieselRate = BigDecimal.valueOf(Double.valueOf(value));
            break;
          case "DIESEL_RATE_DERIVATION":
            this.dieselBaseRateDerivation = DieselBaseRateDerivation.valueOf(value);
            break;
          case "DIESEL_RATE_AS_ON_DATE":
            // The value is read as epoch milliseconds.
            this.dieselBaseRateDate = new DateTime(Long.parseLong(value));
            break;
          case "EXCLUDE_TOLERANCE_RANGE":
            this.excludeToleranceRange = getBoolean(value, false);
            break;
          case "CUSTOM_CLAUSE":
            this.customFscClause = value;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Handles the same names as setFscInfoFromRoute, but over contract attributes, so the two
   * switches must change together.
   */
  private void setFscInfoFromContract(
      MultiValueMap<String, ClientContractAttributeDTO> contractAttributeMultimap) {
    Set<String> keys = Sets.newHashSet();
    keys.addAll(contractAttributeMultimap.keySet());
    for (String key : keys) {
      String value =
          getSingleContractAttributeValue(contractAttributeMultimap.get(
              key));
      if (value != null) {
        switch (key) {
          case "FUEL_SURCHARGE_APPLICABILITY":
            this.fuelSurchargeApplicability = FuelSurchargeApplicability.valueOf(value);
            break;
          case "CLAUSE_TYPE":
            this.clauseType =
                ClauseType
                    .valueOf(value);
            break;
          case "FSC_BENIFIT":
            this.fuelSurchargeBenefit = FuelSurchargeBenefit.valueOf(value);
            break;
          case "FUEL_COMPONENT_IN_PERCENTAGE":
            this.fuelComponent = Double.parseDouble(value);
            break;
          case "DIESEL_RATE_SOURCE":
            this.dieselRateSource = value;
            break;
          case "BILLING_DIESEL_RATE":
            this.dieselBillingRateDerivation = DieselBillingRateDerivation.valueOf(value);
            break;
          case "DIESEL_BILLING_PERIOD":
            this.dieselBillingPeriodType = DieselBillingPeriodType.valueOf(value);
            break;
          case "DAY_OF_DIESEL_BILLING_PERIOD":
            this.specificPeriodDays = value;
            break;
          case "CITIES_FOR_DIESEL_RATE":
            this.dieselRateApplicableCities = value;
            break;
          case "TOLERANCE_BAND":
            this.toleranceApplicability = ToleranceApplicability.valueOf(value);
            break;
          case "TOLERANCE_TYPE":
            this.toleranceType = ToleranceType.valueOf(value);
            break;
          case "TOLERANCE_AMOUNT":
            this.toleranceAmount = BigDecimal.valueOf(Double.parseDouble(value));
            break;
          case "DIESEL_PRICE":
            this.baseDieselRate = BigDecimal.valueOf(Double.valueOf(value));
            break;
          case "DIESEL_RATE_DERIVATION":
            this.dieselBaseRateDerivation = DieselBaseRateDerivation.valueOf(value);
            break;
          case "DIESEL_RATE_AS_ON_DATE":
            this.dieselBaseRateDate = new DateTime(Long.parseLong(value));
            break;
          case "EXCLUDE_TOLERANCE_RANGE":
            this.excludeToleranceRange = getBoolean(value, false);
            break;
          case "CUSTOM_CLAUSE":
            this.customFscClause = value;
            break;
          default:
            break;
        }
      }
    }
  }

  private void setFuelLinkageInfo(
      MultiValueMap<String, ClientContractAttributeDTO> attributeNameToAttributeDtoMap) {
    // Linkage applies only when the first FUEL_LINKAGE_APPLICABILITY value is exactly "YES"; the
    // comparison is case-sensitive.
    boolean linkageApplicable =
        attributeNameToAttributeDtoMap.containsKey("FUEL_LINKAGE_APPLICABILITY") &&
            "YES".equals(
                attributeNameToAttributeDtoMap.get("FUEL_LINKAGE_APPLICABILITY")
                    .get(0).getValue());
    if (linkageApplicable) {
      this.fuelLinkageApplicable = "APPLICABLE";
      // FUEL_LINKAGE_CRITERIA is required once linkage applies, and a missing key throws
      // NullPointerException. DIESEL_RATE_CHANGE is optional and gives null when absent.
      this.fuelLinkageCriteria = FuelLinkageCriteria.valueOf(
          attributeNameToAttributeDtoMap.get("FUEL_LINKAGE_CRITERIA").get(0).getValue());
      this.fscDieselPercentChange = getNumberFromMap(attributeNameToAttributeDtoMap,
          "DIESEL_RATE_CHANGE");
      // A missing BFC_CRITERIA is treated as FLAT_RATE_PERCENT.
      if (attributeNameToAttributeDtoMap.containsKey("BFC_CRITERIA")) {
        this.basicFreightChangeCriteria = BasicFreightChangeCriteria.valueOf(
            attributeNameToAttributeDtoMap.get("BFC_CRITERIA").get(0)
                .getValue());
        switch (basicFreightChangeCriteria) {
          case FLAT_RATE_PERCENT:
            this.fscPercentChange = getNumberFromMap(attributeNameToAttributeDtoMap,
                "BASIC_FREIGHT_CHANGE");
            break;
          case RATE_PERCENT_SLABS:
            // No minimum or maximum keys are passed, so those slab fields stay null.
            this.fscBasicFreightChangeSlabs =
                getSlabs(attributeNameToAttributeDtoMap, "SLAB|basicFreightChangePercentSlab|FROM",
                    "SLAB|basicFreightChangePercentSlab|TO",
                    "SLAB|basicFreightChangePercentSlab|PERCENTAGE", null, null);
            break;
          default:
            break;
        }
      } else {
        this.basicFreightChangeCriteria = BasicFreightChangeCriteria.FLAT_RATE_PERCENT;
        this.fscPercentChange = getNumberFromMap(attributeNameToAttributeDtoMap,
            "BASIC_FREIGHT_CHANGE");
      }
    } else {
      // Any other value, or a missing attribute, records NOT_APPLICABLE and leaves the other
      // linkage fields null.
      this.fuelLinkageApplicable = "NOT_APPLICABLE";
    }
  }

  /**
   * Joins parallel attribute lists into slabs by sequence. FROM rows create the slabs, and each
   * TO, value, minimum or maximum row needs a FROM row with the same sequence, otherwise a
   * NullPointerException follows.
   */
  private List<SlabDTO> getSlabs(
      MultiValueMap<String, ClientContractAttributeDTO> attributeNameToAttributeDtoMap,
      String fromKey,
      String toKey, String valueKey, String minimumKey, String maximumKey) {
    List<ClientContractAttributeDTO> fromAttributes = getAttributeList(
        attributeNameToAttributeDtoMap, fromKey);
    List<ClientContractAttributeDTO> toAttributes = getAttributeList(
        attributeNameToAttributeDtoMap, toKey);
    List<ClientContractAttributeDTO> valueAttributes = getAttributeList(
        attributeNameToAttributeDtoMap, valueKey);
    // A null key means the column is not used, and an empty list is iterated instead.
    List<ClientContractAttributeDTO> minimumAttributes =
        minimumKey != null ? getAttributeList(attributeNameToAttributeDtoMap, minimumKey)
            : new ArrayList<>(0);
    List<ClientContractAttributeDTO> maximumAttributes =
        maximumKey != null ? getAttributeList(attributeNameToAttributeDtoMap, maximumKey)
            : new ArrayList<>(0);
    Map<Integer, SlabDTO> sequenceToSlabMap = new HashMap<>();
    for (ClientContractAttributeDTO clientContractAttributeDTO : fromAttributes) {
      // FROM values become BigDecimal bounds; empty text gives null.
      SlabDTO slabDTO = SlabDTO.builder()
          .from(convertStringToBigDecimal(clientContractAttributeDTO.getValue())).build();
      sequenceToSlabMap.put(clientContractAttributeDTO.getSequence(), slabDTO);
    }
    for (ClientContractAttributeDTO clientContractAttributeDTO : toAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttributeDTO.getSequence());
      slabDTO.setTo(convertStringToBigDecimal(clientContractAttributeDTO.getValue()));
      // The TO row also sets the slab's sequence, so a slab with no TO row has none.
      slabDTO.setSequence(clientContractAttributeDTO.getSequence());
    }
    for (ClientContractAttributeDTO clientContractAttributeDTO : valueAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttributeDTO.getSequence());
      slabDTO.setValue(convertStringToBigDecimal(clientContractAttributeDTO.getValue()));
    }
    for (ClientContractAttributeDTO clientContractAttributeDTO : minimumAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttributeDTO.getSequence());
      slabDTO.setMinimum(convertStringToBigDecimal(clientContractAttributeDTO.getValue()));
    }
    for (ClientContractAttributeDTO clientContractAttributeDTO : maximumAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttributeDTO.getSequence());
      slabDTO.setMaximum(convertStringToBigDecimal(clientContractAttributeDTO.getValue()));
    }
    // Built from HashMap iteration, so the list is not promised to follow sequence order.
    return new ArrayList<>(sequenceToSlabMap.values());
  }

  private List<ClientContractAttributeDTO> getAttributeList(
      MultiValueMap<String, ClientContractAttributeDTO> attributeNameToAttributeDtoMap,
      String key) {
    List<ClientContractAttributeDTO> clientContractAttributeDTOs =
        attributeNameToAttributeDtoMap.get(key);
    if (clientContractAttributeDTOs == null) {
      return new ArrayList<>();
    }
    return clientContractAttributeDTOs;
  }

  private BigDecimal getNumberFromMap(
      MultiValueMap<String, ClientContractAttributeDTO> attributeNameToAttributeDtoMap,
      String attributeName) {
    // A null name, a missing key or an empty first value gives null; otherwise the first value
    // must be a valid decimal.
    if (attributeName == null) {
      return null;
    }
    if (attributeNameToAttributeDtoMap.containsKey(attributeName)) {
      return convertStringToBigDecimal(
          attributeNameToAttributeDtoMap.get(attributeName).get(0).getValue());
    }
    return null;
  }

  private BigDecimal convertStringToBigDecimal(String s) {
    // Whitespace-only text is not empty here and makes BigDecimal throw NumberFormatException.
    if (s == null || StringUtils.isEmpty(s)) {
      return null;
    }
    return new BigDecimal(s);
  }

  private Boolean getBoolean(String value, boolean defaultValue) {
    // Boolean.valueOf returns true only for "true" ignoring case, so any other non-null text gives
    // false rather than the default.
    return value != null ? Boolean.valueOf(value) : defaultValue;
  }

  private String getSingleContractAttributeValue(List<ClientContractAttributeDTO> contractAttributes) {
    // Gives the first value, or null for a null or empty list; further values are ignored.
    if (CollectionUtils.isEmpty(contractAttributes)) {
      return null;
    }
    return contractAttributes.get(0).getValue();
  }

  private String getSingleRouteAttributeValue(List<ContractRouteAttributeDTO> routeAttributes) {
    // Same rule as getSingleContractAttributeValue, for route attributes.
    if (CollectionUtils.isEmpty(routeAttributes)) {
      return null;
    }
    return routeAttributes.get(0).getValue();
  }

  public boolean dieselRatesNeeded() {

    // Returns true only for non-spot freight whose fuel surcharge applicability is set and is
    // neither NOT_APPLICABLE nor the manual custom option. freightType must be non-null, or equals
    // throws NullPointerException. A SPOT trip returns false, and so does a non-spot trip built
    // from a contract without BASE_DIESEL_RATE_TYPE.
    return !freightType.equals(FreightType.SPOT)
        && fuelSurchargeApplicability != null
        && !fuelSurchargeApplicability.equals(FuelSurchargeApplicability.NOT_APPLICABLE)
        && !fuelSurchargeApplicability
        .equals(FuelSurchargeApplicability.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION);
  }

  /**
   * Holds one detention setup: applicability, calculation type, rate or slabs, exclusion hours and
   * cut-off window. One instance can be shared by the default, loading and unloading references,
   * so mutating it affects all of them.
   */
  @Data
  public static class ContractDetentionDTO {

    private DetentionApplicability detentionApplicability;
    private DetentionCalculationType detentionCalculationType;
    private BigDecimal detentionRate;
    private List<DetentionSlabDto> detentionChargeSlabs;
    private Integer detentionExclusionHours;
    private String detentionCutoffApplicability;
    /**
     * Milliseconds since midnight; zero when the cut-off is not APPLICABLE.
     */
    private Long detentionCutoffTime;
    private Long detentionNextDayStartTime;

    /**
     * Starts TRUE for each new setup. setDetentionSundayCalculationFlags changes it for a phase
     * setup only when no default setup exists.
     */
    private Boolean chargeDetentionOnHolidays = Boolean.TRUE;
  }
}
