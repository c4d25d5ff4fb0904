package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.finance.utils.EncryptionUtils;
import com.dortavik.prime.billing.client.InvoiceServiceClient;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.dto.GstRuleApplicabilityDto;
import com.dortavik.prime.billing.dto.RuleApplicabilityWrapper;
import com.dortavik.prime.billing.dto.RuleInputDto;
import com.dortavik.prime.billing.entity.mysql.FailedTripBook;
import com.dortavik.prime.billing.enums.RouteTagSource;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.helper.dto.RuleApplicabilityHelper;
import com.dortavik.prime.billing.repository.mysql.FailedTripBookRepository;
import com.dortavik.prime.billing.service.RouteTagHistoryService;
import com.dortavik.prime.billing.service.split.SplitRelationService;
import com.dortavik.prime.billing.utils.Constants;
import java.util.LinkedHashMap;
import java.util.Objects;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Value;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.prime.billing.cache.ICacheFactory;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.dao.TripBookDao;
import com.dortavik.prime.billing.dto.ContractProcessedDetailDto;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.DetentionSlabDto;
import com.dortavik.prime.billing.dto.ExcludeUnexcludeTBDto;
import com.dortavik.prime.billing.dto.FieldPropertyDto;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.tripbook.ClientCustomFieldDto;
import com.dortavik.prime.billing.dto.tripbook.CustomClientFieldDetailDto;
import com.dortavik.prime.billing.dto.tripbook.CustomPodFieldDetailDto;
import com.dortavik.prime.billing.dto.tripbook.DetentionChargeDetailDto;
import com.dortavik.prime.billing.dto.tripbook.DetentionChargeDto;
import com.dortavik.prime.billing.dto.tripbook.DocumentDetailDto;
import com.dortavik.prime.billing.dto.tripbook.FreightDetailDto;
import com.dortavik.prime.billing.dto.tripbook.FuelSurchargeDetailDto;
import com.dortavik.prime.billing.dto.tripbook.GreenTaxDetailDto;
import com.dortavik.prime.billing.dto.tripbook.IncidentalChargeDetailDto;
import com.dortavik.prime.billing.dto.tripbook.IncidentalChargeDto;
import com.dortavik.prime.billing.dto.tripbook.LoadingUnloadingChargeDetailDto;
import com.dortavik.prime.billing.dto.tripbook.LoadingUnloadingChargeDto;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedCwhInfo;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedTripBookDto;
import com.dortavik.prime.billing.dto.tripbook.MiscellaneousDetailDto;
import com.dortavik.prime.billing.dto.tripbook.MultiplePickupDeliveryDetailDto;
import com.dortavik.prime.billing.dto.tripbook.OtherChargeDetailDto;
import com.dortavik.prime.billing.dto.tripbook.OtherChargeDto;
import com.dortavik.prime.billing.dto.tripbook.PodCustomFieldDto;
import com.dortavik.prime.billing.dto.tripbook.ScannedDocumentDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookAnnexureDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MergedTripBook;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.EmailType;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSource;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.MergedTripBookRepository;
import com.dortavik.prime.billing.repository.mysql.TripBookRepository;
import com.dortavik.prime.billing.service.CwhOperatingHoursService;
import com.dortavik.prime.billing.service.EmailTrackingService;
import com.dortavik.prime.billing.service.TripBookCmsService;
import com.dortavik.prime.billing.service.TripBookService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Holds no per-request state of its own: mutable state lives in the TripBook entities passed in
 * and in the repositories. Methods that change an entity without saving it rely on the caller to
 * persist the change inside a transaction.
 */
@Slf4j
@Service
public class TripBookServiceImpl implements TripBookService {

  /**
   * Finder methods named with IsActiveIsTrue leave out soft-deleted rows, so a trip book
   * deactivated by deleteTripBookOnTripDelete disappears from those lookups.
   */
  @Autowired private TripBookRepository tripBookRepository;

  /**
   * Each row pairs a forward trip book id with a return trip book id; getMergedTripBooks reads the
   * pairs from both sides.
   */
  @Autowired private MergedTripBookRepository mergedTripBookRepository;

  /**
   * Criteria queries for filtered counts, pages, id lists and per-status summaries; each takes the
   * same filter arguments in the same order.
   */
  @Autowired private TripBookDao tripBookDao;

  /**
   * Applies processed contract details and CWH code lists to a trip book during creation; its
   * return value replaces the caller's entity reference.
   */
  @Autowired private TripBookCmsService tripBookCmsService;

  /**
   * Fetches full contract route details by business context name and contract route code, and
   * searches attachable routes for failed trips.
   */
  @Autowired private CmsServiceClient cmsServiceClient;

  /**
   * get() with no argument returns vehicle types; get(city) returns city records, and the first
   * record supplies the state code.
   */
  @Autowired private MetaStoreClient metaStoreClient;

  /**
   * The qualifier picks the export service bean for lite trip book exports; here it is used to
   * look up and retry export jobs.
   */
  @Autowired
  @Qualifier("tripBookLiteExportService")
  private ExportService exportService;

  /**
   * Used by preProcessAndSave to schedule the fuel surcharge notification email.
   */
  @Autowired private EmailTrackingService emailTrackingService;

  /**
   * Reports which CWH codes it knows operating hours for; isDetentionDataMissing compares that
   * answer with the applicable codes.
   */
  @Autowired private CwhOperatingHoursService cwhOperatingHoursService;

  /**
   * Holds the vehicle type code to name map; getVehicleName refreshes it on a miss.
   */
  @Autowired private ICacheFactory cacheFactory;

  /**
   * Evaluates GST rule applicability for the billing and mailing addresses of a batch of trip
   * books.
   */
  @Autowired private InvoiceServiceClient invoiceServiceClient;

  /**
   * Maps a child trip book id to its parent id; null results are filtered out by
   * getEditableParentTripIds.
   */
  @Autowired private SplitRelationService splitRelationService;

  @Autowired private FailedTripBookRepository failedTripBookRepository;

  /**
   * Stores ScheduleTask documents built by createTask.
   */
  @Autowired private ScheduleTaskService scheduleTaskService;

  /**
   * Records which source set a journey's contract route code.
   */
  @Autowired private RouteTagHistoryService routeTagHistoryService;

  /**
   * Salt from the invoice.encryption.salt property. It is passed with every address hash to
   * EncryptionUtils.hexEncode before the hash is stored on a trip book.
   */
  @Value("${invoice.encryption.salt}")
  private String encryptionSalt;

  /**
   * Statuses in which a trip book can still be changed.
   */
  private static final List<TripBookStatus> EDITABLE_STATUSES = Arrays.asList(
      TripBookStatus.INCOMPLETE, TripBookStatus.DATA_MISSING, TripBookStatus.UNBILLED,
      TripBookStatus.EXCLUDED);

  /**
   * Handler bean of each scheduled task type created here.
   */
  private static final Map<TaskType, String> TASK_HANDLERS = new HashMap<TaskType, String>() {{
    // createTask looks the handler bean name up here; a task type with no entry gets a null
    // handler class.
    put(TaskType.CMS_CLIENT_ADDRESS_UPDATE, "clientAddressAdditionHandler");
    put(TaskType.INVOICE_CLIENT_SETTING_UPDATE, "invoiceSettingUpdateHandler");
  }};

  /**
   * Wraps the lookup and the conversion in one transaction so that convert reads the entity's
   * child collections and freight detail inside it.
   */
  @Override
  @Transactional
  public TripBookLiteDto getTripBookLiteDto(Long tripBookId) {
    return convert(getTripBookEntryById(tripBookId));
  }

  @Override
  public TripBook getTripBookEntryById(Long tripBookId) {
    // Returns null when no active trip book has the id.
    return tripBookRepository.findByIdAndIsActiveIsTrue(tripBookId);
  }

  @Override
  public List<TripBook> getTripBookEntriesById(List<Long> tripBookIds) {
    // Unknown or inactive ids are left out, so the result can be shorter than the input list.
    return tripBookRepository.findByIdInAndIsActiveIsTrue(tripBookIds);
  }

  @Override
  public List<TripBook> getTripBookEntriesByTripBookStatus(TripBookStatus tripBookStatus) {
    return tripBookRepository.findByTripBookStatusAndIsActiveIsTrue(tripBookStatus);
  }

  @Override
  public TripBook getTripBookEntryByJourneyId(Long journeyId) {
    // Journey ids are stored as text, so the Long becomes its decimal string.
    // Objects.toString(journeyId, null) keeps a null id as null rather than the text "null".
    return getTripBookEntryByJourneyId(Objects.toString(journeyId, null));
  }

  @Override
  public TripBook getTripBookEntryByJourneyId(String journeyId) {
    return tripBookRepository.findByJourneyIdAndIsActiveIsTrue(journeyId);
  }

  @Override
  public TripBook getTripBookEntryByPlanningId(Long planningId) {
    // Planning ids are stored as text as well, with null kept as null.
    return tripBookRepository.findByPlanningIdAndIsActiveIsTrue(Objects.toString(planningId, null));
  }

  @Override
  public List<TripBook> getTripBookEntryByJourneyIdIn(List<Long> journeyIds) {
    // Converted with toStrings, so a null list reaches the repository as null.
    return tripBookRepository.findByJourneyIdInAndIsActiveIsTrue(toStrings(journeyIds));
  }

  @Override
  public void isTripBookEditable(Long tripBookId) {
    // Looks the trip book up first, so an unknown or inactive id fails the check the same way a
    // billed one does.
    isTripBookEditable(tripBookRepository.findByIdAndIsActiveIsTrue(tripBookId));
  }

