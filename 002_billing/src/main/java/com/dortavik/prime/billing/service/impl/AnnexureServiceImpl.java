/*
 * Turns billed trips into CSV annexure sheets: column templates, a header row, and one data row
 * per trip. A stored source template, plus the client's custom and POD field names fetched from
 * the CMS client, becomes a column list. The caller edits that list and saves it as a per-client
 * template under a generated code. getHeaderRow and getAnnexureDataRow then render a template
 * against a TripBook, filling each column key by reflection over TripBook and its detail entities
 * or by summing charge lists. A built-in default template is never stored; its header and rows
 * come from fixed label constants. The city map is loaded once at startup and shared by all
 * rendering.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.dto.AnnexureColumn;
import com.dortavik.prime.billing.dto.AnnexureDTO;
import com.dortavik.prime.billing.dto.AnnexureLiteDTO;
import com.dortavik.prime.billing.entity.mongo.ClientAnnexureTemplate;
import com.dortavik.prime.billing.entity.mongo.SourceAnnexureTemplate;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mongo.ClientAnnexureRepository;
import com.dortavik.prime.billing.repository.mongo.SourceAnnexureRepository;
import com.dortavik.prime.billing.service.AnnexureService;
import com.dortavik.prime.billing.service.StaticFilesService;
import com.dortavik.prime.billing.service.TripBookService;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.util.Strings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton. Its only mutable shared state is the static city map, which init replaces once
 * after injection.
 */
@Service
public class AnnexureServiceImpl implements AnnexureService {

  private static final Logger log = LoggerFactory.getLogger(AnnexureServiceImpl.class);

  /**
   * generateClientAnnexure synchronizes on this literal. String literals are interned, so every
   * block that locks this constant in the JVM shares a single monitor.
   */
  private static final String ANNEXURE_WRITE_LOCK = "annexure_write_lock";

  /**
   * Separates a section prefix from a field or property name in column keys, for example
   * "clientCustomField.PO". Row rendering takes the text after the first occurrence as the lookup
   * key.
   */
  private static final String prefixFieldSeperator = ".";

  /**
   * Key and display text of the parent columns that doBuild creates for the custom sections; the
   * key and display values are identical.
   */
  private static final String customClientFieldSectionKey = "Custom Client Fields";
  private static final String customClientFieldSectionDisplayKey = "Custom Client Fields";
  private static final String customPodFieldSectionKey = "Custom POD Fields";
  private static final String customPodFieldSectionDisplayKey = "Custom POD Fields";

  /**
   * Prefixes for custom sub-column keys. getClientAnnexureDataRow recognises these columns with
   * contains(), not equals().
   */
  private static final String clientCustomFieldkeyPrefix = "clientCustomField";
  private static final String clientPodFieldKeyPrefix = "clientPodField";

  /**
   * Keys from incidentalCharges through pickupDeliveryCharges are matched exactly. greenTaxDetail,
   * freightDetail, fuelSurchargeDetail and miscellaneousSection are matched with contains(),
   * because their keys carry a ".property" suffix.
   */
  private static final String incidentalCharges = "incidentalCharges";
  private static final String loadingCharges = "loadingCharges";
  private static final String unloadingCharges = "unloadingCharges";
  private static final String touchpointCharges = "touchpointCharges";
  private static final String otherCharges = "otherCharges";
  private static final String tripDetentionCharges = "tripDetentionCharges";
  private static final String pickupDeliveryCharges = "pickupDeliveryCharges";
  private static final String greenTaxDetail = "greenTaxDetail";
  private static final String freightDetail = "freightDetail";
  private static final String fuelSurchargeDetail = "fuelSurchargeDetail";
  private static final String miscellaneousSection = "miscellaneousSection";
  /**
   * Sub-keys of the miscellaneous section. They are constants so buildMiscellaneousSection can use
   * them as switch labels.
   */
  private static final String miscellaneousSectionLrDate = "lrDate";
  private static final String miscellaneousSectionGrNumber = "grNumber";
  private static final String miscellaneousSectionTouchpoints = "touchpoints";

  /**
   * TripBook property names whose values are read straight into the field map. A column whose key
   * is in this set is filled from that map.
   */
  private static final Set<String> staticTripFields = new HashSet<>();

  /**
   * Property names that getObjectValue sends to handleExclusion, which formats codes and dates
   * specially instead of calling toString.
   */
  private static final Set<String> exclusionTripFields = new HashSet<>();

  /**
   * Labels of the default template. Each one serves as column key, header text and switch label,
   * and none contains a comma, so joining and splitting them is lossless.
   */
  private static final String dortavikSNo = "S. No.";
  private static final String dortavikTripNo = "Trip No.";
  private static final String dortavikVehicleNo = "Vehicle No.";
  private static final String dortavikVehicleType = "Vehicle Type";
  private static final String dortavikLRNo = "LR No.";
  private static final String dortavikOriginCity = "Origin City";
  private static final String dortavikTouchPoints = "Touch Points";
  private static final String dortavikDestinationCity = "Destination City";
  private static final String dortavikTripStartDate = "Trip Start Date";
  private static final String dortavikDeliveryDate = "Trip End Date";
  private static final String dortavikFreightCharges = "Freight Charges";
  private static final String dortavikLoadingCharges = "Loading Charges";
  private static final String dortavikUnloadingCharges = "Unloading Charges";
  private static final String dortavikLoadingDetention = "Loading Detention";
  private static final String dortavikUnloadingDetention = "Unloading Detention";
  private static final String dortavikMultiplePickupDeliveryCharge = "Multiple Pickup/Delivery Charges";
  private static final String dortavikGreenTax = "Green Tax";
  private static final String dortavikIncidentalCharges = "Incidental Charges";
  private static final String dortavikOtherCharges = "Other Charges";
  private static final String dortavikTotalInvoiceAmount = "Pre-Tax Invoice Amount";
  private static final String dortavikBaseDieselRate = "Base Diesel Rate";
  private static final String dortavikBillingDieselRate = "Billing Diesel Rate";
  private static final String dortavikPercentageChange = "% Change";
  private static final String dortavikFuelAdjustment = "Fuel Adjustment";

  /**
   * Keys that handleExclusion dispatches on. serviceTypeKey is also checked directly when
   * rendering client rows.
   */
  private static final String billingDieselRateDateKey = "dieselBillingRateDate";
  private static final String serviceTypeKey = "serviceType";
  private static final String originCityKey = "originCity";
  private static final String destinationCityKey = "destinationCity";
  private static final String vehicleTypeKey = "vehicleType";
  private static final String chargeBasisKey = "chargeBasis";

  @Autowired
  private SourceAnnexureRepository sourceAnnexureRepository;

  @Autowired
  private ClientAnnexureRepository clientAnnexureRepository;

  @Autowired
  private CmsServiceClient cmsServiceClient;

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private StaticFilesService staticFilesService;

  @Autowired
  private MetaStoreClient metaStoreClient;

  /**
   * Joda pattern for every date written into an annexure.
   */
  private static final String DATE_FORMAT = "dd/MM/yyyy";

  /**
   * Maps city code to CityDTO. getCityNameByCode falls back to the raw code when a code is
   * missing.
   */
  private static Map<String, CityDTO> cityMap = new HashMap<>();

  /**
   * Runs once after injection and fetches every city by passing null. A null response or null
   * payload throws, which stops the bean from starting. A duplicate city code makes
   * Collectors.toMap throw IllegalStateException, which also stops startup.
   */
  @PostConstruct
  private void init() {
    Response<List<CityDTO>> cityResponse = metaStoreClient.get(null);
    if (cityResponse != null && cityResponse.getResponse() != null) {
      List<CityDTO> cities = cityResponse.getResponse();
      cityMap = cities.stream().collect(Collectors.toMap(CityDTO::getCode, Function.identity()));
      return;
    }
    throw new PrimeBillingException("Could not fetch city data");
  }

  static {
    // Filled once at class load, before any instance or request can read these sets.
    staticTripFields.add("tripCode");
    staticTripFields.add("tripClientCode");
    staticTripFields.add("parentCode");
    staticTripFields.add("routeType");
    staticTripFields.add("freightType");
    staticTripFields.add("tripStatus");
    staticTripFields.add("tripBookStatus");
    staticTripFields.add("departureTimestamp");
    staticTripFields.add("arrivalTimestamp");
    staticTripFields.add("clientRoute");
    staticTripFields.add("dortavikRoute");
    staticTripFields.add("contractRoute");
    staticTripFields.add("vehicleNumber");
    staticTripFields.add("vehicleType");
    staticTripFields.add("contractCode");
    staticTripFields.add("contractRouteCode");
    staticTripFields.add("serviceType");
    staticTripFields.add("originCity");
    staticTripFields.add("destinationCity");
    staticTripFields.add("fromStateCode");
    staticTripFields.add("toStateCode");
    staticTripFields.add("returnContractRouteCode");
    staticTripFields.add("totalCharges");
    staticTripFields.add("completionScore");
    staticTripFields.add("childOf");
    staticTripFields.add("tripSource");

    // vehicleType, originCity and destinationCity are in both sets. When the field map is built
    // they pass through handleExclusion and come out as names, not codes.
    exclusionTripFields.add("dieselBillingRateDate");
    exclusionTripFields.add("vehicleType");
    exclusionTripFields.add("originCity");
    exclusionTripFields.add("destinationCity");
    exclusionTripFields.add("chargeBasis");
  }

  /**
   * Builds an unsaved template proposal: the first stored source template, with the client's
   * custom sections appended. It needs a business context whose enum name is a ServiceType
   * constant, or valueOf fails. With no source template stored, get(0) throws
   * IndexOutOfBoundsException.
   */
  @Override
  public AnnexureDTO generateSourceAnnexure(String clientCode) {

    SourceAnnexureTemplate sat = sourceAnnexureRepository.findAll().get(0);
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());

    //getting the custom list from CMS
    Response<ContractCustomFieldDTO> customFieldResponse =
        cmsServiceClient.getCustomFieldsForClient(serviceType.name(), clientCode, serviceType);
    // A null payload means the CMS has no active contract for the client, so no custom columns can
    // be resolved.
    if (customFieldResponse.getResponse() == null) {
      throw new PrimeBillingException("No active contract exists for this client!");
    }
    List<String> customClientColumns = customFieldResponse.getResponse().getCustomClientFields();
    List<String> customPodColumns = customFieldResponse.getResponse().getCustomPodFields();

    // Appends the custom sections to the loaded template's column list in place, after its own
    // columns, before the DTO is built. Nothing here saves the template.
    buildCustomColumns(sat, customClientColumns, customPodColumns);