  @Override
  public void isTripBookEditable(TripBook tripBook) {
    // Passes only for a non-null trip book outside BILLED and BILLING_IN_PROGRESS. EXCLUDED or
    // UNBILLED pass; null raises the same BAD_REQUEST error as a billed trip book.
    if (tripBook != null
        && !TripBookStatus.BILLING_IN_PROGRESS.equals(tripBook.getTripBookStatus())
        && !TripBookStatus.BILLED.equals(tripBook.getTripBookStatus())) {
      return;
    } else {
      throw new PrimeBillingException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "BILLED/ BILLING IN PROGRESS trip books cannot be updated");
    }
  }

  /**
   * Builds the list-view row for one trip book. It copies the header fields, resolves the vehicle
   * type name through the cache, and tallies applicable field properties per section into the
   * "POD", "CF", "S" and "H" score strings. The freight detail and the completion score are
   * dereferenced, so both must be set.
   */
  private TripBookLiteDto convert(final TripBook tripBook) {
    // The completion score is rounded to two places half-up for display: 0.666 becomes 0.67 and
    // 0.125 becomes 0.13.
    TripBookLiteDto tripBookDto =
        TripBookLiteDto.builder()
            .id(tripBook.getId())
            .journeyId(tripBook.getJourneyId())
            .tripCode(tripBook.getTripCode())
            .tripClientCode(tripBook.getTripClientCode())
            .parentCode(tripBook.getParentCode())
            .clientName(tripBook.getClientName())
            .routeType(tripBook.getRouteType())
            .freightType(tripBook.getFreightType())
            .tripStatus(tripBook.getTripStatus())
            .tripBookStatus(tripBook.getTripBookStatus())
            .departureTimestamp(tripBook.getDepartureTimestamp())
            .arrivalTimestamp(tripBook.getArrivalTimestamp())
            .clientRoute(tripBook.getClientRoute())
            .dortavikRoute(tripBook.getDortavikRoute())
            .contractRoute(tripBook.getContractRoute())
            .tripContractRoute(tripBook.buildTripContractRoute())
            .vehicleNumber(tripBook.getVehicleNumber())
            .vehicleType(getVehicleName(tripBook.getVehicleType()))
            .contractCode(tripBook.getContractCode())
            .contractRouteCode(tripBook.getContractRouteCode())
            .serviceType(tripBook.getServiceType())
            .originCity(tripBook.getOriginCity())
            .destinationCity(tripBook.getDestinationCity())
            .totalCharges(tripBook.getTotalCharges())
            .completionScore(
                BigDecimal.valueOf(tripBook.getCompletionScore().doubleValue())
                        .setScale(2, RoundingMode.HALF_UP)
                        .doubleValue())
            .build();

    // Freight and non-freight charges are split out only when a freight charge exists: a total of
    // 1500 with freight 1000 gives non-freight 500. Without a freight charge both stay unset.
    if (tripBook.getFreightDetail().getFreightCharge() != null) {
      tripBookDto.setFreightCharges(tripBook.getFreightDetail().getFreightCharge());
      tripBookDto.setNonFreightCharges(
          tripBook.getTotalCharges().subtract(tripBook.getFreightDetail().getFreightCharge()));
    }

    // Tallies for the four score strings; only properties marked applicable are counted.
    Integer receivedPodFields = 0,
        requiredPodFields = 0,
        receivedClientFields = 0,
        requiredClientFields = 0,
        uploadedDocuments = 0,
        receivedDocuments = 0,
        requiredSoftCopyDocs = 0,
        requiredHardCopyDocs = 0;
    List<TripBookFieldProperty> properties = tripBook.getTripBookFieldProperties();
    for (TripBookFieldProperty property : properties) {
      if (FieldPropertySection.CLIENT_FIELD_SECTION
          .getSectionName()
          .equals(property.getSection())) {
        // An applicable client field adds one to required and, when filled, one to received. Three
        // applicable fields with two filled give "CF: 2/3".
        if (property.getIsApplicable()) {
          if (property.getIsValueFilled()) receivedClientFields++;
          requiredClientFields++;
        }
      } else if (FieldPropertySection.POD_FIELD_SECTION
          .getSectionName()
          .equals(property.getSection())) {
        if (property.getIsApplicable()) {
          if (property.getIsValueFilled()) receivedPodFields++;
          requiredPodFields++;
        }
      } else if (FieldPropertySection.DOCUMENT_SECTION.getSectionName().equals(property.getSection())
          && property.getIsApplicable()) {
        // Document properties count by type, not by the filled flag. SOFT_COPY adds an upload,
        // HARD_COPY adds a receipt, SOFT_COPY_HARD_COPY adds both, and USER_UPLOADED_DOCUMENT adds
        // an upload and cancels its own hard-copy requirement.
        if (FieldPropertyType.DOCUMENT_SOFT_COPY.equals(property.getPropertyType())) {
          uploadedDocuments++;
        } else if (FieldPropertyType.DOCUMENT_HARD_COPY.equals(property.getPropertyType())) {
          receivedDocuments++;
        } else if (FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY.equals(
            property.getPropertyType())) {
          receivedDocuments++;
          uploadedDocuments++;
        } else if (FieldPropertyType.USER_UPLOADED_DOCUMENT.equals(property.getPropertyType())) {
          uploadedDocuments++;
          // Together with the increment below, this leaves requiredHardCopyDocs unchanged for a
          // user-uploaded document. One such document alone gives "S: 1/1" and "H: 0/0".
          requiredHardCopyDocs--;
        }
        // Every applicable document raises both requirements, whatever its type, including a type
        // matched by none of the branches above.
        requiredSoftCopyDocs++;
        requiredHardCopyDocs++;
      }
    }
    // These strings put a space after the colon and keep the four parts separate, unlike the
    // single "S:x/y, H:x/y" string that getDocumentCompletionRatio builds for the detail view.
    tripBookDto.setPodFieldScore("POD: " + receivedPodFields + "/" + requiredPodFields);
    tripBookDto.setClientFieldScore("CF: " + receivedClientFields + "/" + requiredClientFields);
    tripBookDto.setDocumentSoftCopyScore("S: " + uploadedDocuments + "/" + requiredSoftCopyDocs);
    tripBookDto.setDocumentHardCopyScore("H: " + receivedDocuments + "/" + requiredHardCopyDocs);
    return tripBookDto;
  }

  /**
   * Logs and returns null when the id has no active trip book, rather than throwing. The
   * transaction spans the whole conversion, which walks every child collection of the entity.
   */
  @Override
  @Transactional
  public TripBookDetailDto getTripBookDetailedDto(Long tripBookId) {
    TripBook tripBook = getTripBookEntryById(tripBookId);
    if (tripBook == null) {
      log.info("No tripBook entry exists for tripBookId: {}", tripBookId);
      return null;
    }
    return convertDetailDto(tripBook);
  }

  /**
   * Assembles the detailed view section by section from one entity, and each helper sets its own
   * display value and data-missing flag. Most helpers take the raw property list; detention takes
   * the section-grouped map built from it.
   */
  private TripBookDetailDto convertDetailDto(TripBook tripBook) {
    List<TripBookFieldProperty> properties = tripBook.getTripBookFieldProperties();
    // Groups properties by section and splits detention and loading field names into a name and a
    // CWH key. The same grouping is built again for fieldPropertyMap below, so the two maps are
    // separate instances.
    MultiValueMap<String, FieldPropertyDto> propertyMap = getFieldProperties(properties);
    return TripBookDetailDto.builder()
        .staticTripDetails(convert(tripBook))
        .customClientFieldDetails(
            getCustomFieldDetail(tripBook.getClientCustomFieldDetails(), properties))
        .baseFreightDetails(getFreightDetail(tripBook))
        .fuelSurchargeDetails(getFuelSurchargeDetail(tripBook.getFuelSurchargeDetail()))
        .greenTaxDetails(getGreenTaxDetail(tripBook.getGreenTaxDetail()))
        .incidentalChargeDetails(getIncidentalChargeDetail(tripBook.getIncidentalChargeDetails()))
        .loadingChargeDetails(
            getLoadingUnloadingChargeDetail(
                tripBook.getLoadingUnloadingDetails(), ClientWarehouseType.LOADING, properties))
        .unloadingChargeDetails(
            getLoadingUnloadingChargeDetail(
                tripBook.getLoadingUnloadingDetails(), ClientWarehouseType.UNLOADING, properties))
        .tPLoadingUnloadingChargeDetails(
            getLoadingUnloadingChargeDetail(
                tripBook.getLoadingUnloadingDetails(), ClientWarehouseType.TOUCHING, properties))
        .pickupDeliveryDetails(
            getMultiplePickupDeliveryDetail(tripBook.getMultiplePickupDeliveryDetail()))
        .otherChargeDetails(getOtherChargeDetail(tripBook.getOtherChargeDetails()))
        .customPodFieldDetails(getPodFieldDetail(tripBook.getPodCustomFieldDetails(), properties))
        .documentDetails(getDocumentDetail(tripBook.getScannedDocumentDetails(), properties))
        .detentionChargeDetails(
            getDetentionChargeDetail(tripBook.getTripDetentionDetails(), propertyMap))
        .miscellaneousDetails(
            getMiscellaneousDetailDto(
                tripBook.getMiscellaneousDetails(), tripBook.getTripBookFieldProperties()))
        .fieldPropertyMap(getFieldProperties(properties))
        .build();
  }

  /**
   * Copies each client custom field row. The ratio and the missing flag come from the field
   * properties of the section the DTO reports, not from the rows, so a row without a matching
   * property affects neither.
   */
  private CustomClientFieldDetailDto getCustomFieldDetail(
      List<ClientCustomFieldDetail> customFields, List<TripBookFieldProperty> properties) {
    CustomClientFieldDetailDto dto = new CustomClientFieldDetailDto();
    List<ClientCustomFieldDto> clientFieldDtos = new ArrayList<>();
    for (ClientCustomFieldDetail clientField : customFields) {
      clientFieldDtos.add(
          ClientCustomFieldDto.builder()
              .id(clientField.getId())
              .fieldName(clientField.getFieldName())
              .fieldValue(clientField.getFieldValue())
              .build());
    }
    dto.setClientCustomFieldDtos(clientFieldDtos);
    dto.setValue(getCustomFieldCompletionRatio(properties, dto.getSectionName()));
    dto.setDataMissing(checkCustomFieldDataMissing(properties, dto.getSectionName()));
    return dto;
  }

  /**
   * Without a freight detail the DTO keeps its defaults, and only the display value is set from
   * its freight charge.
   */
  private FreightDetailDto getFreightDetail(TripBook tripBook) {
    FreightDetail freightDetail = tripBook.getFreightDetail();
    FreightDetailDto dto = new FreightDetailDto();
    if (null != freightDetail) {
      dto.setId(freightDetail.getId());
      dto.setContractCode(tripBook.getContractCode());
      dto.setContractRoute(tripBook.getContractRoute());
      dto.setContractRouteCode(tripBook.getContractRouteCode());
      dto.setTripContractRoute(tripBook.buildTripContractRoute());
      // A CUSTOM basis shows the contract's free-text basis and sets isCustom. Any other basis
      // shows its enum name, or null when no basis is set.
      if (ChargeBasis.CUSTOM.equals(freightDetail.getChargeBasis())) {
        dto.setChargeBasis(freightDetail.getCustomChargeBasis());
        dto.setIsCustom(true);
      } else {
        dto.setChargeBasis(
            freightDetail.getChargeBasis() != null ? freightDetail.getChargeBasis().name() : null);
        dto.setIsCustom(false);
      }
      // Quantity and actual weight are rounded to two places half-up for display only: 12.345
      // shows as 12.35, and the entity keeps the unrounded value.
      dto.setChargeBasisQuantity(
          freightDetail.getChargeBasisQuantity() != null
              ? BigDecimal.valueOf(freightDetail.getChargeBasisQuantity().doubleValue())
                  .setScale(2, RoundingMode.HALF_UP)
                  .doubleValue()
              : null);
      dto.setActualWeight(
          freightDetail.getActualWeight() != null
              ? BigDecimal.valueOf(freightDetail.getActualWeight().doubleValue())
                  .setScale(2, RoundingMode.HALF_UP)
                  .doubleValue()
              : null);
      // A missing freight charge shows as zero, so the display value below always has a number to
      // print.
      dto.setFreightCharge(
          null != freightDetail.getFreightCharge()
              ? freightDetail.getFreightCharge()
              : BigDecimal.ZERO);
      dto.setRatePerChargeBasis(freightDetail.getRatePerChargeBasis());
      // Every basis other than PER_TRIP needs a quantity, including a null basis. A null basis
      // with no quantity is flagged as missing; PER_TRIP never is.
      if (!ChargeBasis.PER_TRIP.equals(freightDetail.getChargeBasis())
          && (freightDetail.getChargeBasisQuantity() == null)) dto.setDataMissing(true);
    }
    dto.setValue(dto.getFreightCharge().toString());
    return dto;
  }

  /**
   * A null detail gives an empty DTO. Otherwise the contract settings are always copied, while the
   * amounts are copied only when getApplicability() is true. When it is false, every amount and
   * the display value are zero.
   */
  private FuelSurchargeDetailDto getFuelSurchargeDetail(FuelSurchargeDetail fuelSurchargeDetail) {
    FuelSurchargeDetailDto dto = new FuelSurchargeDetailDto();
    if (null != fuelSurchargeDetail) {
      List<String> applicableCities = new ArrayList<>();
      // Applicable cities are stored as one comma-joined string, so "A,B" becomes ["A", "B"]. An
      // empty or null string gives an empty list.
      if (!StringUtils.isEmpty(fuelSurchargeDetail.getDieselRateApplicableCities())) {
        applicableCities.addAll(
            Arrays.asList(fuelSurchargeDetail.getDieselRateApplicableCities().split(",")));
      }

      dto.setId(fuelSurchargeDetail.getId());
      dto.setFuelSurchargeApplicability(fuelSurchargeDetail.getFuelSurchargeApplicability());
      dto.setClauseType(fuelSurchargeDetail.getClauseType());
      dto.setMileage(fuelSurchargeDetail.getMileage());
      dto.setDieselBaseRateDate(fuelSurchargeDetail.getDieselBaseRateDate());
      dto.setDieselBaseRateDerivation(fuelSurchargeDetail.getDieselBaseRateDerivation());
      dto.setDieselBaseRateType(fuelSurchargeDetail.getDieselBaseRateType());
      dto.setDieselBillingPeriodType(fuelSurchargeDetail.getDieselBillingPeriodType());
      List<DateTime> billingDates = new ArrayList<DateTime>();
      // Billing rate dates are stored as comma-separated epoch milliseconds. Every piece must
      // parse as a long, or Long.parseLong throws NumberFormatException.
      if (fuelSurchargeDetail.getDieselBillingRateDate() != null) {
        for (String date : Arrays.asList(fuelSurchargeDetail.getDieselBillingRateDate().split(","))) {
          billingDates.add(new DateTime(Long.parseLong(date)));
        }
      }
      dto.setDieselBillingRateDate(billingDates);
      dto.setDieselBillingRateDerivation(fuelSurchargeDetail.getDieselBillingRateDerivation());
      dto.setDieselRateApplicableCities(applicableCities);
      dto.setSpecificPeriodDays(fuelSurchargeDetail.getSpecificPeriodDays());
      dto.setDieselRateSource(fuelSurchargeDetail.getDieselRateSource());
      dto.setToleranceApplicability(fuelSurchargeDetail.getToleranceApplicability());
      dto.setToleranceType(fuelSurchargeDetail.getToleranceType());
      dto.setToleranceHit(fuelSurchargeDetail.getToleranceHit());
      dto.setFuelComponent(fuelSurchargeDetail.getFuelComponent());
      // getApplicability() is unboxed here, so it must be set whenever a fuel surcharge detail
      // exists.
      if (fuelSurchargeDetail.getApplicability()) {
        dto.setFuelSurcharge(
            null != fuelSurchargeDetail.getFuelSurcharge()
                ? fuelSurchargeDetail.getFuelSurcharge()
                : BigDecimal.ZERO);
        dto.setDieselBaseRate(fuelSurchargeDetail.getBaseDieselRate());
        dto.setDieselBillingRate(fuelSurchargeDetail.getBillingDieselRate());
        dto.setToleranceAmount(
            null != fuelSurchargeDetail.getToleranceAmount()
                ? fuelSurchargeDetail.getToleranceAmount()
                : BigDecimal.ZERO);
        dto.setDieselRateDifference(fuelSurchargeDetail.getDieselRateDifference());
        dto.setValue(dto.getFuelSurcharge().toString());
      } else {
        dto.setFuelSurcharge(BigDecimal.ZERO);
        dto.setDieselBaseRate(BigDecimal.ZERO);
        dto.setDieselBillingRate(BigDecimal.ZERO);
        dto.setToleranceAmount(BigDecimal.ZERO);
        dto.setDieselRateDifference(BigDecimal.ZERO);
        dto.setValue(BigDecimal.ZERO.toString());
      }
    }
    return dto;
  }

  /**
   * Same shape as the fuel surcharge view. A null detail gives an empty DTO; charges show only
   * while greenTaxApplicability is true, and a null charge shows as zero.
   */
  private GreenTaxDetailDto getGreenTaxDetail(GreenTaxDetail greenTaxDetail) {
    GreenTaxDetailDto dto = new GreenTaxDetailDto();
    if (null != greenTaxDetail) {
      dto.setId(greenTaxDetail.getId());
      dto.setContractApplicability(greenTaxDetail.getContractApplicability());
      dto.setRouteApplicability(greenTaxDetail.getContractRouteApplicability());
      dto.setEntryType(greenTaxDetail.getEntryType());
      if (greenTaxDetail.getGreenTaxApplicability()) {
        dto.setCharges(null != greenTaxDetail.getCharges() ? greenTaxDetail.getCharges() : BigDecimal.ZERO);
        dto.setValue(dto.getCharges().toString());
      } else {
        dto.setCharges(BigDecimal.ZERO);
        dto.setValue(BigDecimal.ZERO.toString());
      }
    }
    return dto;
  }

  /**
   * An empty or null list returns an empty row list with no display value set. Otherwise the
   * display value is the double sum of the charges, with null charges as zero: 100.50 and 200 give
   * "300.5".
   */
  private IncidentalChargeDetailDto getIncidentalChargeDetail(List<IncidentalChargeDetail> incidentalCharges) {
    IncidentalChargeDetailDto dto = new IncidentalChargeDetailDto();
    List<IncidentalChargeDto> incidentalChargeDtos = new ArrayList<>();
    if (CollectionUtils.isEmpty(incidentalCharges)) {
      dto.setIncidentalChargeDtos(incidentalChargeDtos);
      return dto;
    }
    for (IncidentalChargeDetail incidentalCharge : incidentalCharges) {
      incidentalChargeDtos.add(
          IncidentalChargeDto.builder()
              .id(incidentalCharge.getId())
              .chargeName(incidentalCharge.getName())
              .description(incidentalCharge.getDescription())
              .charges(
                  null != incidentalCharge.getCharges() ? incidentalCharge.getCharges() : BigDecimal.ZERO)
              .build());
    }
    dto.setIncidentalChargeDtos(incidentalChargeDtos);
    dto.setValue(
        String.valueOf(
            incidentalChargeDtos.stream().mapToDouble(i -> i.getCharges().doubleValue()).sum()));
    return dto;
  }

  /**
   * Builds one section (loading, unloading or touchpoint) from the shared loading/unloading rows,
   * filtered by cwhType. The section-level applicability pair is read from the first row of the
   * unfiltered list, so all three sections of a trip book show the same pair.
   */
  private LoadingUnloadingChargeDetailDto getLoadingUnloadingChargeDetail(
      List<LoadingUnloadingDetail> loadingUnloadingDetails,
      ClientWarehouseType cwhType,
      List<TripBookFieldProperty> properties) {
    LoadingUnloadingChargeDetailDto detailDto = new LoadingUnloadingChargeDetailDto(cwhType);
    List<LoadingUnloadingChargeDto> loadingUnloadingDetailDtos = new ArrayList<>();
    List<LoadingUnloadingDetail> details =
        loadingUnloadingDetails
            .stream()
            .filter(d -> cwhType.equals(d.getCwhType()))
            .collect(Collectors.toList());
    // The emptiness check is on the unfiltered list. A section with no rows of its own therefore
    // still gets applicability flags when other sections have rows.
    if (!CollectionUtils.isEmpty(loadingUnloadingDetails)) {
      detailDto.setLoadingApplicability(loadingUnloadingDetails.get(0).getLoadingApplicability());
      detailDto.setUnloadingApplicability(loadingUnloadingDetails.get(0).getUnloadingApplicability());
    }
    for (LoadingUnloadingDetail detail : details) {
      // Whether a row bills depends on its activity: a LOADING activity reads the loading charge
      // flag, and any other activity reads the unloading one.
      boolean chargeApplicable = true;
      if (ClientWarehouseActivityType.LOADING.equals(detail.getActivityType())) {
        chargeApplicable = detail.getLoadingChargeApplicability();
      } else {
        chargeApplicable = detail.getUnloadingChargeApplicability();
      }
      // For LOADING and UNLOADING warehouses, the shown applicability and charge type follow the
      // warehouse type. TOUCHING gets null here and is filled in below from the activity type.
      LoadingUnloadingChargeDto dto =
          LoadingUnloadingChargeDto.builder()
              .id(detail.getId())
              .cwhCode(detail.getCwhCode())
              .cwhType(detail.getCwhType())
              .activityType(detail.getActivityType())
              .chargeApplicability(
                  ClientWarehouseType.LOADING.equals(detail.getCwhType())
                      ? detail.getLoadingApplicability()
                      : ClientWarehouseType.UNLOADING.equals(detail.getCwhType())
                          ? detail.getUnloadingApplicability()
                          : null)
              .chargeType(
                  ClientWarehouseType.LOADING.equals(detail.getCwhType())
                      ? detail.getLoadingChargeType()
                      : ClientWarehouseType.UNLOADING.equals(detail.getCwhType())
                          ? detail.getUnloadingChargeType()
                          : null)
              .uomType(detail.getUomType())
              .uomQuantity(
                  detail.getUomQuantity() != null
                      ? BigDecimal.valueOf(detail.getUomQuantity().doubleValue())
                          .setScale(2, RoundingMode.HALF_UP)
                          .doubleValue()
                      : null)
              .uomRate(null != detail.getUomRate() ? detail.getUomRate() : BigDecimal.ZERO)
              .build();
      // A touchpoint can both load and unload, so its applicability and charge type come from the
      // activity. An UNLOADING activity at a touchpoint shows the unloading charge type.
      if (ClientWarehouseType.TOUCHING.equals(detail.getCwhType())) {
        if (ClientWarehouseActivityType.LOADING.equals(dto.getActivityType())) {
          dto.setChargeApplicability(detail.getLoadingApplicability());
          dto.setChargeType(detail.getLoadingChargeType());
        } else {
          dto.setChargeApplicability(detail.getUnloadingApplicability());
          dto.setChargeType(detail.getUnloadingChargeType());
        }
      }
      // A billing row shows its POD charge when POD_BASED and its fixed charge when FIXED. A zero
      // amount becomes null so it reads as not entered: FIXED with fixed charges of 0 shows null,
      // not 0. A non-billing row, or any other charge type, shows zero. The compared amount must
      // be non-null, since compareTo is called on it.
      if (chargeApplicable && LoadingUnloadingChargeType.POD_BASED.equals(dto.getChargeType()))
        dto.setCharges(
            detail.getPodCharges().compareTo(BigDecimal.ZERO) == 0 ? null : detail.getPodCharges());
      else if (chargeApplicable && LoadingUnloadingChargeType.FIXED.equals(dto.getChargeType()))
        dto.setCharges(
            detail.getFixedCharges().compareTo(BigDecimal.ZERO) == 0
                ? null
                : detail.getFixedCharges());
      else dto.setCharges(BigDecimal.ZERO);
      loadingUnloadingDetailDtos.add(dto);
    }
    detailDto.setLoadingUnloadingChargeDtos(loadingUnloadingDetailDtos);
    // Null charges are skipped in the sum, so rows of 500 and null give "500.0".
    detailDto.setValue(
        String.valueOf(
            loadingUnloadingDetailDtos
                .stream()
                .filter(i -> i.getCharges() != null)
                .mapToDouble(i -> i.getCharges().doubleValue())
                .sum()));
    // The missing flag is judged from the field properties, not from the null charges above.
    detailDto.setDataMissing(
        getDataMissingValueForLoadingUnloadingDto(loadingUnloadingDetailDtos, properties));
    return detailDto;
  }

  /**
   * Returns true as soon as any row's CWH_UOM_QUANTITY or LOADING_UNLOADING_CHARGES property for
   * its section and CWH code is applicable but unfilled. An empty row list gives false.
   */
  private Boolean getDataMissingValueForLoadingUnloadingDto(
      List<LoadingUnloadingChargeDto> dtos, List<TripBookFieldProperty> properties) {
    // Keyed by section|fieldName, where these field names already carry the CWH code, e.g.
    // "section|CWH_UOM_QUANTITY|C1". Collectors.toMap throws IllegalStateException if two
    // properties share a key.
    final Map<String, TripBookFieldProperty> propertyMap =
        properties
            .stream()
            .collect(Collectors.toMap(x -> x.getSection() + "|" + x.getFieldName(), x -> x));

    if (!CollectionUtils.isEmpty(dtos)) {
      for (LoadingUnloadingChargeDto dto : dtos) {
        // TOUCHING, and any type other than LOADING or UNLOADING, maps to the touchpoint section.
        String sectionName =
            dto.getCwhType().equals(ClientWarehouseType.LOADING)
                ? FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName()
                : dto.getCwhType().equals(ClientWarehouseType.UNLOADING)
                    ? FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName()
                    : FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION.getSectionName();
        if (checkMissingValue(
                propertyMap, buildKey(sectionName, "CWH_UOM_QUANTITY", dto.getCwhCode()))
            || checkMissingValue(
                propertyMap,
                buildKey(sectionName, "LOADING_UNLOADING_CHARGES", dto.getCwhCode())))
          return true;
      }
    }
    return false;
  }

  /**
   * A key with no property counts as not missing, so a row without a tracked property never raises
   * the flag.
   */
  private Boolean checkMissingValue(
      Map<String, TripBookFieldProperty> propertyMap, String key) {
    if (propertyMap.containsKey(key)) {
      TripBookFieldProperty property = propertyMap.get(key);
      if (property.getIsApplicable() && !property.getIsValueFilled()) return true;
    }
    return false;
  }

  /**
   * Produces the same form the map keys use: section S, "CWH_UOM_QUANTITY" and "C1" give
   * "S|CWH_UOM_QUANTITY|C1".
   */
  private String buildKey(String section, String propertyName, String cwhCode) {
    return section + "|" + propertyName + "|" + cwhCode;
  }

  /**
   * A null detail gives an empty DTO. The rate and codes are copied in every other case; the total
   * charge shows only while the charge applicability flag is true, with a null charge shown as
   * zero.
   */
  private MultiplePickupDeliveryDetailDto getMultiplePickupDeliveryDetail(
      MultiplePickupDeliveryDetail detail) {
    MultiplePickupDeliveryDetailDto dto = new MultiplePickupDeliveryDetailDto();
    if (null != detail) {
      List<String> cwhCodes = new ArrayList<String>();
      // Additional CWH codes are stored comma-joined; an empty or null string gives an empty list.
      if (!StringUtils.isEmpty(detail.getAdditionalCwhCodes()))
        cwhCodes.addAll(Arrays.asList(detail.getAdditionalCwhCodes().split(",")));

      dto.setId(detail.getId());
      dto.setApplicability(detail.getApplicability());
      dto.setRate(null != detail.getRate() ? detail.getRate() : BigDecimal.ZERO);
      dto.setAdditionalCwhCodes(cwhCodes);
      if (detail.getMultiplePickupDeliveryChargeApplicability()) {
        dto.setTotalCharges(
            null != detail.getPickupDeliveryCharge()
                ? detail.getPickupDeliveryCharge()
                : BigDecimal.ZERO);
        dto.setValue(dto.getTotalCharges().toString());
      } else {
        dto.setTotalCharges(BigDecimal.ZERO);
        dto.setValue(BigDecimal.ZERO.toString());
      }
    }
    return dto;
  }

  /**
   * Follows getIncidentalChargeDetail. Empty input returns an empty row list with no display
   * value; otherwise the value is the double sum of the charges, with null charges counted as
   * zero.
   */
  private OtherChargeDetailDto getOtherChargeDetail(List<OtherChargeDetail> otherCharges) {
    OtherChargeDetailDto dto = new OtherChargeDetailDto();
    List<OtherChargeDto> otherChargeDtos = new ArrayList<>();
    if (CollectionUtils.isEmpty(otherCharges)) {
      dto.setOtherChargeDtos(otherChargeDtos);
      return dto;
    }
    for (OtherChargeDetail otherCharge : otherCharges) {
      otherChargeDtos.add(
          OtherChargeDto.builder()
              .id(otherCharge.getId())
              .chargeName(otherCharge.getName())
              .description(otherCharge.getDescription())
              .charges(
                  null != otherCharge.getCharges() ? otherCharge.getCharges() : BigDecimal.ZERO)
              .build());
    }
    dto.setOtherChargeDtos(otherChargeDtos);
    dto.setValue(
        String.valueOf(
            otherChargeDtos.stream().mapToDouble(i -> i.getCharges().doubleValue()).sum()));
    return dto;
  }

  /**
   * Null or empty values show as an empty string. As in getCustomFieldDetail, the ratio and the
   * missing flag come from the POD field properties of the section the DTO reports.
   */
  private CustomPodFieldDetailDto getPodFieldDetail(
      List<PodCustomFieldDetail> podFieldDetails, List<TripBookFieldProperty> properties) {
    CustomPodFieldDetailDto dto = new CustomPodFieldDetailDto();
    List<PodCustomFieldDto> podFieldDtos = new ArrayList<>();
    for (PodCustomFieldDetail clientField : podFieldDetails) {
      podFieldDtos.add(
          PodCustomFieldDto.builder()
              .id(clientField.getId())
              .fieldName(clientField.getFieldName())
              .fieldValue(
                  !StringUtils.isEmpty(clientField.getFieldValue()) ? clientField.getFieldValue() : "")
              .build());
    }
    dto.setPodCustomFieldDtos(podFieldDtos);
    dto.setValue(getCustomFieldCompletionRatio(properties, dto.getSectionName()));
    dto.setDataMissing(checkCustomFieldDataMissing(properties, dto.getSectionName()));
    return dto;
  }

  /**
   * Each status flag is true when its timestamp is set. Approval is read from the upload
   * timestamp, so any uploaded document shows as approved.
   */
  private DocumentDetailDto getDocumentDetail(
      List<ScannedDocumentDetail> scannedDocumentDetails, List<TripBookFieldProperty> properties) {
    DocumentDetailDto dto = new DocumentDetailDto();
    List<ScannedDocumentDto> scannedDocumentDtos = new ArrayList<>();
    for (ScannedDocumentDetail document : scannedDocumentDetails) {
      scannedDocumentDtos.add(
          ScannedDocumentDto.builder()
              .id(document.getId())
              .documentId(document.getDocumentId())
              .documentName(document.getDocumentName())
              .description(document.getDescription())
              .documentUrl(document.getDocumentUrl())
              .isAvailable(document.getIsAvailable())
              .hasBeenApproved(null != document.getUploadedTimestamp())
              .hasBeenDispatched(null != document.getDispatchedTimestamp())
              .hasBeenReceived(null != document.getReceivedTimestamp())
              .approvedTimestamp(document.getUploadedTimestamp())
              .dispatchedTimestamp(document.getDispatchedTimestamp())
              .receivedTimestamp(document.getReceivedTimestamp())
              .build());
    }
    dto.setScannedDocumentDtos(scannedDocumentDtos);
    // The ratio and the missing flag come from the document-section properties, not from these
    // rows.
    dto.setValue(getDocumentCompletionRatio(properties));
    dto.setDataMissing(checkDocumentDataMissing(properties));
    return dto;
  }

  /**
   * Builds the detention section from the per-CWH detention rows. The list must hold at least one
   * row, because the section's applicability, calculation type and rate are read from the first.
   * Hours are whole hours from check-out minus check-in, and charges show only where a row's
   * charge applicability flag is true.
   */
  private DetentionChargeDetailDto getDetentionChargeDetail(
      List<TripDetentionDetail> detentions, MultiValueMap<String, FieldPropertyDto> propertyMap) {
    DetentionChargeDetailDto dto = new DetentionChargeDetailDto();
    List<DetentionChargeDto> detentionChargeDtos = new ArrayList<>();
    TripDetentionDetail basicDetentionDetail = detentions.get(0);
    dto.setDetentionApplicability(basicDetentionDetail.getApplicability());
    dto.setCalculationType(basicDetentionDetail.getCalculationType());
    dto.setDetentionRate(basicDetentionDetail.getRate());
    // getFieldProperties puts an entry for every section name, with an empty list when there are
    // no properties, so this lookup gives a list.
    List<FieldPropertyDto> properties =
        propertyMap.get(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName());
    for (TripDetentionDetail detention : detentions) {
      // Whole hours: the millisecond difference is divided by
      // ContractProcessedDetailDto.MILLIS_IN_AN_HOUR with integer division, so any remainder is
      // dropped. A missing timestamp on either end gives null.
      Long podDetentionTime =
          detention.getPodCheckOutTimestamp() != null && detention.getPodCheckInTimestamp() != null
              ? (detention.getPodCheckOutTimestamp().getMillis()
                      - detention.getPodCheckInTimestamp().getMillis())
                  / ContractProcessedDetailDto.MILLIS_IN_AN_HOUR
              : null;
      Long primeDetentionTime =
          detention.getPrimeCheckOutTimestamp() != null
                  && detention.getPrimeCheckInTimestamp() != null
              ? (detention.getPrimeCheckOutTimestamp().getMillis()
                      - detention.getPrimeCheckInTimestamp().getMillis())
                  / ContractProcessedDetailDto.MILLIS_IN_AN_HOUR
              : null;

      DetentionChargeDto detentionChargeDto =
          DetentionChargeDto.builder()
              .id(detention.getId())
              .cwhCode(detention.getCwhCode())
              .cwhType(detention.getCwhType())
              .cwhExclusionHours(detention.getCwhExclusionHours())
              .podCheckInTimestamp(detention.getPodCheckInTimestamp())
              .podCheckOutTimestamp(detention.getPodCheckOutTimestamp())
              .podDetentionHours(podDetentionTime != null ? podDetentionTime.intValue() : null)
              .primeCheckInTimestamp(detention.getPrimeCheckInTimestamp())
              .primeCheckOutTimestamp(detention.getPrimeCheckOutTimestamp())
              .primeDetentionHours(
                  primeDetentionTime != null ? primeDetentionTime.intValue() : null)
              .build();

      // A row whose charge does not apply keeps its timestamps and raw hours but shows zero
      // billable hours and zero amounts.
      if (detention.getDetentionChargeApplicability()) {
        detentionChargeDto.setPodBillableDetentionHours(detention.getPodBillableDetentionHours());
        detentionChargeDto.setPrimeBillableDetentionHours(detention.getPrimeBillableDetentionHours());
        detentionChargeDto.setPodDetentionCharges(detention.getPodDetentionCharges());
        detentionChargeDto.setPrimeDetentionCharges(detention.getPrimeDetentionCharges());
        detentionChargeDto.setManualDetentionCharges(detention.getManualDetentionCharges());
        detentionChargeDto.setDetentionChargesApplicable(detention.getActualDetentionCharges());
      } else {
        detentionChargeDto.setPodBillableDetentionHours(0);
        detentionChargeDto.setPrimeBillableDetentionHours(0);
        detentionChargeDto.setPodDetentionCharges(BigDecimal.ZERO);
        detentionChargeDto.setPrimeDetentionCharges(BigDecimal.ZERO);
        detentionChargeDto.setManualDetentionCharges(BigDecimal.ZERO);
        detentionChargeDto.setDetentionChargesApplicable(BigDecimal.ZERO);
      }

      detentionChargeDtos.add(detentionChargeDto);
    }
    dto.setDataMissing(isDetentionDataMissing(properties));
    // A single row without a CWH code yields an empty row list. The display value below still sums
    // every built row, so that row's applicable charge is included in it.
    if (detentions.size() == 1 && detentions.get(0).getCwhCode() == null)
      dto.setDetentionChargeDtos(Collections.emptyList());
    else {
      dto.setDetentionChargeDtos(detentionChargeDtos);
    }
    // Sums getDetentionChargesApplicable over every built row. That amount must be non-null on
    // rows whose charge applies, since doubleValue is called on it.
    dto.setValue(
        String.valueOf(
            detentionChargeDtos
                .stream()
                .mapToDouble(i -> i.getDetentionChargesApplicable().doubleValue())
                .sum()));
    return dto;
  }

  /**
   * Reports missing data when any applicable detention property is unfilled, or when some
   * applicable CWH key is not among the codes cwhOperatingHoursService returns. Nothing
   * applicable, including an empty list, means not missing.
   */
  private Boolean isDetentionDataMissing(List<FieldPropertyDto> detentionProperties) {
    if (detentionProperties.stream().allMatch(det -> !det.getIsApplicable())) return false;
    Set<String> applicableCwhCodes = new HashSet<>();
    for (FieldPropertyDto property : detentionProperties) {
      if (property.getIsApplicable()) {
        // Keys are the CWH codes that getFieldProperties splits off the field names.
        // "POD_CHECK_IN|C1" and "POD_CHECK_OUT|C1" both add "C1", once.
        applicableCwhCodes.add(property.getKey());
        if (!property.getIsValueFilled()) return true;
      }
    }
    List<String> cwhCodesPresent =
        cwhOperatingHoursService.getDistinctCwhCodesPresent(applicableCwhCodes);
    // With applicable {C1, C2} and [C1] returned, the sizes are 2 and 1, so data is missing.
    return applicableCwhCodes.size() != cwhCodesPresent.size();
  }

  /**
   * Reads LR dates and GR numbers from the miscellaneous rows. It flags missing data when the
   * static-detail property for either is applicable and its list is empty. lrDates ends as an
   * empty list when absent, while grNumbers stays null when there is no GR_NUMBER row.
   */
  private MiscellaneousDetailDto getMiscellaneousDetailDto(
      List<MiscellaneousDetail> miscellaneousDetails, List<TripBookFieldProperty> properties) {
    MiscellaneousDetailDto dto = new MiscellaneousDetailDto();
    if (!CollectionUtils.isEmpty(miscellaneousDetails)) {
      for (MiscellaneousDetail detail : miscellaneousDetails) {
        if ("LR_DATE".equals(detail.getFieldName())) {
          if (detail.getFieldValue() != null) {
            List<DateTime> lrDates = new ArrayList<>();
            // LR dates are comma-joined epoch milliseconds, the form
            // processInformationForMarketLoadedTrip writes. Every piece goes through
            // Long.parseLong.
            for (String value : Arrays.asList(detail.getFieldValue().split(","))) {
              lrDates.add(new DateTime(Long.parseLong(value)));
            }
            dto.setLrDates(lrDates);
          } else dto.setLrDates(Collections.emptyList());
        } else if ("GR_NUMBER".equals(detail.getFieldName())) {
          // GR numbers are comma-joined text; a null value gives an empty list.
          dto.setGrNumbers(
              detail.getFieldValue() != null
                  ? Arrays.asList(detail.getFieldValue().split(","))
                  : Collections.emptyList());
        }
      }
    }

    // The property list is iterated directly, so it must be non-null, while miscellaneousDetails
    // may be empty or null.
    for (TripBookFieldProperty property : properties) {
      if (property.getSection().equals(FieldPropertySection.STATIC_DETAIL_SECTION.getSectionName())) {
        if (property.getFieldName().equals("LR_DATE")) {
          if (property.getIsApplicable() && CollectionUtils.isEmpty(dto.getLrDates()))
            dto.setDataMissing(true);
        } else if (property.getFieldName().equals("GR_NUMBER")) {
          if (property.getIsApplicable() && CollectionUtils.isEmpty(dto.getGrNumbers()))
            dto.setDataMissing(true);
        }
      }
    }

    if (dto.getLrDates() == null) dto.setLrDates(Collections.emptyList());
    return dto;
  }

  /**
   * Groups the entity properties as DTOs by section, keeping list order within each section. It
   * guarantees one entry per FieldPropertySection, so lookups by section name give a list.
   */
  private MultiValueMap<String, FieldPropertyDto> getFieldProperties(
      List<TripBookFieldProperty> properties) {
    MultiValueMap<String, FieldPropertyDto> propertyMap = new LinkedMultiValueMap<>();
    if (!CollectionUtils.isEmpty(properties))
    for (TripBookFieldProperty property : properties) {
      FieldPropertyDto dto =
          FieldPropertyDto.builder()
              .id(property.getId())
              .fieldName(property.getFieldName())
              .section(property.getSection())
              .isMandatory(property.getIsMandatory())
              .isApplicable(property.getIsApplicable())
              .isValueFilled(property.getIsValueFilled())
              .isUserEdited(property.getIsUserEdited())
              .propertyType(property.getPropertyType())
              .build();
      // In the detention section and the three loading sections, field names carry a CWH code
      // after the first '|'. The name keeps the part before it and the key gets the rest:
      // "POD_CHECK_IN|C1" gives name "POD_CHECK_IN" and key "C1". A name without '|' in these
      // sections makes substring throw, because indexOf returns -1.
      if (FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName().equals(property.getSection())
          || FieldPropertySection.LOADING_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())
          || FieldPropertySection.UNLOADING_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())
          || FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())) {
        String fieldName = dto.getFieldName();
        dto.setFieldName(fieldName.substring(0, fieldName.indexOf("|")));
        dto.setKey(fieldName.substring(fieldName.indexOf("|") + 1));
      }
      propertyMap.add(dto.getSection(), dto);
    }

    // Sections with no properties get an immutable empty list.
    for (FieldPropertySection section : FieldPropertySection.values()) {
      if (!propertyMap.containsKey(section.getSectionName())) {
        propertyMap.put(section.getSectionName(), Collections.emptyList());
      }
    }
    return propertyMap;
  }

  /**
   * Counts only the applicable properties of the section: three applicable with two filled gives
   * "2/3", and none gives "0/0".
   */
  private String getCustomFieldCompletionRatio(
      List<TripBookFieldProperty> properties, String section) {
    Integer requiredFields = 0, receivedFields = 0;
    for (TripBookFieldProperty property : properties)
      if (section.equals(property.getSection()) && property.getIsApplicable()) {
        requiredFields++;
        if (property.getIsValueFilled()) receivedFields++;
      }
    return String.format("%d/%d", receivedFields, requiredFields);
  }

  /**
   * Returns true at the first applicable, unfilled property of the section; filled or
   * non-applicable properties never trigger it.
   */
  private Boolean checkCustomFieldDataMissing(
      List<TripBookFieldProperty> properties, String section) {
    for (TripBookFieldProperty property : properties)
      if (section.equals(property.getSection())
          && property.getIsApplicable()
          && !property.getIsValueFilled()) return true;
    return false;
  }

  /**
   * One DOCUMENT_SOFT_COPY and one USER_UPLOADED_DOCUMENT give "S:2/2, H:0/1", because the
   * user-uploaded document removes its own hard-copy requirement.
   */
  private String getDocumentCompletionRatio(List<TripBookFieldProperty> properties) {
    Integer requiredSoftCopyDocs = 0,
        requiredHardCopyDocs = 0,
        uploadedDocuments = 0,
        receivedDocuments = 0;
    for (TripBookFieldProperty property : properties) {
      if (FieldPropertySection.DOCUMENT_SECTION.getSectionName().equals(property.getSection())
          && property.getIsApplicable()) {
        requiredSoftCopyDocs++;
        requiredHardCopyDocs++;

        if (FieldPropertyType.DOCUMENT_SOFT_COPY.equals(property.getPropertyType())) {
          uploadedDocuments++;
        } else if (FieldPropertyType.DOCUMENT_HARD_COPY.equals(property.getPropertyType())) {
          receivedDocuments++;
        } else if (FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY.equals(
            property.getPropertyType())) {
          uploadedDocuments++;
          receivedDocuments++;
        } else if (FieldPropertyType.USER_UPLOADED_DOCUMENT.equals(property.getPropertyType())) {
          uploadedDocuments++;
          requiredHardCopyDocs--;
        }
      }
    }
    return String.format(
        "S:%d/%d, H:%d/%d",
        uploadedDocuments, requiredSoftCopyDocs, receivedDocuments, requiredHardCopyDocs);
  }

  /**
   * Only DOCUMENT_SOFT_COPY_HARD_COPY and USER_UPLOADED_DOCUMENT count as complete. Any other
   * applicable document property, such as a soft copy alone, marks the section missing.
   */
  private Boolean checkDocumentDataMissing(List<TripBookFieldProperty> properties) {
    for (TripBookFieldProperty property : properties)
      if (FieldPropertySection.DOCUMENT_SECTION.getSectionName().equals(property.getSection())
          && property.getIsApplicable()
          && !FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY.equals(property.getPropertyType())
          && !FieldPropertyType.USER_UPLOADED_DOCUMENT.equals(property.getPropertyType()))
        return true;
    return false;
  }

  /**
   * Copies from, to and rate one-for-one in list order; getDetentionSlabs goes the other way and
   * links each slab to its detention row.
   */
  @Override
  public List<DetentionSlabDto> convertDetentionSlabs(List<DetentionSlabDetail> slabDetails) {
    List<DetentionSlabDto> detentionSlabDtos = new ArrayList<>();
    for (DetentionSlabDetail slabDetail : slabDetails) {
      detentionSlabDtos.add(
          DetentionSlabDto.builder()
              .from(slabDetail.getFrom())
              .to(slabDetail.getTo())
              .rate(slabDetail.getRates())
              .build());
    }
    return detentionSlabDtos;
  }

  /**
   * Applies the single-entity convert to each trip book, in input order.
   */
  @Override
  public List<TripBookLiteDto> convert(final List<TripBook> tripBook) {
    List<TripBookLiteDto> list = new ArrayList<>();
    tripBook.forEach(t -> list.add(convert(t)));
    return list;
  }

  /**
   * Counts the matches and reports that count minus the merged pair count as the total. One page
   * is fetched only when the count is positive, and the page rows then get their merged partner
   * attached.
   */
  @Override
  @Transactional
  public PaginatedResponse<TripBookLiteDto> getPaginatedTripBooksByFilters(
      List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCities,
      List<String> destinationCities,
      List<Long> tripIds,
      List<Long> tripBookIds,
      TripType tripType,
      List<FreightType> freightTypes,
      List<TripBookStatus> statuses,
      Long fromDate,
      Long toDate,
      final DateRangeBasis dateRangeBasis,
      Integer pageNumber,
      Integer pageSize) {

    // Asking for BILLED also returns BILLING_IN_PROGRESS. The status is added to the caller's own
    // list, so that list must be modifiable and keeps the extra entry afterwards.
    if (!CollectionUtils.isEmpty(statuses) && statuses.contains(TripBookStatus.BILLED))
      statuses.add(TripBookStatus.BILLING_IN_PROGRESS);

    // Out-of-range paging falls back to defaults: page 0 becomes 1, and a size below 1 or above
    // Constants.MAX_PAGE_SIZE becomes Constants.DEFAULT_PAGE_SIZE. Both values are unboxed, so
    // neither may be null.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    pageSize = pageSize < 1 || pageSize > Constants.MAX_PAGE_SIZE ? Constants.DEFAULT_PAGE_SIZE : pageSize;
    Long count =
        tripBookDao.getTripBookCountByCriteria(
            clientCode,
            serviceTypes,
            originCities,
            destinationCities,
            tripIds,
            tripBookIds,
            tripType,
            freightTypes,
            statuses,
            fromDate,
            toDate,
            dateRangeBasis);
    // Counted with the same filters and subtracted from count below: 50 matches with 4 merged
    // report 46.
    Long mergedTripCount =
        tripBookDao.getMergedTripBookCount(
            clientCode,
            serviceTypes,
            originCities,
            destinationCities,
            tripIds,
            tripBookIds,
            tripType,
            freightTypes,
            statuses,
            fromDate,
            toDate,
            dateRangeBasis);
    if (count > 0L) {
      List<TripBookLiteDto> dtos =
          convert(
              tripBookDao.getTripBookByCriteriaWithChildOfFilter(
                  clientCode,
                  serviceTypes,
                  originCities,
                  destinationCities,
                  tripIds,
                  tripBookIds,
                  tripType,
                  freightTypes,
                  statuses,
                  fromDate,
                  toDate,
                  dateRangeBasis,
                  PageRequest.of(pageNumber, pageSize),
                  true));
      // Attaches each row's merged partner after conversion, so the partner rows use the same lite
      // format.
      dtos = updateMergedTripBooks(dtos);
      return new PaginatedResponse<>(dtos, count - mergedTripCount, pageNumber, pageSize);
    } else return new PaginatedResponse<>(new ArrayList<>(), count - mergedTripCount, pageNumber, pageSize);
  }

  /**
   * Works in two passes. First it maps each page id to its partner through getMergedTripBooks;
   * then it loads all partners in one query and attaches each partner's lite row. With a pair of
   * forward 10 and return 11 and id 10 on the page, row 10 gets the row for 11; an inactive
   * partner is not loaded and leaves null.
   */
  private List<TripBookLiteDto> updateMergedTripBooks(List<TripBookLiteDto> dtos) {
    List<Long> tripBookIds = new ArrayList<>();
    for (TripBookLiteDto dto : dtos) tripBookIds.add(dto.getId());
    Map<Long, Long> map = getMergedTripBooks(tripBookIds);
    // The id list is reused to hold the partner ids for the single batch lookup.
    tripBookIds.clear();
    for (TripBookLiteDto dto : dtos) if (map.containsKey(dto.getId())) tripBookIds.add(map.get(dto.getId()));

    Map<Long, TripBookLiteDto> mergedTripBookMap =
        convert(getTripBookEntriesById(tripBookIds))
            .stream()
            .collect(Collectors.toMap(x -> x.getId(), x -> x));

    for (TripBookLiteDto dto : dtos) {
      if (map.containsKey(dto.getId())) dto.setMergedTripBook(mergedTripBookMap.get(map.get(dto.getId())));
    }
    return dtos;
  }

  /**
   * Finds pairs where a given id is on either the forward or the return side, and records each
   * pair both ways. Pair (10, 11) gives 10 to 11 and 11 to 10, so a partner can be found from
   * either end. A pair found by both queries writes the same entries again.
   */
  private Map<Long, Long> getMergedTripBooks(List<Long> tripBookIds) {
    List<MergedTripBook> mergedTripBooks = new ArrayList<>();
    Map<Long, Long> mergedTBMap = new HashMap<>();
    mergedTripBooks.addAll(mergedTripBookRepository.findByForwardTripBookIdInAndIsActiveIsTrue(tripBookIds));
    mergedTripBooks.addAll(mergedTripBookRepository.findByReturnTripBookIdInAndIsActiveIsTrue(tripBookIds));
    for (MergedTripBook mergedTripBook : mergedTripBooks) {
      mergedTBMap.put(mergedTripBook.getForwardTripBookId(), mergedTripBook.getReturnTripBookId());
      mergedTBMap.put(mergedTripBook.getReturnTripBookId(), mergedTripBook.getForwardTripBookId());
    }
    return mergedTBMap;
  }

  /**
   * Returns one entry per status name plus "TOTAL", with BILLING_IN_PROGRESS folded into BILLED
   * and its own key removed.
   */
  @Override
  public Map<String, TripBookSummaryByStatusDto> getTripBooksSummaryByFilters(
      List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCities,
      List<String> destinationCities,
      List<Long> tripIds,
      List<Long> tripBookIds,
      TripType tripType,
      List<FreightType> freightTypes,
      Long fromDate,
      Long toDate,
      final DateRangeBasis dateRangeBasis,
      Integer pageNumber,
      Integer pageSize) {
    // Clamped as in getPaginatedTripBooksByFilters and passed to the DAO as a page request.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    pageSize = pageSize < 1 || pageSize > Constants.MAX_PAGE_SIZE ? Constants.DEFAULT_PAGE_SIZE : pageSize;
    Map<TripBookStatus, TripBookSummaryByStatusDto> map =
        tripBookDao.getTripBookSummaryByCriteria(
            clientCode,
            serviceTypes,
            originCities,
            destinationCities,
            tripIds,
            tripBookIds,
            tripType,
            freightTypes,
            fromDate,
            toDate,
            dateRangeBasis,
            PageRequest.of(pageNumber, pageSize));
    Map<String, TripBookSummaryByStatusDto> requiredMap = new HashMap<>();
    BigDecimal totalRevenue = BigDecimal.ZERO;
    Long count = 0L;
    // Statuses absent from the DAO result get a zero entry, so every status key exists before the
    // fold below.
    for (TripBookStatus status : TripBookStatus.values()) {
      if (!map.containsKey(status))
        requiredMap.put(
            status.toString(), new TripBookSummaryByStatusDto(status, 0L, BigDecimal.ZERO));
      else {
        requiredMap.put(status.toString(), map.get(status));
        totalRevenue = totalRevenue.add(map.get(status).getRevenue());
        count += map.get(status).getCount();
      }
    }
    // TOTAL is summed before the fold, so billing-in-progress figures are counted once.
    requiredMap.put("TOTAL", new TripBookSummaryByStatusDto(null, count, totalRevenue));
    TripBookSummaryByStatusDto billingInProgressSummary =
        requiredMap.get(TripBookStatus.BILLING_IN_PROGRESS.name());
    TripBookSummaryByStatusDto billedSummary = requiredMap.get(TripBookStatus.BILLED.name());

    // BILLED at 5 trips for 100 plus BILLING_IN_PROGRESS at 2 for 40 leaves BILLED at 7 for 140.
    // The BILLED object taken from the DAO result is changed in place.
    billedSummary.setCount(billedSummary.getCount() + billingInProgressSummary.getCount());
    billedSummary.setRevenue(billedSummary.getRevenue().add(billingInProgressSummary.getRevenue()));
    requiredMap.remove(TripBookStatus.BILLING_IN_PROGRESS.name());
    return requiredMap;
  }

  /**
   * Works per journey id. An existing active trip book is returned as it is, or re-pointed and
   * saved when the incoming contract route code differs. A new one starts INCOMPLETE with zero
   * charges and score, gets its base property and empty LR/GR rows, then takes contract details
   * and state codes before it is saved. A missing CMS or meta store response throws before any
   * save.
   */
  @Override
  @Transactional
  public TripBook makeNewTripBookEntry(CreateTripBook createTripBook) {
    TripBook existingTripBook = getTripBookEntryByJourneyId(createTripBook.getJourneyId());
    if (existingTripBook != null) {
      log.info("Trip Book entry for journey id: {} already exists", createTripBook.getJourneyId());
      // equals is called on the stored code, so the existing trip book needs a contract route
      // code. The change goes through updateContractRouteCode, which refuses billed trip books.
      if (!existingTripBook.getContractRouteCode().equals(createTripBook.getContractRouteCode())) {
        log.info(
            "Contract Route Code updated for existing tripBook entry with id: {}",
            existingTripBook.getId());
        return preProcessAndSave(
            updateContractRouteCode(existingTripBook, createTripBook.getContractRouteCode()));
      }
      return existingTripBook;
    }

    TripBook tripBook =
        TripBook.builder()
            .journeyId(Objects.toString(createTripBook.getJourneyId(), null))
            .planningId(Objects.toString(createTripBook.getPlanningId(), null))
            .tripCode(createTripBook.getTripCode())
            .tripClientCode(createTripBook.getTripClientCode())
            .tripStatus(createTripBook.getTripStatus())
            .tripBookStatus(TripBookStatus.INCOMPLETE)
            .clientRoute(createTripBook.getClientRoute())
            .dortavikRoute(createTripBook.getDortavikRoute())
            .contractRouteCode(createTripBook.getContractRouteCode())
            .totalCharges(BigDecimal.ZERO)
            .completionScore(0.0)
            .departureTimestamp(
                createTripBook.getDepartureTimestamp() != null
                    ? new DateTime(createTripBook.getDepartureTimestamp())
                    : null)
            .arrivalTimestamp(
                createTripBook.getArrivalTimestamp() != null
                    ? new DateTime(createTripBook.getArrivalTimestamp())
                    : null)
            .vehicleNumber(createTripBook.getVehicleNumber())
            .vehicleType(createTripBook.getVehicleType())
            .tripSource(TripSource.PRIME)
            .build();
    // The starting property list holds only the filled CONTRACT_ROUTE property.
    tripBook.setTripBookFieldProperties(getFieldPropertiesOnTripCreate(createTripBook, tripBook));

    // Empty LR_DATE and GR_NUMBER rows, which getMiscellaneousDetailDto reads as empty lists.
    List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
    miscellaneousDetails.add(MiscellaneousDetail.builder().fieldName("LR_DATE").tripBook(tripBook).build());
    miscellaneousDetails.add(
        MiscellaneousDetail.builder().fieldName("GR_NUMBER").tripBook(tripBook).build());
    tripBook.setMiscellaneousDetails(miscellaneousDetails);

    // The business context name, or null when none is set, goes with the contract route code to
    // the CMS lookup.
    Response<PrimeContractRouteFullDetailDTO> response =
        cmsServiceClient.getPrimeContractRoute(
            UserContext.current().getBusinessContext() != null
                ? UserContext.current().getBusinessContext().name()
                : null,
            tripBook.getContractRouteCode());
    if (response != null && response.getResponse() != null) {
      ContractProcessedDetailDto dto =
          new ContractProcessedDetailDto(response.getResponse());
      // Here state codes are set before the contract details are applied; getAndUseCmsData applies
      // the contract details first.
      tripBook = getStateCodes(tripBook, dto.getOriginCityName(), dto.getDestinationCityName());
      // useContractDetails returns the trip book to continue with, so its result replaces the
      // local reference.
      tripBook =
          tripBookCmsService.useContractDetails(
              tripBook,
              dto,
              createTripBook.getFreightCharges(),
              createTripBook.getCwhCodes(),
              createTripBook.getLoadingCwhCodes(),
              createTripBook.getUnloadingCwhCodes(),
              createTripBook.getTouchpointCwhCodes());
    } else {
      throw new PrimeBillingException("Trip could not be Created. No response from CMS");
    }
    return preProcessAndSave(tripBook);
  }

  /**
   * Runs the entity's processPrePersist and saves it. For the CLIENT_ALIGNED_BASE_RATE_REVISION
   * fuel surcharge with its tolerance hit, it then schedules the fuel surcharge email for the
   * saved id. The saved entity must have a fuel surcharge detail, since that detail is
   * dereferenced.
   */
  @Override
  @Transactional
  public TripBook preProcessAndSave(TripBook tripBook) {
    tripBook.processPrePersist();
    // Saving first gives the email the stored id, which a new entity has only after the save.
    tripBook = tripBookRepository.save(tripBook);
    FuelSurchargeDetail fuelSurchargeDetail = tripBook.getFuelSurchargeDetail();
    // Boolean.TRUE.equals treats a null tolerance flag as not hit.
    if (FuelSurchargeApplicability.CLIENT_ALIGNED_BASE_RATE_REVISION.equals(
            fuelSurchargeDetail.getFuelSurchargeApplicability())
        && Boolean.TRUE.equals(fuelSurchargeDetail.getToleranceHit()))
      emailTrackingService.scheduleEmail(tripBook.getId(), EmailType.FUEL_SURCHARGE_NOTIFICATION);
    return tripBook;
  }

  /**
   * Plain save: neither processPrePersist nor the fuel surcharge email runs.
   */
  @Override
  @Transactional
  public TripBook save(TripBook tripBook) {
    return tripBookRepository.save(tripBook);
  }

  /**
   * Runs processPrePersist on each entity and saves them together. Unlike the single-entity
   * version, it schedules no fuel surcharge email.
   */
  @Override
  @Transactional
  public List<TripBook> preProcessAndSave(List<TripBook> tripBooks) {
    for (TripBook tripBook : tripBooks) tripBook.processPrePersist();

    return tripBookRepository.saveAll(tripBooks);
  }

  @Override
  @Transactional
  public List<TripBook> save(List<TripBook> tripBooks) {
    return tripBookRepository.saveAll(tripBooks);
  }

  /**
   * Rebuilds the POD field, client field and document children to match the contract's lists.
   * Names already present are carried over through the copy constructors so entered values stay,
   * new names get empty rows, and names no longer listed are dropped. It raises the billed-state
   * error first, and it changes the entity in place without saving it.
   */
  @Override
  public TripBook updateOptionalContractFields(
      TripBook tripBook,
      List<String> podFields,
      List<String> clientFields,
      List<String> documentNames) {
    isTripBookEditable(tripBook);
    // Keyed by name; Collectors.toMap throws IllegalStateException if two existing rows share a
    // name.
    Map<String, PodCustomFieldDetail> podDetailMap =
        tripBook
            .getPodCustomFieldDetails()
            .stream()
            .collect(Collectors.toMap(x -> x.getFieldName(), x -> x));
    Map<String, ClientCustomFieldDetail> clientDetailMap =
        tripBook
            .getClientCustomFieldDetails()
            .stream()
            .collect(Collectors.toMap(x -> x.getFieldName(), x -> x));
    Map<String, ScannedDocumentDetail> documentDetailMap =
        tripBook
            .getScannedDocumentDetails()
            .stream()
            .collect(Collectors.toMap(x -> x.getDocumentName(), x -> x));

    List<PodCustomFieldDetail> updatedPodFields = new ArrayList<>();
    if (!CollectionUtils.isEmpty(podFields)) {
      for (String podField : podFields) {
        if (podDetailMap.containsKey(podField))
          updatedPodFields.add(new PodCustomFieldDetail(podDetailMap.get(podField)));
        else
          updatedPodFields.add(
              PodCustomFieldDetail.builder().tripBook(tripBook).fieldName(podField).build());
      }
    }
    // Old rows are detached from the trip book before the collection is cleared, and the new rows
    // go into the same collection instance rather than a new list.
    tripBook.getPodCustomFieldDetails().forEach(pod -> pod.setTripBook(null));
    tripBook.getPodCustomFieldDetails().clear();
    tripBook.getPodCustomFieldDetails().addAll(updatedPodFields);

    List<ClientCustomFieldDetail> updatedClientFields = new ArrayList<>();
    if (!CollectionUtils.isEmpty(clientFields)) {
      for (String clientField : clientFields) {
        if (clientDetailMap.containsKey(clientField))
          updatedClientFields.add(new ClientCustomFieldDetail(clientDetailMap.get(clientField)));
        else
          updatedClientFields.add(
              ClientCustomFieldDetail.builder().tripBook(tripBook).fieldName(clientField).build());
      }
    }
    tripBook.getClientCustomFieldDetails().forEach(cc -> cc.setTripBook(null));
    tripBook.getClientCustomFieldDetails().clear();
    tripBook.getClientCustomFieldDetails().addAll(updatedClientFields);

    List<ScannedDocumentDetail> updatedDocuments = new ArrayList<>();
    if (!CollectionUtils.isEmpty(documentNames)) {
      for (String documentName : documentNames) {
        if (documentDetailMap.containsKey(documentName))
          updatedDocuments.add(new ScannedDocumentDetail(documentDetailMap.get(documentName)));
        else
          updatedDocuments.add(
              ScannedDocumentDetail.builder()
                  .documentName(documentName)
                  .tripBook(tripBook)
                  .isAvailable(false)
                  .build());
      }
    }
    // POD-n documents are kept even when the contract does not list them. The loop starts at POD-1
    // and stops at the first gap, so POD-1, POD-2 and POD-4 keep only the first two.
    for (int i = 1; documentDetailMap.containsKey("POD-" + i); i++) {
      updatedDocuments.add(new ScannedDocumentDetail(documentDetailMap.get("POD-" + i)));
    }
    // An existing Green Temperature Report document is kept the same way.
    if (documentDetailMap.containsKey("Green Temperature Report"))
      updatedDocuments.add(new ScannedDocumentDetail(documentDetailMap.get("Green Temperature Report")));
    tripBook.getScannedDocumentDetails().forEach(sd -> sd.setTripBook(null));
    tripBook.getScannedDocumentDetails().clear();
    tripBook.getScannedDocumentDetails().addAll(updatedDocuments);
    return tripBook;
  }

  /**
   * Builds new slab entities from the DTOs in order, each linked to the given detention row.
   */
  @Override
  public List<DetentionSlabDetail> getDetentionSlabs(
      TripDetentionDetail detentionDetail, List<DetentionSlabDto> detentionSlabDtos) {
    List<DetentionSlabDetail> slabs = new ArrayList<>();
    for (DetentionSlabDto dto : detentionSlabDtos) {
      DetentionSlabDetail slab =
          DetentionSlabDetail.builder()
              .tripDetentionDetail(detentionDetail)
              .from(dto.getFrom())
              .to(dto.getTo())
              .rates(dto.getRate())
              .build();
      slabs.add(slab);
    }
    return slabs;
  }

  /**
   * Builds the starting property list: only the CONTRACT_ROUTE property of the freight charge
   * section, marked mandatory, applicable and filled.
   */
  private List<TripBookFieldProperty> getFieldPropertiesOnTripCreate(
      final CreateTripBook dto, final TripBook tripBook) {
    return new ArrayList<TripBookFieldProperty>() {
      {
        add(
            TripBookFieldProperty.builder()
                .fieldName("CONTRACT_ROUTE")
                .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
                .isMandatory(true)
                .isApplicable(true)
                .isValueFilled(true)
                .isUserEdited(false)
                .tripBook(tripBook)
                .propertyType(FieldPropertyType.NONE)
                .build());
      }
    };
  }

  /**
   * Excludes and unexcludes trip books in one transaction. Each group is checked for editability
   * before its statuses change. A failed check throws an unchecked exception, so the transaction
   * rolls back and neither group is saved. The method returns true whenever it completes.
   */
  @Override
  @Transactional
  public Boolean excludeUnexcludeTripBooks(ExcludeUnexcludeTBDto dto) {
    log.info("ExcludeUnexcludeDto: {}", dto.toString());

    List<TripBook> updatedTripBooks = new ArrayList<>();
    if (!CollectionUtils.isEmpty(dto.getExcludedIds())) {
      log.info("Excluding {} tripBook entries", dto.getExcludedIds().size());
      List<TripBook> excludedTripBooks = getTripBookEntriesById(dto.getExcludedIds());
      excludedTripBooks.forEach(tB -> isTripBookEditable(tB));
      for (TripBook tripBook : excludedTripBooks) {
        log.info("Excluding Trip Book with id {}", tripBook.getId());
        tripBook.setTripBookStatus(TripBookStatus.EXCLUDED);
        updatedTripBooks.add(tripBook);
      }
    }

    if (!CollectionUtils.isEmpty(dto.getUnexcludedIds())) {
      log.info("Unexcluding {} tripBook entries", dto.getUnexcludedIds().size());
      List<TripBook> unexcludedTripBooks = getTripBookEntriesById(dto.getUnexcludedIds());
      unexcludedTripBooks.forEach(tB -> isTripBookEditable(tB));
      for (TripBook tripBook : unexcludedTripBooks) {
        log.info("Unexcluding Trip Book with id {}", tripBook.getId());
        // An unexcluded trip book gets its status from its state. A completion score of exactly
        // 1.0 gives UNBILLED; otherwise an arrival time gives DATA_MISSING; otherwise INCOMPLETE.
        // A score of 0.8 with an arrival gives DATA_MISSING.
        if (tripBook.getCompletionScore() != null
            && tripBook.getCompletionScore().doubleValue() == 1.0) {
          tripBook.setTripBookStatus(TripBookStatus.UNBILLED);
        } else if (tripBook.getArrivalTimestamp() != null) {
          tripBook.setTripBookStatus(TripBookStatus.DATA_MISSING);
        } else {
          tripBook.setTripBookStatus(TripBookStatus.INCOMPLETE);
        }
        updatedTripBooks.add(tripBook);
      }
    }
    // Plain save, so processPrePersist does not run on these trip books and the statuses chosen
    // above are stored as set.
    save(updatedTripBooks);
    return true;
  }

  /**
   * An unknown export job id raises BAD_REQUEST; otherwise the export service reruns the job.
   */
  @Override
  @Transactional
  public void retryReportGeneration(final String id) {
    ExportJob exportJob = exportService.getExportJob(id);
    if (exportJob == null)
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid Export Job Id");
    exportService.retryExport(exportJob);
  }

  /**
   * Soft delete. A null id, or no active trip book for it, returns null with no change, and a
   * billed trip book throws. Otherwise isActive becomes false and the entity is saved through
   * preProcessAndSave, after which the active-only finders no longer return it.
   */
  @Override
  @Transactional
  public TripBook deleteTripBookOnTripDelete(Long journeyId) {
    if (journeyId == null) {
      log.info("TripBook Delete: Journey id is null");
      return null;
    }
    TripBook tripBook = getTripBookEntryByJourneyId(journeyId);
    if (tripBook == null) {
      log.info("No Trip Book entry exists for journey id: {}", journeyId);
      return null;
    }
    isTripBookEditable(tripBook);
    tripBook.setIsActive(false);
    return preProcessAndSave(tripBook);
  }

  @Override
  public List<TripBook> getTripBookEntriesByContractCodeAndStatusIn(
      String contractCode, List<TripBookStatus> statuses) {
    return tripBookRepository.findByContractCodeAndTripBookStatusInAndIsActiveIsTrue(
        contractCode, statuses);
  }

  /**
   * Checks editability and fetches the full route for the code from CMS. It then applies the route
   * with checkEditable false, because the check was just done, and with no route tag history. The
   * entity is returned unsaved, and a missing response throws.
   */
  @Override
  public TripBook updateContractRouteCode(TripBook existingTripBook, String contractRouteCode) {
    isTripBookEditable(existingTripBook);
    Response<PrimeContractRouteFullDetailDTO> response =
        cmsServiceClient.getPrimeContractRoute(
            UserContext.current().getBusinessContext() != null
                ? UserContext.current().getBusinessContext().name()
                : null,
            contractRouteCode);
    if (response != null && response.getResponse() != null) {
      return updateContractRouteCode(existingTripBook, response.getResponse(), false, null);
    } else {
      throw new PrimeBillingException("Trip could not be Created. No response from CMS");
    }
  }

  /**
   * Applies a contract route already fetched from CMS. A route tag source, when given, is recorded
   * in the trip's route tag history.
   */
  @Override
  public TripBook updateContractRouteCode(TripBook existingTripBook,
      PrimeContractRouteFullDetailDTO contractRoute, boolean checkEditable,
      RouteTagSource routeTagSource) {
    // With checkEditable false this check is skipped, but updateOptionalContractFields below runs
    // its own check, so a billed trip book throws either way.
    if (checkEditable) {
      isTripBookEditable(existingTripBook);
    }
    // The trip book's header fields are replaced first from the processed route.
    ContractProcessedDetailDto dto = new ContractProcessedDetailDto(contractRoute);
    existingTripBook.setContractCode(dto.getContractCode());
    existingTripBook.setContractRouteCode(dto.getContractRouteCode());
    existingTripBook.setParentCode(dto.getParentCode());
    existingTripBook.setRouteType(dto.getRouteType());
    existingTripBook.setFreightType(dto.getFreightType());
    existingTripBook.setServiceType(dto.getServiceType());
    existingTripBook.setContractRoute(dto.getContractRoute());
    existingTripBook.setReturnContractRouteCode(dto.getReturnContractRouteCode());
    // The custom field and document children must be rebuilt before
    // updateFieldPropertiesOnContractRouteChange, which derives the properties from them.
    existingTripBook =
        updateOptionalContractFields(
            existingTripBook,
            dto.getPodFieldNames(),
            dto.getClientFieldNames(),
            dto.getRequiredDocumentNames());
    // Charge settings are written onto the existing child entities, so the freight, fuel
    // surcharge, green tax and pickup/delivery details must already exist on the trip book.
    existingTripBook.getFreightDetail().setChargeBasis(dto.getFreightChargeBasis());
    existingTripBook.getFreightDetail().setRatePerChargeBasis(dto.getRatePerChargeBasis());
    existingTripBook.getFreightDetail().setCustomChargeBasis(dto.getCustomChargeBasis());
    existingTripBook
        .getFuelSurchargeDetail()
        .setFuelSurchargeApplicability(dto.getFuelSurchargeApplicability());
    existingTripBook.getFuelSurchargeDetail().setClauseType(dto.getClauseType());
    existingTripBook.getFuelSurchargeDetail().setFuelComponent(dto.getFuelComponent());
    existingTripBook.getFuelSurchargeDetail().setMileage(dto.getMileage());
    existingTripBook.getFuelSurchargeDetail().setDieselBaseRateType(dto.getDieselBaseRateType());
    existingTripBook
        .getFuelSurchargeDetail()
        .setDieselBaseRateDerivation(dto.getDieselBaseRateDerivation());
    existingTripBook.getFuelSurchargeDetail().setDieselBaseRateDate(dto.getDieselBaseRateDate());
    existingTripBook
        .getFuelSurchargeDetail()
        .setDieselRateApplicableCities(dto.getDieselRateApplicableCities());
    existingTripBook
        .getFuelSurchargeDetail()
        .setDieselBillingRateDerivation(dto.getDieselBillingRateDerivation());
    existingTripBook
        .getFuelSurchargeDetail()
        .setDieselBillingPeriodType(dto.getDieselBillingPeriodType());
    existingTripBook.getFuelSurchargeDetail().setSpecificPeriodDays(dto.getSpecificPeriodDays());
    existingTripBook
        .getFuelSurchargeDetail()
        .setToleranceApplicability(dto.getToleranceApplicability());
    existingTripBook.getFuelSurchargeDetail().setToleranceType(dto.getToleranceType());
    existingTripBook.getFuelSurchargeDetail().setToleranceAmount(dto.getToleranceAmount());
    existingTripBook
        .getGreenTaxDetail()
        .setContractApplicability(dto.getGreenTaxContractApplicability());
    existingTripBook
        .getGreenTaxDetail()
        .setContractRouteApplicability(dto.getGreenTaxContractApplicability());
    existingTripBook.getGreenTaxDetail().setEntryType(dto.getGreenTaxEntryType());
    existingTripBook
        .getMultiplePickupDeliveryDetail()
        .setApplicability(dto.getPickupDeliveryApplicability());
    existingTripBook.getMultiplePickupDeliveryDetail().setRate(dto.getPickupDeliveryRate());
    // Every loading/unloading row gets the same contract-level applicability and charge types.
    existingTripBook
        .getLoadingUnloadingDetails()
        .forEach(
            loadingUnloadingDetail -> {
              loadingUnloadingDetail.setLoadingApplicability(dto.getLoadingChargeApplicability());
              loadingUnloadingDetail.setUnloadingApplicability(
                  dto.getUnloadingChargeApplicability());
              loadingUnloadingDetail.setLoadingChargeType(dto.getLoadingChargeType());
              loadingUnloadingDetail.setUnloadingChargeType(dto.getUnloadingChargeType());
            });
    existingTripBook
        .getTripDetentionDetails()
        .forEach(
            detention -> {
              detention.setApplicability(dto.getDetentionApplicability());
              detention.setCalculationType(dto.getDetentionCalculationType());
              detention.setRate(dto.getDetentionRate());
              detention.setCwhExclusionHours(dto.getDetentionExclusionHours());
              // Slabs are replaced only when the contract supplies some; an empty or null slab
              // list leaves the old slabs in place.
              if (!CollectionUtils.isEmpty(dto.getDetentionChargeSlabs())) {
                detention.getSlabDetails().forEach(sd -> sd.setTripDetentionDetail(null));
                detention.getSlabDetails().clear();
                detention.getSlabDetails().addAll(getDetentionSlabs(detention, dto.getDetentionChargeSlabs()));
              }
            });
    // Runs last, since it reads the rebuilt children and each detention row's new applicability.
    existingTripBook = updateFieldPropertiesOnContractRouteChange(existingTripBook);
    // A null source skips the history record; otherwise the history is saved with the new route
    // code.
    if (routeTagSource != null) {
      routeTagHistoryService.save(existingTripBook.getJourneyId(), routeTagSource,
          existingTripBook.getContractRouteCode());
    }
    return existingTripBook;
  }

  /*
  Updating the field properties on contract route change. Anything entered should not be changed.
  */
  private TripBook updateFieldPropertiesOnContractRouteChange(TripBook tripBook) {
    // Keeps copies of the properties in the loading, unloading, touchpoint, incidental, other
    // charge, freight and static sections. A property of any other section is dropped unless the
    // loops below re-create it from the current children.
    List<TripBookFieldProperty> updatedProperties = new ArrayList<>();
    Map<String, TripBookFieldProperty> propertyMap = new HashMap<>();
    for (TripBookFieldProperty property : tripBook.getTripBookFieldProperties()) {
      if (FieldPropertySection.LOADING_CHARGE_SECTION.getSectionName().equals(property.getSection())
          || FieldPropertySection.UNLOADING_CHARGE_SECTION.getSectionName().equals(property.getSection())
          || FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())
          || FieldPropertySection.INCIDENTAL_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())
          || FieldPropertySection.OTHER_CHARGE_SECTION.getSectionName().equals(property.getSection())
          || FieldPropertySection.FREIGHT_CHARGE_SECTION
              .getSectionName()
              .equals(property.getSection())
          || FieldPropertySection.STATIC_DETAIL_SECTION
              .getSectionName()
              .equals(property.getSection())) {
        updatedProperties.add(TripBookFieldProperty.copy(property));
      }
      // Every existing property is indexed by section|fieldName, so the loops below can reuse
      // values already entered.
      propertyMap.put(property.getSection() + "|" + property.getFieldName(), property);
    }

    // Client field properties follow the current client field rows. An indexed property is copied;
    // a new name gets an applicable, optional, unfilled property; properties for removed fields
    // disappear.
    for (ClientCustomFieldDetail clientField : tripBook.getClientCustomFieldDetails()) {
      if (propertyMap.containsKey(
          FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName()
              + "|"
              + clientField.getFieldName())) {
        updatedProperties.add(
            TripBookFieldProperty.copy(
                propertyMap.get(
                    FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName()
                        + "|"
                        + clientField.getFieldName())));
      } else {
        updatedProperties.add(
            TripBookFieldProperty.builder()
                .fieldName(clientField.getFieldName())
                .section(FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName())
                .isMandatory(false)
                .isApplicable(true)
                .isUserEdited(false)
                .propertyType(FieldPropertyType.NONE)
                .isValueFilled(false)
                .tripBook(tripBook)
                .build());
      }
    }

    // POD field properties follow the same rule as client fields.
    for (PodCustomFieldDetail podField : tripBook.getPodCustomFieldDetails()) {
      if (propertyMap.containsKey(
          FieldPropertySection.POD_FIELD_SECTION.getSectionName() + "|" + podField.getFieldName())) {
        updatedProperties.add(
            TripBookFieldProperty.copy(
                propertyMap.get(
                    FieldPropertySection.POD_FIELD_SECTION.getSectionName()
                        + "|"
                        + podField.getFieldName())));
      } else {
        updatedProperties.add(
            TripBookFieldProperty.builder()
                .fieldName(podField.getFieldName())
                .section(FieldPropertySection.POD_FIELD_SECTION.getSectionName())
                .isMandatory(false)
                .isApplicable(true)
                .isUserEdited(false)
                .propertyType(FieldPropertyType.NONE)
                .isValueFilled(false)
                .tripBook(tripBook)
                .build());
      }
    }

    // Document properties follow the same rule, keyed by document name.
    for (ScannedDocumentDetail detail : tripBook.getScannedDocumentDetails()) {
      if (propertyMap.containsKey(
          FieldPropertySection.DOCUMENT_SECTION.getSectionName() + "|" + detail.getDocumentName())) {
        updatedProperties.add(
            TripBookFieldProperty.copy(
                propertyMap.get(
                    FieldPropertySection.DOCUMENT_SECTION.getSectionName()
                        + "|"
                        + detail.getDocumentName())));
      } else {
        updatedProperties.add(
            TripBookFieldProperty.builder()
                .fieldName(detail.getDocumentName())
                .section(FieldPropertySection.DOCUMENT_SECTION.getSectionName())
                .isMandatory(false)
                .isApplicable(true)
                .isUserEdited(false)
                .propertyType(FieldPropertyType.NONE)
                .isValueFilled(false)
                .tripBook(tripBook)
                .build());
      }
    }

    // Detention properties depend on each row's applicability. BASED_ON_MANUAL_INPUT needs one
    // MANUAL_DETENTION_CHARGES property per CWH, BASED_ON_POD_READIN needs POD_CHECK_IN and
    // POD_CHECK_OUT, and any other applicability needs none, so its old properties are dropped.
    // getApplicability must be non-null.
    for (TripDetentionDetail detail : tripBook.getTripDetentionDetails()) {
      if (detail.getApplicability().equals(DetentionApplicability.BASED_ON_MANUAL_INPUT)) {
        String key =
            FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName()
                + "|"
                + "MANUAL_DETENTION_CHARGES"
                + "|"
                + detail.getCwhCode();
        if (propertyMap.containsKey(key)) updatedProperties.add(TripBookFieldProperty.copy(propertyMap.get(key)));
        else {
          // A new manual property counts as filled only for a non-null, non-zero amount, so an
          // amount of 0.00 counts as unfilled.
          updatedProperties.add(
              TripBookFieldProperty.builder()
                  .fieldName("MANUAL_DETENTION_CHARGES|" + detail.getCwhCode())
                  .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
                  .isMandatory(true)
                  .isApplicable(true)
                  .isUserEdited(false)
                  .propertyType(FieldPropertyType.NONE)
                  .isValueFilled(
                      detail.getManualDetentionCharges() != null
                          && detail.getManualDetentionCharges().compareTo(BigDecimal.ZERO) != 0)
                  .tripBook(tripBook)
                  .build());
        }
      } else if (detail.getApplicability().equals(DetentionApplicability.BASED_ON_POD_READIN)) {
        String key =
            FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName()
                + "|"
                + "POD_CHECK_IN"
                + "|"
                + detail.getCwhCode();
        if (propertyMap.containsKey(key))
          updatedProperties.add(TripBookFieldProperty.copy(propertyMap.get(key)));
        else {
          // A new check-in or check-out property is filled when its timestamp is set.
          updatedProperties.add(
              TripBookFieldProperty.builder()
                  .fieldName("POD_CHECK_IN|" + detail.getCwhCode())
                  .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
                  .isMandatory(true)
                  .isApplicable(true)
                  .isUserEdited(false)
                  .propertyType(FieldPropertyType.NONE)
                  .isValueFilled(detail.getPodCheckInTimestamp() != null)
                  .tripBook(tripBook)
                  .build());
        }
        key =
            FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName()
                + "|"
                + "POD_CHECK_OUT"
                + "|"
                + detail.getCwhCode();
        if (propertyMap.containsKey(key))
          updatedProperties.add(TripBookFieldProperty.copy(propertyMap.get(key)));
        else {
          updatedProperties.add(
              TripBookFieldProperty.builder()
                  .fieldName("POD_CHECK_OUT|" + detail.getCwhCode())
                  .section(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName())
                  .isMandatory(true)
                  .isApplicable(true)
                  .isUserEdited(false)
                  .propertyType(FieldPropertyType.NONE)
                  .isValueFilled(detail.getPodCheckOutTimestamp() != null)
                  .tripBook(tripBook)
                  .build());
        }
      }
    }
    // Same detach, clear and refill of the existing collection as in updateOptionalContractFields.
    tripBook.getTripBookFieldProperties().forEach(tbfp -> tbfp.setTripBook(null));
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getTripBookFieldProperties().addAll(updatedProperties);
    return tripBook;
  }

  /**
   * Builds the same new INCOMPLETE trip book as makeNewTripBookEntry, but without a planning id, a
   * duplicate-journey check, a CMS lookup or a save. getAndUseCmsData can then fetch the contract
   * route for such an entity and save it.
   */
  @Override
  @Transactional
  public TripBook processTripCreateWithoutCmsData(CreateTripBook createTripBook) {
    TripBook tripBook =
        TripBook.builder()
            .journeyId(Objects.toString(createTripBook.getJourneyId(), null))
            .tripCode(createTripBook.getTripCode())
            .tripClientCode(createTripBook.getTripClientCode())
            .tripStatus(createTripBook.getTripStatus())
            .tripBookStatus(TripBookStatus.INCOMPLETE)
            .clientRoute(createTripBook.getClientRoute())
            .dortavikRoute(createTripBook.getDortavikRoute())
            .contractRouteCode(createTripBook.getContractRouteCode())
            .totalCharges(BigDecimal.ZERO)
            .completionScore(0.0)
            .departureTimestamp(
                createTripBook.getDepartureTimestamp() != null
                    ? new DateTime(createTripBook.getDepartureTimestamp())
                    : null)
            .arrivalTimestamp(
                createTripBook.getArrivalTimestamp() != null
                    ? new DateTime(createTripBook.getArrivalTimestamp())
                    : null)
            .vehicleNumber(createTripBook.getVehicleNumber())
            .vehicleType(createTripBook.getVehicleType())
            .tripSource(TripSource.PRIME)
            .build();
    tripBook.setTripBookFieldProperties(getFieldPropertiesOnTripCreate(createTripBook, tripBook));
    List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
    miscellaneousDetails.add(MiscellaneousDetail.builder().fieldName("LR_DATE").tripBook(tripBook).build());
    miscellaneousDetails.add(
        MiscellaneousDetail.builder().fieldName("GR_NUMBER").tripBook(tripBook).build());
    tripBook.setMiscellaneousDetails(miscellaneousDetails);
    return tripBook;
  }

  /**
   * Fetches the contract route for the trip book's code, applies contract details with the given
   * freight charge and CWH code lists, sets the origin and destination state codes, and saves
   * through preProcessAndSave. A missing CMS or meta store response throws before the save.
   */
  @Override
  @Transactional
  public TripBook getAndUseCmsData(
      TripBook tripBook,
      BigDecimal freightCharges,
      List<String> cwhCodes,
      List<String> loadingCwhCodes,
      List<String> unloadingCwhCodes,
      List<String> tpCwhCodes) {
    Response<PrimeContractRouteFullDetailDTO> response =
        cmsServiceClient.getPrimeContractRoute(
            UserContext.current().getBusinessContext() != null
                ? UserContext.current().getBusinessContext().name()
                : null,
            tripBook.getContractRouteCode());
    if (response != null && response.getResponse() != null) {
      ContractProcessedDetailDto dto =
          new ContractProcessedDetailDto(response.getResponse());
      tripBook =
          tripBookCmsService.useContractDetails(
              tripBook, dto, freightCharges, cwhCodes, loadingCwhCodes, unloadingCwhCodes, tpCwhCodes);
      tripBook = getStateCodes(tripBook, dto.getOriginCityName(), dto.getDestinationCityName());
    } else {
      throw new PrimeBillingException("Trip could not be Created. No response from CMS");
    }
    return preProcessAndSave(tripBook);
  }

  /**
   * Maps the response payload onto classType with a codehaus Jackson ObjectMapper, such as a
   * map-shaped payload into a DTO. A null payload returns null, and a new mapper is made on every
   * call.
   */
  @Override
  public <T> T convertTo(Response responseObject, Class<T> classType) {
    ObjectMapper oMapper = new ObjectMapper();
    Object responseObj = responseObject.getResponse();
    T object = null;
    if (responseObj != null) {
      object = oMapper.convertValue(responseObj, classType);
    }
    return object;
  }

  /**
   * Creates a trip book for a market-loaded trip, starting as DATA_MISSING with source MARKET, and
   * fills in the LR/GR values and the base property. It applies the CMS contract route with the
   * origin as the loading CWH, the destination as the unloading CWH, and the touchpoints. It then
   * writes the given check-in, check-out and manual detention amounts onto the detention rows,
   * saves, and returns the id read from the local entity.
   */
  @Override
  @Transactional
  public Long processMarketLoadedTrip(MarketLoadedTripBookDto dto) {
    TripBook tripBook =
        TripBook.builder()
            .journeyId(dto.getTripId())
            .tripClientCode(dto.getClientCode())
            .tripBookStatus(TripBookStatus.DATA_MISSING)
            .arrivalTimestamp(dto.getTripEndDate())
            .departureTimestamp(dto.getTripStartDate())
            .vehicleNumber(dto.getVehicleNumber())
            .vehicleType(dto.getVehicleType())
            .contractRouteCode(dto.getContractRouteCode())
            .contractRoute(dto.getContractRoute())
            .tripSource(TripSource.MARKET)
            .build();

    tripBook = processInformationForMarketLoadedTrip(tripBook, dto);
    // The set removes duplicates, so an origin equal to the destination appears once in the
    // all-CWH list. Touchpoint codes join it too, so getTouchpointCwh must be non-null.
    Set<String> cwhCodes = new HashSet<>();
    cwhCodes.add(dto.getOriginCwh());
    cwhCodes.add(dto.getDestinationCwh());
    dto.getTouchpointCwh().forEach(code -> cwhCodes.add(code));
    Response<PrimeContractRouteFullDetailDTO> response =
        cmsServiceClient.getPrimeContractRoute(
            UserContext.current().getBusinessContext() != null
                ? UserContext.current().getBusinessContext().name()
                : null,
            tripBook.getContractRouteCode());
    if (response != null && response.getResponse() != null) {
      // The all-CWH list is filled from the HashSet, so its order follows the set rather than the
      // trip order.
      tripBook =
          tripBookCmsService.useContractDetails(
              tripBook,
              new ContractProcessedDetailDto(response.getResponse()),
              null,
              new ArrayList<String>() {
                {
                  addAll(cwhCodes);
                }
              },
              new ArrayList<String>() {
                {
                  add(dto.getOriginCwh());
                }
              },
              new ArrayList<String>() {
                {
                  add(dto.getDestinationCwh());
                }
              },
              dto.getTouchpointCwh());
      tripBook = updateDetentionInfoForMarketTrips(tripBook, dto);
      // A supplied quantity overrides whatever charge basis quantity the freight detail holds;
      // null keeps it.
      if (dto.getUomQuantity() != null) {
        tripBook.getFreightDetail().setChargeBasisQuantity(dto.getUomQuantity());
      }
    } else {
      throw new PrimeBillingException("Trip could not be Created. No response from CMS");
    }
    preProcessAndSave(tripBook);
    return tripBook.getId();
  }

  /**
   * Charges the rate times the higher of vehicle capacity and actual weight. Capacity 9 with
   * weight 10 at rate 1000 gives 10000; capacity 12 with weight 10 gives 12000. A vehicle type not
   * in the list counts as capacity 0, so the weight is used, and the result is zero when the
   * weight is missing too.
   */
  @Override
  public BigDecimal calculateFreightChargeAsHigherValue(FreightDetail freightDetail) {
    Response<List<VehicleTypeDTO>> response = metaStoreClient.get();
    Double capacity = 0.0;
    if (response != null && response.getResponse() != null) {
      // The last vehicle type whose code equals the trip book's vehicle type wins. The freight
      // detail must be linked to its trip book.
      for (VehicleTypeDTO vehicleTypeDTO : response.getResponse()) {
        if (vehicleTypeDTO
            .getCode()
            .equals(freightDetail.getTripBook().getVehicleType())) {
          capacity = vehicleTypeDTO.getCapacityInTonnes();
        }
      }

      if (freightDetail.getActualWeight() != null
          && (capacity == 0 || capacity < freightDetail.getActualWeight())) {
        capacity = freightDetail.getActualWeight();
      }

      return freightDetail
          .getRatePerChargeBasis()
          .multiply(BigDecimal.valueOf(capacity.doubleValue()));
    } else if (freightDetail.getActualWeight() != null
        && freightDetail.getRatePerChargeBasis() != null) {
      // Without a vehicle type list the actual weight alone is used: weight 10 at rate 1000 gives
      // 10000. A missing weight or rate gives zero.
      return freightDetail
          .getRatePerChargeBasis()
          .multiply(BigDecimal.valueOf(freightDetail.getActualWeight()));
    } else {
      return BigDecimal.ZERO;
    }
  }

  /**
   * Stores LR dates as comma-joined epoch milliseconds and GR numbers as comma-joined text, the
   * forms getMiscellaneousDetailDto splits back. Empty lists store null. It also replaces the
   * property list with the single filled CONTRACT_ROUTE property.
   */
  private TripBook processInformationForMarketLoadedTrip(
      TripBook tripBook, MarketLoadedTripBookDto dto) {
    List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
    String commaSeparatedLrDates = "";
    String commaSeparatedGrNumbers = "";

    if (!CollectionUtils.isEmpty(dto.getLrDates())) {
      // A separator follows every item but the last, so two GR numbers A1 and B2 give "A1,B2".
      for (int i = 0; i < dto.getLrDates().size(); i++) {
        commaSeparatedLrDates += dto.getLrDates().get(i).getMillis();
        if (i != dto.getLrDates().size() - 1) commaSeparatedLrDates += ",";
      }
    }

    if (!CollectionUtils.isEmpty(dto.getGrNumbers())) {
      for (int i = 0; i < dto.getGrNumbers().size(); i++) {
        commaSeparatedGrNumbers += dto.getGrNumbers().get(i);
        if (i != dto.getGrNumbers().size() - 1) commaSeparatedGrNumbers += ",";
      }
    }

    miscellaneousDetails.add(
        MiscellaneousDetail.builder()
            .fieldName("LR_DATE")
            .tripBook(tripBook)
            .fieldValue(!StringUtils.isEmpty(commaSeparatedLrDates) ? commaSeparatedLrDates : null)
            .build());
    miscellaneousDetails.add(
        MiscellaneousDetail.builder()
            .fieldName("GR_NUMBER")
            .tripBook(tripBook)
            .fieldValue(
                !StringUtils.isEmpty(commaSeparatedGrNumbers) ? commaSeparatedGrNumbers : null)
            .build());
    tripBook.setMiscellaneousDetails(miscellaneousDetails);

    List<TripBookFieldProperty> properties = new ArrayList<>();
    properties.add(
        TripBookFieldProperty.builder()
            .fieldName("CONTRACT_ROUTE")
            .section(FieldPropertySection.FREIGHT_CHARGE_SECTION.getSectionName())
            .isMandatory(true)
            .isApplicable(true)
            .isValueFilled(true)
            .isUserEdited(false)
            .tripBook(tripBook)
            .propertyType(FieldPropertyType.NONE)
            .build());
    tripBook.setTripBookFieldProperties(properties);
    return tripBook;
  }

  /**
   * Rebuilds the detention list in trip order (origin, then touchpoints, then destination) from
   * rows matched by CWH code, and drops rows for any other code. Every given code must have a row,
   * since updateDetentionForCwh writes to it directly. toMap throws if two rows share a code.
   */
  private TripBook updateDetentionInfoForMarketTrips(TripBook tripBook, MarketLoadedTripBookDto dto) {
    Map<String, TripDetentionDetail> detentionMap =
        tripBook
            .getTripDetentionDetails()
            .stream()
            .collect(Collectors.toMap(x -> x.getCwhCode(), x -> x));

    List<TripDetentionDetail> updatedDetentions = new ArrayList<>();
    updatedDetentions.add(
        updateDetentionForCwh(
            detentionMap.get(dto.getOriginCwh()), dto.getOriginCwhInfo(), tripBook));
    for (MarketLoadedCwhInfo cwhInfo : dto.getTouchpointCwhInfo()) {
      updatedDetentions.add(
          updateDetentionForCwh(detentionMap.get(cwhInfo.getCwhCode()), cwhInfo, tripBook));
    }
    updatedDetentions.add(
        updateDetentionForCwh(
            detentionMap.get(dto.getDestinationCwh()), dto.getDestinationCwhInfo(), tripBook));

    // Detaches, clears, then re-links and re-adds the same row objects to the existing collection.
    for (TripDetentionDetail detail : tripBook.getTripDetentionDetails()) detail.setTripBook(null);
    tripBook.getTripDetentionDetails().clear();
    updatedDetentions.forEach(detention -> detention.setTripBook(tripBook));
    tripBook.getTripDetentionDetails().addAll(updatedDetentions);
    return tripBook;
  }

  /**
   * Overwrites the row's POD check-in, POD check-out and manual charge with the market trip's
   * values, nulls included.
   */
  private TripDetentionDetail updateDetentionForCwh(
      TripDetentionDetail detention, MarketLoadedCwhInfo cwhInfo, TripBook tripBook) {
    detention.setPodCheckInTimestamp(cwhInfo.getCheckInTimestamp());
    detention.setPodCheckOutTimestamp(cwhInfo.getCheckOutTimestamp());
    detention.setManualDetentionCharges(cwhInfo.getDetentionCharges());
    return detention;
  }

  /**
   * Takes the state code of the first city returned for each name, and makes both lookups before
   * checking either. A missing destination response throws after the from-state code is already
   * set on the entity.
   */
  private TripBook getStateCodes(TripBook tripBook, String originCity, String destinationCity) {
    Response<List<CityDTO>> originCityResponse = metaStoreClient.get(originCity);
    Response<List<CityDTO>> destinationCityResponse = metaStoreClient.get(destinationCity);
    if (originCityResponse != null && originCityResponse.getResponse() != null) {
      tripBook.setFromStateCode(originCityResponse.getResponse().get(0).getStateCode());
      if (destinationCityResponse != null
          && destinationCityResponse.getResponse() != null) {
        tripBook.setToStateCode(destinationCityResponse.getResponse().get(0).getStateCode());
      } else {
        throw new PrimeBillingException(
            "Trip Not Created. No Response from Meta Store");
      }
    } else {
      throw new PrimeBillingException(
          "Trip Not Created. No Response from Meta Store");
    }
    return tripBook;
  }

  /**
   * Loads the active trip books for the journey ids and converts each through the detailed view.
   * The transaction covers the walk over their child collections.
   */
  @Override
  @Transactional
  public List<TripBookAnnexureDto> getTripBookDetailByJourneyIds(List<Long> journeyIds) {
    List<TripBook> tripBooks = tripBookRepository.findByJourneyIdInAndIsActiveIsTrue(toStrings(journeyIds));
    return convertToAnnexureDto(tripBooks);
  }

  /**
   * An empty or null list gives an empty result.
   */
  private List<TripBookAnnexureDto> convertToAnnexureDto(List<TripBook> tripBooks) {
    List<TripBookAnnexureDto> detailDtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(tripBooks)) {
      tripBooks.forEach(tB -> detailDtos.add(convertToAnnexureDto(convertDetailDto(tB))));
    }
    return detailDtos;
  }

  /**
   * Copies the section DTOs from the detailed view; fieldPropertyMap is not carried over.
   */
  private TripBookAnnexureDto convertToAnnexureDto(TripBookDetailDto tripBookDetailDto) {
    return TripBookAnnexureDto.builder()
        .baseFreightDetails(tripBookDetailDto.getBaseFreightDetails())
        .customClientFieldDetails(tripBookDetailDto.getCustomClientFieldDetails())
        .customPodFieldDetails(tripBookDetailDto.getCustomPodFieldDetails())
        .detentionChargeDetails(tripBookDetailDto.getDetentionChargeDetails())
        .documentDetails(tripBookDetailDto.getDocumentDetails())
        .fuelSurchargeDetails(tripBookDetailDto.getFuelSurchargeDetails())
        .greenTaxDetails(tripBookDetailDto.getGreenTaxDetails())
        .incidentalChargeDetails(tripBookDetailDto.getIncidentalChargeDetails())
        .loadingChargeDetails(tripBookDetailDto.getLoadingChargeDetails())
        .miscellaneousDetails(tripBookDetailDto.getMiscellaneousDetails())
        .otherChargeDetails(tripBookDetailDto.getOtherChargeDetails())
        .pickupDeliveryDetails(tripBookDetailDto.getPickupDeliveryDetails())
        .staticTripDetails(tripBookDetailDto.getStaticTripDetails())
        .tPLoadingUnloadingChargeDetails(tripBookDetailDto.getTPLoadingUnloadingChargeDetails())
        .unloadingChargeDetails(tripBookDetailDto.getUnloadingChargeDetails())
        .build();
  }

  /**
   * Maps a vehicle type code to its cached name. A cache miss triggers a refresh and returns the
   * code itself for this call, so the name shows from a later call if the refresh brings it in. An
   * empty or null code gives null.
   */
  @Override
  public String getVehicleName(String vehicleCode) {
    if (StringUtils.isEmpty(vehicleCode))
      return null;
    if (cacheFactory.getVehicleTypesCodesMap().containsKey(vehicleCode)) {
      return cacheFactory.getVehicleTypesCodesMap().get(vehicleCode);
    } else {
      cacheFactory.refreshCache();
      return vehicleCode;
    }
  }

  /**
   * Passes the filters straight to the DAO. Unlike getPaginatedTripBooksByFilters, it does not add
   * BILLING_IN_PROGRESS when BILLED is asked for.
   */
  @Override
  public List<Long> getAllTripBookIdsByCriteria(
      List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCity,
      List<String> destinationCity,
      List<Long> tripIds,
      List<Long> tripBookIds,
      TripType tripType,
      List<FreightType> freightType,
      List<TripBookStatus> statuses,
      Long fromDate,
      Long toDate,
      final DateRangeBasis dateRangeBasis) {
    return tripBookDao.getAllTripBookIdsByCriteria(
        clientCode,
        serviceTypes,
        originCity,
        destinationCity,
        tripIds,
        tripBookIds,
        tripType,
        freightType,
        statuses,
        fromDate,
        toDate,
        dateRangeBasis);
  }

  /**
   * Same filters and rules as getAllTripBookIdsByCriteria, returning only the count.
   */
  @Override
  public Long getTripBookCountByCriteria(
      List<String> clientCode,
      List<ServiceType> serviceTypes,
      List<String> originCities,
      List<String> destinationCities,
      List<Long> tripIds,
      List<Long> tripBookIds,
      TripType tripType,
      List<FreightType> freightType,
      List<TripBookStatus> statuses,
      Long fromDate,
      Long toDate,
      final DateRangeBasis dateRangeBasis) {
    return tripBookDao.getTripBookCountByCriteria(
        clientCode,
        serviceTypes,
        originCities,
        destinationCities,
        tripIds,
        tripBookIds,
        tripType,
        freightType,
        statuses,
        fromDate,
        toDate,
        dateRangeBasis);
  }

  /**
   * Detaches and clears the incidental charge rows in place; nothing is saved here.
   */
  @Override
  public void deleteIncidentalCharges(final TripBook tripBook) {
    tripBook.getIncidentalChargeDetails().forEach(i -> i.setTripBook(null));
    tripBook.getIncidentalChargeDetails().clear();
  }

  /**
   * Detaches and clears the other charge rows in place; nothing is saved here.
   */
  @Override
  public void deleteOtherChargeDetails(final TripBook tripBook) {
    tripBook.getOtherChargeDetails().forEach(i -> i.setTripBook(null));
    tripBook.getOtherChargeDetails().clear();
  }

  /**
   * Returns the cache's map as it is, with no refresh.
   */
  @Override
  public Map<String, String> getVehicleMap() {
    return cacheFactory.getVehicleTypesCodesMap();
  }


  /**
   * Keeps null as null, so the repository receives the same absence; [12, 34] becomes ["12",
   * "34"].
   */
  private static List<String> toStrings(List<Long> ids) {
    return ids == null ? null : ids.stream().map(String::valueOf).collect(Collectors.toList());
  }

  /**
   * Filters by client codes, status names and a trip-start date range only. Each status name must
   * match a TripBookStatus constant exactly, or valueOf throws IllegalArgumentException. Null sets
   * are passed to the DAO as null.
   */
  @Override
  public List<Long> getTripBookIds(Set<String> clientCodes, Set<String> statuses, Long from,
      Long to) {
    List<TripBookStatus> tripBookStatuses = statuses == null ? null
        : statuses.stream().map(TripBookStatus::valueOf).collect(Collectors.toList());
    return tripBookDao.getAllTripBookIdsByCriteria(
        clientCodes == null ? null : new ArrayList<>(clientCodes), null, null, null, null, null,
        null, null, tripBookStatuses, from, to, DateRangeBasis.TRIP_START);
  }

  /**
   * Maps child trip book ids to parent ids, drops nulls and duplicates, and keeps the parents that
   * are active and editable. Children 5 and 6 of an unbilled parent 4 give [4].
   */
  @Override
  public List<Long> getEditableParentTripIds(List<Long> childTripBookIds) {
    if (CollectionUtils.isEmpty(childTripBookIds)) {
      return new ArrayList<>();
    }
    List<Long> parentIds = childTripBookIds.stream().map(splitRelationService::getParentId)
        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    return getTripBookEntriesById(parentIds).stream().filter(this::isEditable)
        .map(TripBook::getId).collect(Collectors.toList());
  }

  /**
   * Keeps the active trip books that are neither split children nor billed or billing in progress;
   * unknown or inactive ids drop out too.
   */
  @Override
  public List<Long> removeUneditableSplitTrips(List<Long> tripBookIds) {
    return getTripBookEntriesById(tripBookIds).stream()
        .filter(tb -> !TripSplitType.CHILD.equals(tb.getTripSplitType()) && isEditable(tb))
        .map(TripBook::getId).collect(Collectors.toList());
  }

  /**
   * Each row is an [id, departure] pair. The rows come from the contract code query and the route
   * code query, both given EDITABLE_STATUSES and TripSplitType.CHILD. An empty or null code set
   * skips its query.
   */
  @Override
  public List<FscRecalculationPayload> getFscRecalculationPayloads(Set<String> contractCodes,
      Set<String> routeCodes, DateTime from, DateTime to) {
    List<Object[]> rows = new ArrayList<>();
    if (!CollectionUtils.isEmpty(contractCodes)) {
      rows.addAll(tripBookRepository.findIdAndDepartureByContractCodeIn(contractCodes,
          EDITABLE_STATUSES, TripSplitType.CHILD));
    }
    if (!CollectionUtils.isEmpty(routeCodes)) {
      rows.addAll(tripBookRepository.findIdAndDepartureByContractRouteCodeIn(routeCodes,
          EDITABLE_STATUSES, TripSplitType.CHILD));
    }
    // Both ends of the range are inclusive; a trip without a departure time matches only when no
    // range is given.
    return rows.stream().filter(row -> {
      DateTime departure = (DateTime) row[1];
      if (from != null && (departure == null || departure.isBefore(from))) {
        return false;
      }
      // With a range from day 1 to day 3, a departure at exactly day 3 is kept. distinct then
      // keeps one payload per id when a trip book matched both queries.
      return to == null || (departure != null && !departure.isAfter(to));
    }).map(row -> (Long) row[0]).distinct().map(FscRecalculationPayload::new)
        .collect(Collectors.toList());
  }

  /**
   * Boolean form of isTripBookEditable: false for null, BILLED and BILLING_IN_PROGRESS.
   */
  @Override
  public boolean isEditable(TripBook tripBook) {
    return tripBook != null
        && !TripBookStatus.BILLING_IN_PROGRESS.equals(tripBook.getTripBookStatus())
        && !TripBookStatus.BILLED.equals(tripBook.getTripBookStatus());
  }

  /**
   * Each row pairs an UNBILLED trip book id with its list of missing diesel rates. An id is
   * returned, once, when any rate in its list is dated from the start of today in
   * Constants.IST_ZONE onward. Rate dates are compared as epoch milliseconds.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<Long> getIdsForFscTodayRateMissing() {
    // The start of today in that zone, so a rate dated earlier today still counts.
    long startOfToday = DateTime.now(Constants.IST_ZONE).withTimeAtStartOfDay().getMillis();
    return tripBookRepository.findIdAndMissingFuelPricesByStatus(TripBookStatus.UNBILLED).stream()
        .filter(row -> row[1] != null && ((List<DieselRateDTO>) row[1]).stream()
            .anyMatch(rate -> rate.getDate() != null && rate.getDate() >= startOfToday))
        .map(row -> (Long) row[0]).distinct().collect(Collectors.toList());
  }

  /**
   * Unknown, inactive and non-editable ids are skipped silently, and an empty or null list does
   * nothing.
   */
  @Override
  @Transactional
  public void updateTripBookStatus(List<Long> tripBookIds, TripBookStatus status) {
    if (CollectionUtils.isEmpty(tripBookIds)) {
      return;
    }
    // Saved without preProcessAndSave, which would derive the status again.
    List<TripBook> tripBooks = getTripBookEntriesById(tripBookIds).stream()
        .filter(this::isEditable).collect(Collectors.toList());
    tripBooks.forEach(tb -> tb.setTripBookStatus(status));
    save(tripBooks);
  }

  /**
   * Compares nine charge components of two detailed views and lists the changed ones, in the fixed
   * order they are put in, which LinkedHashMap keeps.
   */
  @Override
  public List<ChangeLogDTO.BillingComponentChangeLog> getBillingComponentChanges(
      TripBookDetailDto oldTripBook, TripBookDetailDto newTripBook) {
    // Each entry holds the old amount at index 0 and the new one at index 1; a missing section
    // gives null.
    Map<String, BigDecimal[]> components = new LinkedHashMap<>();
    components.put(FieldPropertySection.FREIGHT_CHARGE_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getBaseFreightDetails() != null ? oldTripBook.getBaseFreightDetails().getFreightCharge() : null,
        newTripBook.getBaseFreightDetails() != null ? newTripBook.getBaseFreightDetails().getFreightCharge() : null});
    components.put(FieldPropertySection.FUEL_SURCHARGE_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getFuelSurchargeDetails() != null ? oldTripBook.getFuelSurchargeDetails().getTotal() : null,
        newTripBook.getFuelSurchargeDetails() != null ? newTripBook.getFuelSurchargeDetails().getTotal() : null});
    components.put(FieldPropertySection.GREEN_TAX_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getGreenTaxDetails() != null ? oldTripBook.getGreenTaxDetails().getCharges() : null,
        newTripBook.getGreenTaxDetails() != null ? newTripBook.getGreenTaxDetails().getCharges() : null});
    components.put(FieldPropertySection.MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getPickupDeliveryDetails() != null ? oldTripBook.getPickupDeliveryDetails().getTotalCharges() : null,
        newTripBook.getPickupDeliveryDetails() != null ? newTripBook.getPickupDeliveryDetails().getTotalCharges() : null});
    components.put(FieldPropertySection.NO_ENTRY_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getNoEntryDetailDto() != null ? oldTripBook.getNoEntryDetailDto().getCharges() : null,
        newTripBook.getNoEntryDetailDto() != null ? newTripBook.getNoEntryDetailDto().getCharges() : null});
    components.put(FieldPropertySection.GVW_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getGvwDetailDto() != null ? oldTripBook.getGvwDetailDto().getCharges() : null,
        newTripBook.getGvwDetailDto() != null ? newTripBook.getGvwDetailDto().getCharges() : null});
    components.put(FieldPropertySection.TRACKING_CHARGES_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getTrackingChargesDetailDto() != null ? oldTripBook.getTrackingChargesDetailDto().getCharge() : null,
        newTripBook.getTrackingChargesDetailDto() != null ? newTripBook.getTrackingChargesDetailDto().getCharge() : null});
    components.put(FieldPropertySection.DOCUMENT_HANDLING_CHARGES_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getDocumentHandlingDetailsDto() != null ? oldTripBook.getDocumentHandlingDetailsDto().getCharge() : null,
        newTripBook.getDocumentHandlingDetailsDto() != null ? newTripBook.getDocumentHandlingDetailsDto().getCharge() : null});
    components.put(FieldPropertySection.BUSINESS_DEVELOPMENT_SECTION.getDisplayName(), new BigDecimal[]{
        oldTripBook.getBusinessDevelopmentSurchargeDetailDto() != null ? oldTripBook.getBusinessDevelopmentSurchargeDetailDto().getTotal() : null,
        newTripBook.getBusinessDevelopmentSurchargeDetailDto() != null ? newTripBook.getBusinessDevelopmentSurchargeDetailDto().getTotal() : null});
    // A missing amount counts as zero; only components whose amount changed are listed.
    List<ChangeLogDTO.BillingComponentChangeLog> changes = new ArrayList<>();
    components.forEach((name, values) -> {
      BigDecimal oldValue = values[0] != null ? values[0] : BigDecimal.ZERO;
      BigDecimal newValue = values[1] != null ? values[1] : BigDecimal.ZERO;
      // compareTo ignores scale, so 100.0 and 100.00 count as unchanged. An amount that goes from
      // 50 to absent is logged as 50 to 0.
      if (oldValue.compareTo(newValue) != 0) {
        changes.add(ChangeLogDTO.BillingComponentChangeLog.builder().fieldName(name)
            .oldValue(oldValue).newValue(newValue).build());
      }
    });
    return changes;
  }

  /**
   * Sends every trip book to the invoice service as a rule input and sorts the results into the
   * helper. Trip book ids are grouped by billing state, and ids lacking a billing or mailing
   * address hash are listed separately. With setAddress true, the salted hex-encoded hashes and
   * invoice groups are written onto the entities, which are not saved here. Empty input returns an
   * empty helper without a service call.
   */
  @Override
  public RuleApplicabilityHelper getApplicableStateByTripBook(List<TripBook> tripBooks,
      String clientCode, ServiceType serviceType, boolean setAddress) {
    RuleApplicabilityHelper helper = new RuleApplicabilityHelper();
    if (CollectionUtils.isEmpty(tripBooks)) {
      return helper;
    }
    List<RuleInputDto> inputs = tripBooks.stream().map(this::toRuleInput)
        .collect(Collectors.toList());
    // Results are matched back by the string id set in toRuleInput. A null response leaves every
    // trip book on its origin state and in both update lists.
    Map<String, RuleApplicabilityWrapper> results = new HashMap<>();
    Response<List<RuleApplicabilityWrapper>> response =
        invoiceServiceClient.getGstApplicabilityByRulesV2(serviceType, clientCode, inputs);
    if (response != null && response.getResponse() != null) {
      response.getResponse().forEach(result -> results.put(result.getId(), result));
    }
    for (TripBook tripBook : tripBooks) {
      RuleApplicabilityWrapper result = results.get(String.valueOf(tripBook.getId()));
      GstRuleApplicabilityDto billing = result != null ? result.getBillingAddressResult() : null;
      GstRuleApplicabilityDto mailing = result != null ? result.getMailingAddressResult() : null;
      // The helper keeps one mailing flag and one invoice group, so the last trip book with a
      // result sets them.
      if (result != null) {
        helper.setMailingAddressEnabled(result.isMailingAddressEnabled());
      }
      // The billing state is the one a rule names, else the trip's origin state.
      String state = billing != null && !StringUtils.isEmpty(billing.getState())
          ? billing.getState() : tripBook.getFromStateCode();
      // A trip book with neither a rule state nor an origin state is left out of the grouping.
      if (state != null) {
        helper.getBillingStateToTripBookIds().add(state, tripBook.getId());
      }
      if (billing != null && !StringUtils.isEmpty(billing.getAddressHash())) {
        helper.setInvoiceGroup(billing.getInvoiceGroupByValue());
        if (setAddress) {
          tripBook.setClientAddressHash(
              EncryptionUtils.hexEncode(billing.getAddressHash(), encryptionSalt));
          tripBook.setInvoiceGroup(billing.getInvoiceGroupByValue());
        }
      } else {
        // With no usable billing hash, the id is listed for a billing address update and the
        // entity's stored hash is left unchanged.
        helper.getBillingAddressUpdateList().add(tripBook.getId());
      }
      if (mailing != null && !StringUtils.isEmpty(mailing.getAddressHash())) {
        if (setAddress) {
          tripBook.setClientMailingAddressHash(
              EncryptionUtils.hexEncode(mailing.getAddressHash(), encryptionSalt));
          tripBook.setMailingInvoiceGroup(mailing.getInvoiceGroupByValue());
        }
      } else {
        helper.getMailingAddressUpdateList().add(tripBook.getId());
      }
    }
    return helper;
  }

  /**
   * Carries the id as a string, the origin and destination city and state, and the custom field
   * values by name. A repeated field name keeps its last value.
   */
  private RuleInputDto toRuleInput(TripBook tripBook) {
    RuleInputDto input = new RuleInputDto();
    input.setId(String.valueOf(tripBook.getId()));
    input.setOriginCity(tripBook.getOriginCity());
    input.setOriginState(tripBook.getFromStateCode());
    input.setDestinationCity(tripBook.getDestinationCity());
    input.setDestinationState(tripBook.getToStateCode());
    Map<String, String> clientFields = new HashMap<>();
    if (tripBook.getClientCustomFieldDetails() != null) {
      tripBook.getClientCustomFieldDetails()
          .forEach(field -> clientFields.put(field.getFieldName(), field.getFieldValue()));
    }
    input.setCustomClientFieldMap(clientFields);
    Map<String, String> podFields = new HashMap<>();
    if (tripBook.getPodCustomFieldDetails() != null) {
      tripBook.getPodCustomFieldDetails()
          .forEach(field -> podFields.put(field.getFieldName(), field.getFieldValue()));
    }
    input.setCustomPodFieldMap(podFields);
    return input;
  }

  /**
   * The single state of the map, or null when there is none or more than one.
   */
  @Override
  public String getStateForAddress(MultiValueMap<String, Long> billingStateToTripBookIds) {
    // size counts states, not trip books: {S1: [1, 2]} gives "S1", while two states give null.
    if (billingStateToTripBookIds == null || billingStateToTripBookIds.size() != 1) {
      return null;
    }
    return billingStateToTripBookIds.keySet().iterator().next();
  }

  /**
   * With includeUnbilled false the list is INCOMPLETE, DATA_MISSING and EXCLUDED.
   */
  private List<TripBookStatus> editableStatuses(boolean includeUnbilled) {
    return EDITABLE_STATUSES.stream()
        .filter(status -> includeUnbilled || !TripBookStatus.UNBILLED.equals(status))
        .collect(Collectors.toList());
  }

  /**
   * A non-null service type must be an exact ServiceType constant name, or valueOf throws
   * IllegalArgumentException; null is passed through.
   */
  @Override
  public List<TripBook> getEditableTripBooksWithClientAndAddressHashAndServiceType(
      String clientCode, String addressHash, String serviceType, boolean includeUnbilled) {
    return tripBookRepository.findByClientAndAddressHashAndServiceType(clientCode, addressHash,
        serviceType != null ? ServiceType.valueOf(serviceType) : null,
        editableStatuses(includeUnbilled));
  }

  /**
   * Same query rules as the entity variant, returning ids only.
   */
  @Override
  public List<Long> getEditableTripBookIdsWithClientAndAddressHashAndServiceType(
      String clientCode, String addressHash, String serviceType, boolean includeUnbilled) {
    return tripBookRepository.findIdsByClientAndAddressHashAndServiceType(clientCode, addressHash,
        serviceType != null ? ServiceType.valueOf(serviceType) : null,
        editableStatuses(includeUnbilled));
  }

  /**
   * Hibernate.initialize forces each lazy property collection to load now, so it can be read after
   * the session ends; it must be called while the session is open.
   */
  @Override
  public void fetchPropertiesForTripBooks(List<TripBook> tripBooks) {
    tripBooks.forEach(tripBook -> Hibernate.initialize(tripBook.getTripBookFieldProperties()));
  }

  /**
   * Queues a SCHEDULED task whose payload is "clientCode,serviceType": C1 and S1 give "C1,S1". The
   * handler bean name comes from TASK_HANDLERS, and the service type also serves as the business
   * context.
   */
  @Override
  public void createTask(String clientCode, String serviceType, TaskType taskType,
      boolean emailTriggered) {
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(taskType);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    task.setServiceMilestone("SCHEDULED");
    task.setHandlerClass(TASK_HANDLERS.get(taskType));
    task.setPayload(clientCode + "," + serviceType);
    task.setBusinessContext(serviceType);
    task.setEmailTriggered(emailTriggered);
    task.setCreatedTimestamp(DateTime.now().getMillis());
    scheduleTaskService.create(task);
  }

  /**
   * Clears the billing and mailing hashes and invoice groups on the active trip books among the
   * ids; an empty or null list does nothing.
   */
  @Override
  @Transactional
  public void resetAddressHash(List<Long> tripBookIds) {
    if (CollectionUtils.isEmpty(tripBookIds)) {
      return;
    }
    List<TripBook> tripBooks = getTripBookEntriesById(tripBookIds);
    tripBooks.forEach(tripBook -> {
      tripBook.setClientAddressHash(null);
      tripBook.setInvoiceGroup(null);
      tripBook.setClientMailingAddressHash(null);
      tripBook.setMailingInvoiceGroup(null);
    });
    // The completion score reads the address flags from the hashes, so they follow here.
    preProcessAndSave(tripBooks);
  }

  /**
   * Returns null when no active failed record exists for the journey.
   */
  @Override
  public FailedTripBook getFailedTripBook(Long journeyId) {
    return failedTripBookRepository.findByJourneyIdAndIsActiveIsTrue(journeyId);
  }

  /**
   * Searches CMS for routes the failed trip could attach to, using its new client code; a missing
   * response gives an empty list.
   */
  @Override
  public List<String> searchAttachableRoutes(FailedTripBook failedTripBook) {
    Response<List<String>> response = cmsServiceClient.searchAttachableRoutes(
        failedTripBook.getServiceType(), failedTripBook.getNewClientCode(),
        failedTripBook.getTripType(), failedTripBook.getFreightType(),
        failedTripBook.getVehicleType(), failedTripBook.getCityCodes(),
        failedTripBook.getPlacementTime());
    return response != null && response.getResponse() != null ? response.getResponse()
        : new ArrayList<>();
  }

  /**
   * Rebuilds a creation request from a failed record. The record's new client code becomes the
   * trip client code, and the stored comma-joined city and CWH codes are split into lists.
   */
  @Override
  public CreateTripBook failedTripBookToCreateTripBook(FailedTripBook ftb) {
    CreateTripBook createTripBook = new CreateTripBook();
    createTripBook.setJourneyId(ftb.getJourneyId());
    createTripBook.setPlanningId(ftb.getPlanningId());
    createTripBook.setTripCode(ftb.getTripCode());
    createTripBook.setTripClientCode(ftb.getNewClientCode());
    createTripBook.setTripStatus(ftb.getTripStatus());
    createTripBook.setDepartureTimestamp(ftb.getDepartureTimestamp());
    createTripBook.setArrivalTimestamp(ftb.getArrivalTimestamp());
    createTripBook.setPlacementTime(ftb.getPlacementTime());
    createTripBook.setClientRoute(ftb.getClientRoute());
    createTripBook.setDortavikRoute(ftb.getDortavikRoute());
    createTripBook.setVehicleNumber(ftb.getVehicleNumber());
    createTripBook.setVehicleType(ftb.getVehicleType());
    createTripBook.setContractRouteCode(ftb.getContractRouteCode());
    createTripBook.setOriginPitStop(ftb.getOriginPitStop());
    createTripBook.setDestinationPitStop(ftb.getDestinationPitStop());
    createTripBook.setFreightCharges(ftb.getFreightCharges());
    createTripBook.setTripType(ftb.getTripType());
    createTripBook.setCityCodes(splitCodes(ftb.getCityCodes()));
    createTripBook.setCwhCodes(splitCodes(ftb.getCwhCodes()));
    return createTripBook;
  }

  /**
   * Trims each piece: " A, B " gives ["A", "B"]; null or empty gives an empty list.
   */
  private static List<String> splitCodes(String codes) {
    return StringUtils.isEmpty(codes) ? new ArrayList<>()
        : Arrays.stream(codes.split(",")).map(String::trim).collect(Collectors.toList());
  }

  /**
   * Sets a manual fuel surcharge after three checks in order. The trip book must exist and be
   * editable (a missing one fails the editability check), it must belong to the client, and it
   * must have the APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION applicability. It is then saved
   * through preProcessAndSave, so processPrePersist runs with the new amount.
   */
  @Override
  @Transactional
  public void updateManualFuelSurcharge(String clientCode, Long tripBookId, BigDecimal fscAmount) {
    TripBook tripBook = getTripBookEntryById(tripBookId);
    isTripBookEditable(tripBook);
    // clientCode is dereferenced, so it must be non-null.
    if (!clientCode.equals(tripBook.getTripClientCode())) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Trip does not belong to client " + clientCode);
    }
    FuelSurchargeDetail fsc = tripBook.getFuelSurchargeDetail();
    if (fsc == null || !FuelSurchargeApplicability.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION
        .equals(fsc.getFuelSurchargeApplicability())) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Fuel surcharge of this trip is not a manual input");
    }
    fsc.setFuelSurcharge(fscAmount);
    preProcessAndSave(tripBook);
  }

  /**
   * Adds the POD and client custom fields the trip book lacks, each with an applicable, optional,
   * unfilled property, and never removes any. propertyMap is the caller's index of existing
   * properties by section|fieldName, and it is updated as properties are added. A name repeated in
   * the input therefore creates one row and one property.
   */
  @Override
  public void alterCustomFields(TripBook tripBook, List<CustomField> podFields,
      List<CustomField> clientFields, Map<String, TripBookFieldProperty> propertyMap) {
    Set<String> podNames = tripBook.getPodCustomFieldDetails().stream()
        .map(PodCustomFieldDetail::getFieldName).collect(Collectors.toSet());
    for (CustomField field : podFields) {
      // Set.add returns false for a name already present, so existing rows and repeats within the
      // input are skipped.
      if (podNames.add(field.getFieldName())) {
        tripBook.getPodCustomFieldDetails().add(PodCustomFieldDetail.builder().tripBook(tripBook)
            .fieldName(field.getFieldName()).build());
      }
      // The property check is separate from the row check, so an existing row that has no property
      // still gets one.
      addCustomFieldProperty(tripBook, FieldPropertySection.POD_FIELD_SECTION.getSectionName(),
          field.getFieldName(), propertyMap);
    }
    Set<String> clientNames = tripBook.getClientCustomFieldDetails().stream()
        .map(ClientCustomFieldDetail::getFieldName).collect(Collectors.toSet());
    for (CustomField field : clientFields) {
      if (clientNames.add(field.getFieldName())) {
        tripBook.getClientCustomFieldDetails().add(ClientCustomFieldDetail.builder()
            .tripBook(tripBook).fieldName(field.getFieldName()).build());
      }
      addCustomFieldProperty(tripBook, FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName(),
          field.getFieldName(), propertyMap);
    }
  }

  private void addCustomFieldProperty(TripBook tripBook, String section, String fieldName,
      Map<String, TripBookFieldProperty> propertyMap) {
    // Same key form the map uses: section S and field F give "S|F".
    String key = section.concat("|").concat(fieldName);
    if (propertyMap.containsKey(key)) {
      return;
    }
    TripBookFieldProperty property = TripBookFieldProperty.builder()
        .fieldName(fieldName)
        .section(section)
        .isApplicable(true)
        .isUserEdited(false)
        .isMandatory(false)
        .isValueFilled(false)
        .tripBook(tripBook)
        .propertyType(FieldPropertyType.NONE)
        .build();
    tripBook.getTripBookFieldProperties().add(property);
    propertyMap.put(key, property);
  }
}