    AnnexureDTO dto = convert(sat);
    dto.setClientCode(clientCode);
    dto.setServiceType(serviceType.name());
    return dto;
  }

  /**
   * Adds the client-field section before the POD section, so the two groups always appear in that
   * order.
   */
  private void buildCustomColumns(SourceAnnexureTemplate sat, List<String> customClientCol,
      List<String> customPodCol) {

    doBuild(sat, customClientCol, customClientFieldSectionKey, customClientFieldSectionDisplayKey,
        clientCustomFieldkeyPrefix);
    doBuild(sat, customPodCol, customPodFieldSectionKey, customPodFieldSectionDisplayKey,
        clientPodFieldKeyPrefix);
  }

  /**
   * A null or empty list adds no section, so an empty parent column never appears. For example,
   * ["PO","Invoice"] with prefix clientCustomField gives one parent with sub-keys
   * "clientCustomField.PO" and "clientCustomField.Invoice". Duplicate names give duplicate
   * sub-columns.
   */
  private void doBuild(SourceAnnexureTemplate sat, List<String> columns, String sectionKey,
      String sectionDisplayKey, String prefix) {
    if (!CollectionUtils.isEmpty(columns)) {
      AnnexureColumn column = new AnnexureColumn();
      column.setDisplayKey(sectionDisplayKey);
      column.setKey(sectionKey);

      for (String field : columns) {
        AnnexureColumn subColumn = new AnnexureColumn();
        subColumn.setDisplayKey(field);
        subColumn.setKey(prefix + prefixFieldSeperator + field);
        column.getSubColumns().add(subColumn);
      }
      sat.getColumns().add(column);
    }
  }

  @Override
  public AnnexureDTO generateClientAnnexure(AnnexureDTO annexureDTO) {

    // Passes null as the business context name when there is none. The client must still resolve,
    // or the template is rejected before anything is written.
    Response<ClientDTO> response = cmsServiceClient.getClientByCode(
        UserContext.current().getBusinessContext() != null ? UserContext.current()
            .getBusinessContext().name() : null,
        annexureDTO.getClientCode());
    if (response.getResponse() == null) {
      throw new PrimeBillingException("No client found with this code - " + annexureDTO.getClientCode());
    }
    ClientAnnexureTemplate template = new ClientAnnexureTemplate();

    // The code depends on how many templates already exist. Counting and saving under one monitor
    // stops two concurrent calls in this JVM from reading the same count.
    synchronized (ANNEXURE_WRITE_LOCK) {
      template.setColumns(annexureDTO.getColumns());
      template.setName(annexureDTO.getName());
      template.setClientCode(annexureDTO.getClientCode());
      template.setServiceType(annexureDTO.getServiceType());
      // Must run before save, because it counts the client's existing templates.
      template.setCode(generateAnnexureCode(template));
      clientAnnexureRepository.save(template);
    }
    return convertCustomAnnexure(template);
  }

  /**
   * Code is CLIENTCODE-SERVICETYPE-count, all upper-cased. Client "abc" with service "ftl" and two
   * existing templates gives "ABC-FTL-2", and the first template gets suffix 0. The count uses
   * only the client code, and a null service type throws NullPointerException.
   */
  private String generateAnnexureCode(ClientAnnexureTemplate template) {

    StringBuilder code = new StringBuilder();
    Long count = clientAnnexureRepository.countByClientCode(template.getClientCode());

    code.append(template.getClientCode().toUpperCase()).append("-");
    code.append(template.getServiceType().toUpperCase()).append("-");
    code.append(count.toString());
    return code.toString();
  }

  /**
   * For a stored template, writes the CSV-escaped display key of each top-level column.
   * Sub-columns are not expanded. A template with no columns leaves the builder empty, and
   * substring(0, -1) then throws StringIndexOutOfBoundsException.
   */
  @Override
  public String getHeaderRow(String annexureCode) {

    // This code must match the one set in buildDortavikCustomDTO and getAnnexureDataRow. The default
    // template is never stored, so its header is built from the label constants.
    if (annexureCode.equals("DORTAVIK_DEFAULT_TEMPLATE")) {

      // Twenty-four labels with "Fuel Adjustment" listed twice, so the default header has 24
      // cells.
      return String.join(",", dortavikTripNo, dortavikVehicleNo, dortavikVehicleType,
          dortavikLRNo, dortavikOriginCity, dortavikTouchPoints, dortavikDestinationCity, dortavikTripStartDate,
          dortavikDeliveryDate, dortavikFreightCharges, dortavikFuelAdjustment, dortavikLoadingCharges, dortavikUnloadingCharges,
          dortavikLoadingDetention, dortavikUnloadingDetention, dortavikMultiplePickupDeliveryCharge, dortavikGreenTax,
          dortavikIncidentalCharges, dortavikOtherCharges, dortavikTotalInvoiceAmount, dortavikBaseDieselRate,
          dortavikBillingDieselRate, dortavikPercentageChange, dortavikFuelAdjustment)+"\n";
    }
    ClientAnnexureTemplate clientAnnexureTemplate = clientAnnexureRepository.findFirstByCode(annexureCode);
    if (clientAnnexureTemplate == null) {
      throw new PrimeBillingException("Annexure not found!");
    }

    StringBuilder builder = new StringBuilder();

    // escapeCsv wraps a display key in quotes when it contains a comma, quote or newline, so it
    // stays one cell.
    clientAnnexureTemplate.getColumns().forEach(column ->
        builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(column.getDisplayKey())))
            .append(","));

    // Every column appended a trailing comma; dropping the last one leaves exactly one separator
    // between cells.
    String row = builder.substring(0, builder.length() - 1);
    return row + "\n";
  }

  /**
   * Renders one CSV line for the trip with this journey id. It runs in one transaction, so every
   * detail collection read during rendering comes from the same transaction.
   */
  @Transactional
  @Override
  public String getAnnexureDataRow(String annexureCode, Long journeyId) {

    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(journeyId);

    if (tripBook == null) {
      throw new PrimeBillingException("Trip not found!");
    }
    // The default code is checked before any repository lookup, because that template is never
    // stored.
    if (annexureCode.equals("DORTAVIK_DEFAULT_TEMPLATE")) {
      return getDortavikAnnexureDataRow(tripBook);
    }
    return getClientAnnexureDataRow(annexureCode, tripBook);
  }

  /**
   * Walks the stored template's top-level columns in the same order as getHeaderRow, so each cell
   * lines up under its header. Every branch appends exactly one comma, which keeps the cell count
   * equal to the column count even when a value is missing.
   */
  private String getClientAnnexureDataRow(String annexureCode, TripBook tripBook) {

    ClientAnnexureTemplate cat = clientAnnexureRepository.findFirstByCode(annexureCode);

    if (cat == null) {
      throw new PrimeBillingException("Client's Annexure not found!");
    }

    // A trip may only be rendered with its own client's template. The trip's client code must be
    // non-null for this comparison.
    if (!tripBook.getTripClientCode().equals(cat.getClientCode())) {
      throw new PrimeBillingException(
          "Trip " + tripBook.getJourneyId() + " does not belong to the client " + cat.getClientCode());
    }

    // Holds the display string of every declared TripBook field in staticTripFields.
    // PropertyDescriptor needs a matching getter and setter for each name. Any failure aborts the
    // whole row with PrimeBillingException.
    Map<String, String> tripbookFieldToValue = new HashMap<>();

    try {
      for (Field field : TripBook.class.getDeclaredFields()) {
        if (isStaticField(field.getName())) {
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(),
              field.getDeclaringClass());
          tripbookFieldToValue.put(field.getName(), getObjectValue(pd, tripBook, field.getName()));
        }
      }
    } catch (Exception e) {
      log.error("Exception occurred while preparing field map. Error - {}", e);
      throw new PrimeBillingException(e.getMessage());
    }

    StringBuilder builder = new StringBuilder();

    // Branch order matters: static fields first, then exact charge keys, then contains() checks. A
    // key that contains several markers goes to the first branch that matches.
    for (AnnexureColumn column : cat.getColumns()) {
      if (isStaticField(column.getKey())) {
        // serviceType is written directly from the enum's getStr, without CSV escaping, and is
        // empty when unset.
        if (serviceTypeKey.equals(column.getKey())) {
          builder.append(tripBook.getServiceType() != null ? tripBook.getServiceType().getStr() : "");
        } else if (tripbookFieldToValue.get(column.getKey()) != null) {
          builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(tripbookFieldToValue.get(column.getKey()))));
        }
        builder.append(",");
        continue;
      }
      // Sums the non-null incidental charges. An empty list gives "0".
      if (column.getKey().equals(incidentalCharges)) {
        BigDecimal total = BigDecimal.ZERO;
        for (IncidentalChargeDetail incidentalChargeDetail : tripBook.getIncidentalChargeDetails()) {
          if ((incidentalChargeDetail.getCharges() != null)) {
            total = total.add(incidentalChargeDetail.getCharges());
          }
        }
        builder.append(total.toString())
            .append(",");
        continue;
      }
      if (column.getKey().equals(loadingCharges)) {
        builder.append(getLoadingCharges(tripBook.getLoadingUnloadingDetails()).toString())
            .append(",");
        continue;
      }
      if (column.getKey().equals(unloadingCharges)) {
        builder.append(getUnloadingCharges(tripBook.getLoadingUnloadingDetails()).toString())
            .append(",");
        continue;
      }
      // Sums fixedCharges of TOUCHING details and ignores applicability flags and charge types.
      // Two touch points at 200 and 150 give "350".
      if (column.getKey().equals(touchpointCharges)) {
        BigDecimal total = BigDecimal.ZERO;
        for (LoadingUnloadingDetail loadingUnloadingDetail : tripBook.getLoadingUnloadingDetails()) {
          if (loadingUnloadingDetail.getCwhType().equals(ClientWarehouseType.TOUCHING)) {
            total = total.add(loadingUnloadingDetail.getFixedCharges());
          }
        }
        builder.append(total.toString())
            .append(",");
        continue;
      }
      if (column.getKey().equals(otherCharges)) {
        BigDecimal total = BigDecimal.ZERO;
        for (OtherChargeDetail otherChargeDetail : tripBook.getOtherChargeDetails()) {
          if (otherChargeDetail.getCharges() != null) {
            total = total.add(otherChargeDetail.getCharges());
          }
        }
        builder.append(total.toString())
            .append(",");
        continue;
      }
      // Only detentions flagged as applicable and with a non-null actual charge count toward the
      // total.
      if (column.getKey().equals(tripDetentionCharges)) {
        BigDecimal total = BigDecimal.ZERO;
        for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
          if (tripDetentionDetail.getDetentionChargeApplicability() &&
              tripDetentionDetail.getActualDetentionCharges() != null) {
            total = total.add(tripDetentionDetail.getActualDetentionCharges());
          }
        }
        builder.append(total.toString())
            .append(",");
        continue;
      }
      // Writes "-" when the detail is missing, not applicable, or has no charge.
      if (column.getKey().equals(pickupDeliveryCharges)) {
        if (tripBook.getMultiplePickupDeliveryDetail() != null
            && tripBook.getMultiplePickupDeliveryDetail().getMultiplePickupDeliveryChargeApplicability()
            && tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null) {
          builder.append(tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge().toString());
        } else {
          builder.append("-");
        }
        builder.append(",");
        continue;
      }
      // The text after the first "." names a GreenTaxDetail property, so "greenTaxDetail.charges"
      // reads charges. A reflection failure is logged and leaves the cell empty. A missing or
      // non-applicable detail writes "-".
      if (column.getKey().contains(greenTaxDetail)) {
        GreenTaxDetail greenTaxDetail = tripBook.getGreenTaxDetail();
        if (greenTaxDetail != null && greenTaxDetail.getGreenTaxApplicability()) {
          String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
          try {
            PropertyDescriptor pd = new PropertyDescriptor(key, GreenTaxDetail.class);
            builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(getObjectValue(pd, greenTaxDetail, key))));
          } catch (Exception e) {
            log.error("Exception occurred e - {}", e);
          }
        } else {
          builder.append("-");
        }
        builder.append(",");
        continue;
      }
      // The sub-key must be grNumber, touchpoints or lrDate; any other key leaves the cell empty.
      if (column.getKey().contains(miscellaneousSection)) {
        String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
        buildMiscellaneousSection(tripBook, builder, key);
        builder.append(",");
        continue;
      }
      // Same scheme as green tax: the property named after the "." is read from
      // FuelSurchargeDetail, and "-" is written when the detail is missing or not applicable.
      if (column.getKey().contains(fuelSurchargeDetail)) {
        FuelSurchargeDetail fuelSurchargeDetail = tripBook.getFuelSurchargeDetail();
        if (fuelSurchargeDetail != null && fuelSurchargeDetail.getApplicability()) {
          String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
          try {
            PropertyDescriptor pd = new PropertyDescriptor(key, FuelSurchargeDetail.class);
            builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(getObjectValue(pd, fuelSurchargeDetail, key))));
          } catch (Exception e) {
            log.error("Exception occoured e - {}", e);
          }
        } else {
          builder.append("-");
        }
        builder.append(",");
        continue;
      }
      // No applicability check here. If freightDetail is null, getObjectValue's invoke fails and
      // throws PrimeBillingException; the catch below logs it and the cell stays empty.
      if (column.getKey().contains(freightDetail)) {
        FreightDetail freightDetail = tripBook.getFreightDetail();
        String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
        try {
          PropertyDescriptor pd = new PropertyDescriptor(key, FreightDetail.class);
          builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(getObjectValue(pd, freightDetail, key))));
        } catch (Exception e) {
          log.error("Exception occoured e - {}", e);
        }
        builder.append(",");
        continue;
      }
      // Matches details by the field name after the prefix. If several non-empty details share
      // that name, their values are appended back to back in the same cell.
      if (column.getKey().contains(clientCustomFieldkeyPrefix)) {
        List<ClientCustomFieldDetail> clientCustomFields = tripBook.getClientCustomFieldDetails();
        String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
        for (ClientCustomFieldDetail detail : clientCustomFields) {
          if (detail.getFieldName().equals(key) && !StringUtils.isEmpty(detail.getFieldValue())) {
            builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(detail.getFieldValue())));
          }
        }
        builder.append(",");
        continue;
      }
      if (column.getKey().contains(clientPodFieldKeyPrefix)) {
        List<PodCustomFieldDetail> podCustomFields = tripBook.getPodCustomFieldDetails();
        String key = column.getKey().substring(column.getKey().indexOf(prefixFieldSeperator) + 1);
        for (PodCustomFieldDetail detail : podCustomFields) {
          if (detail.getFieldName().equals(key) && !StringUtils.isEmpty(detail.getFieldValue())) {
            builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(detail.getFieldValue())));
          }
        }
        builder.append(",");
        continue;
      }
      // An unrecognised key still emits an empty cell, so later columns stay aligned with the
      // header.
      log.error("[ERROR] Unknown field {}", column.getKey());
      builder.append(",");
    }
    String row = builder.substring(0, builder.length() - 1);
    return row + "\n";
  }

  /**
   * Appends nothing for an unknown key; the caller adds the separator itself.
   */
  private void buildMiscellaneousSection(TripBook tripBook, StringBuilder builder, String key) {
    switch (key) {
      case miscellaneousSectionGrNumber: {
        extractGrNumber(tripBook, builder);
        break;
      }
      case miscellaneousSectionTouchpoints: {
        extractTouchpoints(tripBook, builder);
        break;
      }
      case miscellaneousSectionLrDate: {
        extractLrDate(tripBook, builder);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Emits one cell per default-template label, in header order. Both "Fuel Adjustment" positions
   * hit the same case, so they get the same value.
   */
  private String getDortavikAnnexureDataRow(TripBook tripBook) {

    // The default-template labels contain no commas, so joining and splitting recovers them in
    // order. This order must stay identical to getHeaderRow and buildDortavikCustomColumns. "Fuel
    // Adjustment" appears twice, and the switch fills both positions with the same value.
    List<String> headers = Arrays.asList(String.join(",", dortavikTripNo,
        dortavikVehicleNo, dortavikVehicleType, dortavikLRNo, dortavikOriginCity, dortavikTouchPoints,
        dortavikDestinationCity, dortavikTripStartDate, dortavikDeliveryDate, dortavikFreightCharges,
        dortavikFuelAdjustment, dortavikLoadingCharges, dortavikUnloadingCharges, dortavikLoadingDetention,
        dortavikUnloadingDetention, dortavikMultiplePickupDeliveryCharge, dortavikGreenTax, dortavikIncidentalCharges,
        dortavikOtherCharges, dortavikTotalInvoiceAmount, dortavikBaseDieselRate, dortavikBillingDieselRate,
        dortavikPercentageChange, dortavikFuelAdjustment).split(","));

    StringBuilder builder = new StringBuilder();

    for (String header : headers) {
      switch (header) {
        case dortavikSNo: {
          builder.append("#")
              .append(",");
          break;
        }
        case dortavikTripNo: {
          builder.append(tripBook.getJourneyId())
              .append(",");
          break;
        }
        case dortavikVehicleNo: {
          builder.append(StringUtils.esacapeNull(tripBook.getVehicleNumber()))
              .append(",");
          break;
        }
        case dortavikVehicleType: {
          // The stored vehicle type is a code, and tripBookService turns it into a display name.
          builder.append(StringUtils.esacapeNull(tripBookService.getVehicleName(tripBook.getVehicleType())));
          builder.append(",");
          break;
        }
        case dortavikLRNo: {
          // The LR No. column is filled from the GR_NUMBER miscellaneous detail.
          extractGrNumber(tripBook, builder);
          builder.append(",");
          break;
        }
        case dortavikOriginCity: {
          // Shows the city name from the startup map, or the raw code when the map has no entry.
          builder.append(StringUtils.esacapeNull(getCityNameByCode(tripBook.getOriginCity())))
              .append(",");
          break;
        }
        case dortavikDestinationCity: {
          builder.append(StringUtils.esacapeNull(getCityNameByCode(tripBook.getDestinationCity())))
              .append(",");
          break;
        }
        case dortavikTouchPoints: {
          extractTouchpoints(tripBook, builder);
          builder.append(",");
          break;
        }
        case dortavikTripStartDate: {
          // The departure instant is shifted to Asia/Kolkata before formatting, so the calendar
          // day matches local time. A missing timestamp gives an empty cell.
          builder.append(tripBook.getDepartureTimestamp() != null ? tripBook.getDepartureTimestamp()
              .withZone(DateTimeZone.forID("Asia/Kolkata")).toString(DATE_FORMAT) : "")
              .append(",");
          break;
        }
        case dortavikDeliveryDate: {
          builder.append(tripBook.getArrivalTimestamp() != null ? tripBook.getArrivalTimestamp()
              .withZone(DateTimeZone.forID("Asia/Kolkata")).toString(DATE_FORMAT) : "")
              .append(",");
          break;
        }
        case dortavikFreightCharges: {
          // The freight charge is appended unescaped; a missing detail or charge gives an empty
          // cell.
          if (tripBook.getFreightDetail() != null) {
            builder.append(tripBook.getFreightDetail().getFreightCharge() != null ?
                tripBook.getFreightDetail().getFreightCharge() : "");
          }
          builder.append(",");
          break;
        }
        case dortavikLoadingCharges: {
          builder.append(getLoadingCharges(tripBook.getLoadingUnloadingDetails()).toString())
              .append(",");
          break;
        }
        case dortavikUnloadingCharges: {
          builder.append(getUnloadingCharges(tripBook.getLoadingUnloadingDetails()).toString())
              .append(",");
          break;
        }
        // An empty or null detention list leaves the cell blank. A non-empty list with no
        // applicable LOADING entries writes "0". Entries of 300 and 200, both applicable and
        // LOADING, give "500".
        case dortavikLoadingDetention: {
          if (!CollectionUtils.isEmpty(tripBook.getTripDetentionDetails())) {
            BigDecimal total = BigDecimal.ZERO;
            for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
              if (tripDetentionDetail.getDetentionChargeApplicability()
                  && tripDetentionDetail.getActualDetentionCharges() != null
                  && tripDetentionDetail.getCwhType().equals(ClientWarehouseType.LOADING)) {
                total = total.add(tripDetentionDetail.getActualDetentionCharges());
              }
            }
            builder.append(total.toString());
          }
          builder.append(",");
          break;
        }
        case dortavikUnloadingDetention: {
          if (!CollectionUtils.isEmpty(tripBook.getTripDetentionDetails())) {
            BigDecimal total = BigDecimal.ZERO;
            for (TripDetentionDetail tripDetentionDetail : tripBook.getTripDetentionDetails()) {
              if (tripDetentionDetail.getDetentionChargeApplicability()
                  && tripDetentionDetail.getActualDetentionCharges() != null
                  && tripDetentionDetail.getCwhType().equals(ClientWarehouseType.UNLOADING)) {
                  total = total.add(tripDetentionDetail.getActualDetentionCharges());
              }
            }
            builder.append(total.toString());
          }
          builder.append(",");
          break;
        }
        // Writes "-" when the detail is missing, not applicable, or has a null charge.
        case dortavikMultiplePickupDeliveryCharge: {
          if(tripBook.getMultiplePickupDeliveryDetail() != null && tripBook.getMultiplePickupDeliveryDetail().
              getMultiplePickupDeliveryChargeApplicability()) {
            builder.append(tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() != null ?
                tripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge() : "-");
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        case dortavikGreenTax: {
          if (tripBook.getGreenTaxDetail() != null && tripBook.getGreenTaxDetail().getGreenTaxApplicability()) {
            builder.append(tripBook.getGreenTaxDetail().getCharges() != null ?
                tripBook.getGreenTaxDetail().getCharges() : "-");
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        case dortavikIncidentalCharges: {
          if (!CollectionUtils.isEmpty(tripBook.getIncidentalChargeDetails())) {
            BigDecimal total = BigDecimal.ZERO;
            for (IncidentalChargeDetail incidentalChargeDetail : tripBook.getIncidentalChargeDetails()) {
              if (incidentalChargeDetail.getCharges() != null) {
                total = total.add(incidentalChargeDetail.getCharges());
              }
            }
            builder.append(total.toString());
          }
          builder.append(",");
          break;
        }
        case dortavikOtherCharges: {
          if (!CollectionUtils.isEmpty(tripBook.getOtherChargeDetails())) {
          BigDecimal total = BigDecimal.ZERO;
            for (OtherChargeDetail otherChargeDetail : tripBook.getOtherChargeDetails()) {
              if (otherChargeDetail.getCharges() != null) {
                total = total.add(otherChargeDetail.getCharges());
              }
            }
            builder.append(total.toString());
          }
          builder.append(",");
          break;
        }
        // Appended through append(Object), so a null total prints "null".
        case dortavikTotalInvoiceAmount: {
          builder.append(tripBook.getTotalCharges())
              .append(",");
          break;
        }
        case dortavikBaseDieselRate: {
          if (tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability()) {
            builder.append(tripBook.getFuelSurchargeDetail().getBaseDieselRate() != null
                ? tripBook.getFuelSurchargeDetail().getBaseDieselRate() : "-");
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        case dortavikBillingDieselRate: {
          if (tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability()) {
            builder.append(tripBook.getFuelSurchargeDetail().getBillingDieselRate() != null
                ? tripBook.getFuelSurchargeDetail().getBillingDieselRate() : "-");
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        // Percent = difference / base, rounded half-up to 4 decimals, then times 100. A difference
        // of 4.50 on a base of 90.00 gives 0.0500, written as "5.0000". A zero base makes divide
        // throw ArithmeticException, which is not caught here.
        case dortavikPercentageChange: {
          if (tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability()
              && tripBook.getFuelSurchargeDetail().getBaseDieselRate() != null
              && tripBook.getFuelSurchargeDetail().getDieselRateDifference() != null) {
            BigDecimal rateDiff = tripBook.getFuelSurchargeDetail().getDieselRateDifference();
            BigDecimal baseRate = tripBook.getFuelSurchargeDetail().getBaseDieselRate();
            builder.append(rateDiff.divide(baseRate, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)));
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        // Unlike the other fuel columns, this one also needs a non-null rate difference; without
        // it the cell is "-".
        case dortavikFuelAdjustment: {
          if (tripBook.getFuelSurchargeDetail() != null && tripBook.getFuelSurchargeDetail().getApplicability()
          && tripBook.getFuelSurchargeDetail().getDieselRateDifference() != null) {
            builder.append(tripBook.getFuelSurchargeDetail().getFuelSurcharge() != null
                ? tripBook.getFuelSurchargeDetail().getFuelSurcharge() : "-");
          } else {
            builder.append("-");
          }
          builder.append(",");
          break;
        }
        default:
          break;
      }
    }
    // The label list is never empty, so there is always a trailing comma to remove.
    String row = builder.substring(0, builder.length() - 1);
    return row + "\n";
  }

  /**
   * Takes the text between the first and last hyphen of the contract route. "DEL-JAI-AGR-BOM"
   * gives "JAI-AGR". With one hyphen or none, the two indexes are equal and nothing is appended.
   * The result is not CSV-escaped.
   */
  private void extractTouchpoints(TripBook tripBook, StringBuilder builder) {
    if (tripBook.getContractRoute() != null && tripBook.getContractRoute().lastIndexOf("-")
        > tripBook.getContractRoute().indexOf("-")) {
      builder.append(tripBook.getContractRoute().substring(tripBook.getContractRoute().indexOf("-") + 1,
          tripBook.getContractRoute().lastIndexOf("-")));
    }
  }

  /**
   * Appends every non-empty GR_NUMBER value, CSV-escaped; several matching details are
   * concatenated without a separator.
   */
  private void extractGrNumber(TripBook tripBook, StringBuilder builder) {
    if (!CollectionUtils.isEmpty(tripBook.getMiscellaneousDetails())) {
      for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {
        if ("GR_NUMBER".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
          builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(detail.getFieldValue())));
        }
      }
    }
  }

  /**
   * Each non-empty LR_DATE value is a comma-separated list of epoch-millisecond values, passed on
   * for formatting.
   */
  private void extractLrDate(TripBook tripBook, StringBuilder builder) {
    if (!CollectionUtils.isEmpty(tripBook.getMiscellaneousDetails())) {
      for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {
        if ("LR_DATE".equals(detail.getFieldName()) && !StringUtils.isEmpty(detail.getFieldValue())) {
          String commaSepDates = detail.getFieldValue();
          doExtractDates(commaSepDates, builder);
        }
      }
    }
  }

  /**
   * Converts each non-blank part to a dd/MM/yyyy date in Asia/Kolkata. Two values become "d1,d2",
   * which escapeCsv quotes because of the comma. A non-numeric part, or parts that are all blank
   * (the empty substring throws), is caught and logged, and nothing is appended for this value.
   */
  private void doExtractDates(String commaSepDates, StringBuilder builder) {
    if (StringUtils.isBlank(commaSepDates)) {
      return;
    }
    try {
      StringBuilder localBuilder = new StringBuilder();
      for (String date : commaSepDates.split(",")) {
        if (StringUtils.isNotBlank(date)) {
          DateTime dateTime = new DateTime(new Long(date));
          localBuilder.append(dateTime.withZone(DateTimeZone.forID("Asia/Kolkata"))
              .toString(DATE_FORMAT)).append(",");
        }
      }
      String formattedDates = localBuilder.toString().substring(0, localBuilder.toString().length() - 1);
      builder.append(StringUtils.esacapeNull(StringEscapeUtils.escapeCsv(formattedDates)));
    } catch (Exception e) {
      log.error("Failed to parse lr date in annexure. Error - {}", e);
    }
  }

  /**
   * Returns the code itself when the map has no entry, including a null code.
   */
  private String getCityNameByCode(String code) {
    if (cityMap.containsKey(code)) {
      return cityMap.get(code).getName();
    }
    return code;
  }

  /**
   * Lists active templates for the client under the current business context, which must not be
   * null. The default entry is always appended last, so the list is never empty.
   */
  @Override
  public List<AnnexureLiteDTO> getClientAnnexuresLite(String clientCode) {
    List<ClientAnnexureTemplate> cat =
        clientAnnexureRepository.findByClientCodeAndServiceTypeAndIsActiveIsTrue(clientCode,
        UserContext.current().getBusinessContext().name());
    List<AnnexureLiteDTO> dtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(cat)) {
      dtos.addAll(cat.stream().map(this::convertLite).collect(Collectors.toList()));
    }
    dtos.add(buildDortavikCustomLiteDTO());
    return dtos;
  }

  /**
   * The downloaded file holds only the header row, encoded with the platform default charset and
   * named after the annexure code.
   */
  @Override
  public ResponseEntity<byte[]> downloadClientAnnexure(String annexureCode) {

    return staticFilesService.flushBytes(getHeaderRow(annexureCode).getBytes(),
        annexureCode + ".csv");
  }

  private boolean isStaticField(String name) {
    return staticTripFields.contains(name);
  }

  /**
   * Copies only the columns; generateSourceAnnexure sets the client code and service type
   * afterwards.
   */
  private AnnexureDTO convert(SourceAnnexureTemplate sat) {
    AnnexureDTO dto = new AnnexureDTO();
    dto.setColumns(sat.getColumns());
    return dto;
  }

  /**
   * Stored templates are marked custom; the default lite entry is marked not custom.
   */
  private AnnexureLiteDTO convertLite(ClientAnnexureTemplate cat) {
    AnnexureLiteDTO dto = new AnnexureLiteDTO();
    dto.setCode(cat.getCode());
    dto.setName(cat.getName());
    dto.setCreatedTimestamp(cat.getCreated());
    dto.setCustom(true);
    return dto;
  }

  private AnnexureDTO convertCustomAnnexure(ClientAnnexureTemplate cat) {
    AnnexureDTO dto = new AnnexureDTO();
    dto.setColumns(cat.getColumns());
    dto.setClientCode(cat.getClientCode());
    dto.setName(cat.getName());
    dto.setCustom(true);
    dto.setCode(cat.getCode());
    dto.setCreated(cat.getCreated());
    dto.setServiceType(cat.getServiceType());
    return dto;
  }

  /**
   * Without a business context, every active template of the client is returned whatever its
   * service type. The default template DTO is always appended last.
   */
  @Override
  public List<AnnexureDTO> getClientAnnexures(String clientCode) {

    List<ClientAnnexureTemplate> clientAnnexureTemplates;
    if (UserContext.current().getBusinessContext() == null) {
      clientAnnexureTemplates = clientAnnexureRepository.findByClientCodeAndIsActiveIsTrue(clientCode);
    } else {
      String serviceType = UserContext.current().getBusinessContext().name();
      clientAnnexureTemplates =
          clientAnnexureRepository.findByClientCodeAndServiceTypeAndIsActiveIsTrue(clientCode, serviceType);
    }
    List<AnnexureDTO> dtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(clientAnnexureTemplates)) {
      dtos.addAll(clientAnnexureTemplates.stream().map(this::convertCustomAnnexure).collect(Collectors.toList()));
    }
    dtos.add(buildDortavikCustomDTO());
    return dtos;
  }

  /**
   * The code set here is the one getHeaderRow and getAnnexureDataRow test for. The DTO carries no
   * client code or service type.
   */
  private AnnexureDTO buildDortavikCustomDTO() {
    AnnexureDTO dto = new AnnexureDTO();
    dto.setName("Northwind Default Template");
    dto.setCode("DORTAVIK_DEFAULT_TEMPLATE");
    dto.setColumns(buildDortavikCustomColumns());
    return dto;
  }

  private AnnexureLiteDTO buildDortavikCustomLiteDTO() {
    AnnexureLiteDTO dto = new AnnexureLiteDTO();
    dto.setName("Northwind Default Template");
    dto.setCode("DORTAVIK_DEFAULT_TEMPLATE");
    dto.setCustom(false);
    return dto;
  }

  /**
   * Each label becomes a column whose key and display key are both the label: 24 columns, with
   * "Fuel Adjustment" appearing twice.
   */
  private List<AnnexureColumn> buildDortavikCustomColumns() {

    List<AnnexureColumn> columns = new ArrayList<>();
    int i = 1;
    for (String s : String.join(",", dortavikTripNo, dortavikVehicleNo, dortavikVehicleType,
        dortavikLRNo, dortavikOriginCity, dortavikTouchPoints, dortavikDestinationCity, dortavikTripStartDate,
        dortavikDeliveryDate, dortavikFreightCharges, dortavikFuelAdjustment, dortavikLoadingCharges, dortavikUnloadingCharges,
        dortavikLoadingDetention, dortavikUnloadingDetention, dortavikMultiplePickupDeliveryCharge, dortavikGreenTax, dortavikIncidentalCharges,
        dortavikOtherCharges, dortavikTotalInvoiceAmount, dortavikBaseDieselRate, dortavikBillingDieselRate,
        dortavikPercentageChange, dortavikFuelAdjustment).split(","))
    {
      AnnexureColumn column = new AnnexureColumn();
      column.setKey(s);
      column.setDisplayKey(s);
      columns.add(column);
    }
    return columns;
  }

  /**
   * Adds one amount per detail that is applicable for loading and has activity LOADING. FIXED adds
   * fixedCharges; any other charge type, including null, adds podCharges. A FIXED 500 and a POD
   * 300 give 800. A null or empty list gives zero.
   */
  private BigDecimal getLoadingCharges(List<LoadingUnloadingDetail> loadingUnloadingDetails) {
    BigDecimal total = BigDecimal.ZERO;
    if (!CollectionUtils.isEmpty(loadingUnloadingDetails)) {
      for (LoadingUnloadingDetail loadingUnloadingDetail : loadingUnloadingDetails) {
        if (loadingUnloadingDetail.getLoadingChargeApplicability()
            && loadingUnloadingDetail.getActivityType().equals(ClientWarehouseActivityType.LOADING)) {
          if (LoadingUnloadingChargeType.FIXED.equals(loadingUnloadingDetail.getLoadingChargeType())) {
            total = total.add(loadingUnloadingDetail.getFixedCharges());
          } else {
            total = total.add(loadingUnloadingDetail.getPodCharges());
          }
        }
      }
    }
    return total;
  }

  /**
   * Mirrors getLoadingCharges with the unloading flag and charge type. The constant-first
   * comparison skips a detail whose activity type is null.
   */
  private BigDecimal getUnloadingCharges(List<LoadingUnloadingDetail> loadingUnloadingDetails) {
    BigDecimal total = BigDecimal.ZERO;
    if (!CollectionUtils.isEmpty(loadingUnloadingDetails)) {
      for (LoadingUnloadingDetail loadingUnloadingDetail : loadingUnloadingDetails) {
        if (loadingUnloadingDetail.getUnloadingChargeApplicability()
            && ClientWarehouseActivityType.UNLOADING.equals(loadingUnloadingDetail.getActivityType())) {
          if (LoadingUnloadingChargeType.FIXED.equals(loadingUnloadingDetail.getUnloadingChargeType())) {
            total = total.add(loadingUnloadingDetail.getFixedCharges());
          } else {
            total = total.add(loadingUnloadingDetail.getPodCharges());
          }
        }
      }
    }
    return total;
  }

  /**
   * Resolution order: exclusion keys go to handleExclusion; enums use their getStr method;
   * DateTime values become Asia/Kolkata dates; anything else, or a null from those steps, uses the
   * getter's toString. An enum without getStr makes getMethod throw, which is logged at info, and
   * the enum's toString is used. A null value becomes "". Other failures are rethrown as
   * PrimeBillingException.
   */
  private <T> String getObjectValue(PropertyDescriptor pd, T parentObject, String key) {
    try {
      Object value = null;
      if (exclusionTripFields.contains(key)) {
        return handleExclusion(pd, parentObject, key);
      }
      if (pd.getPropertyType().isEnum()) {
        try {
          Method getStrMethod = pd.getPropertyType().getMethod("getStr");
          if (getStrMethod != null && pd.getReadMethod().invoke(parentObject) != null) {
            value = getStrMethod.invoke(pd.getReadMethod().invoke(parentObject));
          }
        } catch (Exception e) {
          log.info("No method {} found for field: {}", "getStr", key);
        }
      } else if (pd.getPropertyType().equals(DateTime.class)) {
        value = extractDateInIST(pd, parentObject, key, value);
      }
      if (value == null) {
        value = pd.getReadMethod().invoke(parentObject);
      }
      return value != null ? value.toString() : "";
    } catch (Exception e) {
      log.error("Exception occoured while preparing field map. Error - {}", e);
      throw new PrimeBillingException(e.getMessage());
    }
  }

  /**
   * Calls withZone and toString(pattern) reflectively on the property type. If the getter returns
   * null or either method is missing, the incoming value is returned unchanged.
   */
  private <T> Object extractDateInIST(PropertyDescriptor pd, T parentObject, String key, Object value) {
    try {
      Method dateToString = pd.getPropertyType().getMethod("toString", String.class);
      Method dateSetZone = pd.getPropertyType().getMethod("withZone", DateTimeZone.class);
      if (dateToString != null && dateSetZone != null && pd.getReadMethod().invoke(parentObject) != null) {
        value = dateToString.invoke(dateSetZone.invoke(pd.getReadMethod().invoke(parentObject),
            DateTimeZone.forID("Asia/Kolkata")), DATE_FORMAT);
      }
    } catch (Exception e) {
      log.info("No method {} found for field: {}", "toString", key);
    }
    return value;
  }

  /**
   * Returns "" for a null property, for exclusion keys that match no branch below, and whenever an
   * exception occurs. Exceptions are logged, not rethrown.
   */
  private <T> String handleExclusion(PropertyDescriptor pd, T parentObject, String key) {
    try {
      if (pd.getReadMethod().invoke(parentObject) == null) {
        return "";
      }
      // The value holds comma-separated epoch milliseconds, and each one becomes a dd/MM/yyyy date
      // in Asia/Kolkata. Every caller passes the joined result through escapeCsv, which quotes it
      // when there are several dates.
      if (billingDieselRateDateKey.equals(key)) {

        Object o = pd.getReadMethod().invoke(parentObject);
        if (o != null) {
          List<String> dateList = Arrays.asList(o.toString().split(","));
          List<String> dateDisplayList = new ArrayList<>();
          for (String date : dateList) {
            dateDisplayList.add(new DateTime(Long.parseLong(date))
                .withZone(DateTimeZone.forID("Asia/Kolkata")).toString(DATE_FORMAT));
          }
          return Strings.join(dateDisplayList, ',');
        }
        return "";

      } else if (originCityKey.equals(key) || destinationCityKey.equals(key)) {
        // Stored city codes are shown as names through the startup map.
        return getCityNameByCode(pd.getReadMethod().invoke(parentObject).toString());
      } else if (vehicleTypeKey.equals(key)) {
        return tripBookService.getVehicleName(pd.getReadMethod().invoke(parentObject).toString());
      } else if (chargeBasisKey.equals(key) && parentObject instanceof FreightDetail) {
        FreightDetail detail = (FreightDetail) parentObject;
        if (ChargeBasis.CUSTOM.equals(detail.getChargeBasis())) {
          return detail.getCustomChargeBasis();
        }
        return detail.getChargeBasis() != null ? detail.getChargeBasis().getStr() : null;
      }

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      log.info("Error handling annexure exception cases: {}", e.getMessage());
    }
    return "";
  }
}
