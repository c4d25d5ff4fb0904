/*
 * Serves the pilot mobile app with app metadata, trip information for a tracking stop, S3 file
 * uploads and feature-flag answers. For metadata, the newest app version is read and a pending
 * policy is added when configured properties and a per-user query say this pilot must still accept
 * it. For trip info, getTripInfo starts from the session pilot and a tracking id, asks the
 * tracking service for the previous pitstop and the journey's loading and unloading stops, and
 * classifies the current stop as origin, destination or touching. It then fills a PilotTripInfoDto
 * with the vehicle service's trip advance, location strings, warehouse contacts, translated
 * INFORMATION resources and document info. getTripInfoAux resolves non-trip tracking ids to a trip
 * tracking before calling getTripInfo. The feature checks build a PilotAppFeatureDto from the
 * session pilot and the request's app build number and mostly delegate to the cashless service.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppMetaDataDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.PilotTripInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.WareHouseInfo;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ScreenTypes;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AppVersionFeatures;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.Campaign;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.IndentService;
import com.dortavik.prime.tracking.pilot.common.service.NoticeAcceptanceService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.AppVersionFeaturesService;
import com.dortavik.prime.tracking.pilot.common.service.app.CashlessService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotCampaignService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryExecutorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.BonusMasterService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotTrainingService;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PilotAppGeneralServiceImpl implements PilotAppGeneralService {

    private static final Logger log =
            LoggerFactory.getLogger(PilotAppGeneralServiceImpl.class);

    /**
     * Base of the internal vehicle service; getTripAdvance appends the pilot advance endpoint and
     * query parameters to it.
     */
    @Value("${vehicle.internalurl}")
    private String VEHICLE_BASE_URL;

    /**
     * Default bucket for uploadImageToS3 when the caller passes a null bucket name.
     */
    @Value("${aws.s3.pilot.payout.bucketName}")
    private String bucketName;

    @Autowired
    private HubService hubService;

    @Autowired
    private CashlessService cashlessService;

    @Autowired
    private AppVersionFeaturesService appVersionFeaturesService;

    @Autowired
    private PrimePropertyService primePropertyService;

    @Autowired
    private PilotCampaignService pilotCampaignService;

    @Autowired private NoticeAcceptanceService noticeAcceptanceService;

    @Autowired private QueryExecutorService queryExecutorService;

    @Autowired private PilotAppSessionService appSessionService;

    @Autowired private ClientWarehouseService clientWarehouseService;

    @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;

    @Autowired private PilotAppResourceService pilotAppResourceService;

    @Autowired private ObjectMapper objectMapper;

    @Autowired private VehicleService vehicleService;

    @Autowired private PrimeRestClient primeRestClient;

    @Autowired private PilotAppActivityService pilotAppActivityService;

    @Autowired private TranslationService translationService;

    @Autowired private PilotAppUserPropertyService pilotAppUserPropertyService;

    @Autowired private BonusMasterService bonusMasterService;

    @Autowired private IndentService indentService;

    @Autowired private PilotAppDocumentService pilotAppDocumentService;

    @Autowired private S3BucketService s3BucketService;

    @Autowired private PayoutAppPresentationService payoutAppPresentationService;

    @Autowired private PilotTrainingService pilotTrainingService;

    @Value("${aws.s3.dortavik.baseURL}")
    private String baseURL;

    @Override
    public PilotAppMetaDataDTO getMetaData(User user, String language) {

        PilotAppMetaDataDTO pilotAppMetaDataDTO = new PilotAppMetaDataDTO();
        // Version data comes from the newest AppVersionFeatures row; policy data is added only
        // when the pilot still has to accept the configured policy.
        setPilotAppLatestVersionDetails(pilotAppMetaDataDTO);
        setPilotAppPolicyAcceptanceDetails(pilotAppMetaDataDTO, user);

        return pilotAppMetaDataDTO;
    }

    @Override
    public PilotTripInfoDto getTripInfo(Long cwhVntId) throws InvalidAccessTokenException, PrimeException {

        // Every later lookup keys off this id, so a null is rejected before any service call.
        if(cwhVntId == null ) {
            throw new PrimeException("cwhVnt supplied is null!!");
        }

        // The session pilot supplies the language for translated resources and the pilot id for
        // the trip advance lookup.
        User pilot = appSessionService.getSessionPilot();
        SupportedLanguage language = pilotAppUserPropertyService.getLanguageByPilotId(pilot.getId());
        // The response carries both the requested tracking (journey id, stop sequence, node) and
        // the last pitstop tracking, whose id and node feed the advance and hub lookups.
        PrevVehicleNodeTrackingsResponse prevVntsTillPrevPitstop = vehicleTrackingTriggerService.getPreviousPitstopTrackingForVehicleInOrder(cwhVntId);

        if(null == prevVntsTillPrevPitstop) {
            throw new PrimeException("previous vnt till prev pit-stop getting null");
        }

        VehicleNodeTrackingDto lastPitstopTracking = prevVntsTillPrevPitstop.getLastPitstopTracking();
        if(null == lastPitstopTracking) {
            throw new PrimeException("Last pitstop tracking getting null");
        }

        log.info(" Previous vnts till previous pit-stop tracking {}", prevVntsTillPrevPitstop);
        // The journey's loading and unloading trackings; the first element is read as the loading
        // stop and the last as the unloading stop.
        List<VehicleNodeTrackingDto> loadingAndUnloadingTrackings = vehicleTrackingTriggerService.getLoadingAndUnloadingTrackings(prevVntsTillPrevPitstop.getRequestTracking().getJourneyId());
        log.info("loadingAndUnloadingTrackings  fetched {}", loadingAndUnloadingTrackings);

        // Exactly two trackings are required; an empty list or any other count skips this block
        // and ends in the exception at the bottom.
        if(!CollectionUtils.isEmpty(loadingAndUnloadingTrackings) && loadingAndUnloadingTrackings.size() == 2) {
            // The unloading stop's sequence is the maximum; e.g. requested sequence 0 gives
            // ORIGIN, 3 against an unloading sequence of 3 gives DESTINATION, and 1 gives
            // TOUCHING.
            ClientWarehouseType clientWarehouseType = getClientWarehouseType(prevVntsTillPrevPitstop.getRequestTracking().getStopSequence(), loadingAndUnloadingTrackings.get(loadingAndUnloadingTrackings.size() - 1).getStopSequence());
            log.info(" Client ware house type {}", clientWarehouseType);
            IndentDto indentDto = getIndenDtoByJourneyId(prevVntsTillPrevPitstop.getRequestTracking().getJourneyId());
            if(indentDto == null) {
                throw new PrimeException("Indent getting null");
            }
            // The indent's one-way contract route code and the warehouse type select the
            // loading/unloading info; a null result is only logged and later counts as not
            // chargeable.
            PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo = pilotAppDocumentService.getLoadingUnLoadingInfoDTO(prevVntsTillPrevPitstop.getRequestTracking().getJourneyId(), clientWarehouseType, indentDto.getOneWayContractRouteCode());
            if(null == cwhInfo)
                log.warn("cwhInfo received from cms is null!");
            PilotTripInfoDto retVal = new PilotTripInfoDto();
            // The advance is looked up against the last pitstop tracking, not the requested one,
            // and falls back to 0.0 if the vehicle call fails.
            retVal.setTripAdvance(getTripAdvance(lastPitstopTracking.getId(), pilot.getId()));
            // The current warehouse is the requested tracking's node; its client code prefixes
            // both location strings and is passed on for the bonus check.
            ClientWarehouse currentClientWareHouse = clientWarehouseService.getById(prevVntsTillPrevPitstop.getRequestTracking().getNodeId());
            String clientCode = currentClientWareHouse.getClientCode();
            log.info("Current Client ware house details : {}", currentClientWareHouse);

            ClientWarehouse loadingCwh = clientWarehouseService.getById(loadingAndUnloadingTrackings.get(0).getNodeId());
            ClientWarehouse unloadingCwh = clientWarehouseService.getById(loadingAndUnloadingTrackings.get(loadingAndUnloadingTrackings.size() - 1).getNodeId());
            log.info("loading cwh {}, unloading cwh {}", loadingCwh, unloadingCwh);
            // With client code "ABC" and a loading city "Pune" the start location becomes
            // "ABC-Pune"; a missing code or city gives null.
            retVal.setStartLocation(getLocationString(clientCode, loadingCwh.getCity()));
            retVal.setEndLocation(getLocationString(clientCode, unloadingCwh.getCity()));
            // The hub code of the last pitstop node is what bonus eligibility is checked against.
            retVal.setWareHouseInfo(getWareHouseInfo(clientWarehouseType, cwhInfo, language,
                    currentClientWareHouse, hubService.findByHubId(lastPitstopTracking.getNodeId()).getCode(), indentDto.getVehicleType(),
                    clientCode));
            retVal.setDocumentInfoList(pilotAppDocumentService.getDocumentInfo(cwhInfo, clientWarehouseType));

            return retVal;
        }

        // Reached only when the loading/unloading pair was not exactly two entries.
        throw new PrimeException("loadingAndUnloadingTrackings not fetched correctly!");
    }

    @Override
    public PilotTripInfoDto getTripInfoAux(Long vntId) throws PrimeException, InvalidAccessTokenException {
        // The tracking's journey type decides whether it can be used directly or must be mapped to
        // a trip tracking first.
        VehicleNodeTrackingDto vntInfo = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
        log.info("supplied vnt info: {}", vntInfo);
        if(null == vntInfo) {
            throw new PrimeException("Supplied vnt info getting null");
        }
        // TRIP trackings go straight to getTripInfo with the same id.
        if(JourneyType.TRIP.equals(vntInfo.getJourneyType()))
            return getTripInfo(vntId);
        else {
            // For a non-trip tracking, the last tracking of the preceding trip is fetched as a
            // candidate replacement.
            VehicleNodeTrackingDto lastVntOfLastTrip = vehicleTrackingTriggerService.getLastTripVntForGiventNonTripVnt(vntId);
            log.info("lastVntOfLastTrip vnt : {}", lastVntOfLastTrip);
            // Only a non-trip tracking at stop sequence 0 that sits on the same node as that last
            // trip tracking is treated as the trip's stop; e.g. a non-trip journey starting at the
            // node where the previous trip ended reuses that trip's info.
            if(vntInfo.getStopSequence() == 0 && (lastVntOfLastTrip != null && lastVntOfLastTrip.getNode().equals(vntInfo.getNode()))) {
                return getTripInfo(lastVntOfLastTrip.getId());
            }
            else {
                // Any other non-trip tracking has no trip stop to classify, so the call fails.
                log.info("cannot determine loading or unloading!! vntId {}", vntId);
                throw new PrimeException("cannot determine loading or unloading");
            }
        }
    }

    @Override
    public IndentDto getIndenDtoByJourneyId(Long journeyId) {
        // A null journey id yields null, which getTripInfo turns into an "Indent getting null"
        // error.
        if(journeyId == null ) return null;
        // The journey id is first mapped to an indent id by the tracking service, then resolved to
        // the indent DTO.
        IndentDto indentDto = indentService.getIndentDto(vehicleTrackingTriggerService.getIndentIdFromLhtId(journeyId));
        return indentDto;
    }

    private String getLocationString(String clientCode, String city) {
        if( clientCode == null || city == null ) {
            return null;
        }
        return clientCode.concat("-").concat(city);
    }

    private ClientWarehouseType getClientWarehouseType(Integer stopSequence, Integer maxSequence) {
        // Sequence 0 is checked first, so a journey whose only stop is also the maximum is still
        // ORIGIN.
        if (stopSequence == 0) {
            return ClientWarehouseType.ORIGIN;
        } else if (stopSequence.equals(maxSequence)) {
            return ClientWarehouseType.DESTINATION;
        } else {
            return ClientWarehouseType.TOUCHING;
        }
    }

    private WareHouseInfo getWareHouseInfo(ClientWarehouseType clientWarehouseType,
                                           PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo,
                                           SupportedLanguage language,
                                           ClientWarehouse clientWarehouse,
                                           String lastHubCode, String vehicleType, String clientCode ) {
        // Combines the warehouse type, the warehouse's contact numbers and the resource-based info
        // list into one DTO.
        WareHouseInfo retVal = new WareHouseInfo();
        retVal.setClientWarehouseType(clientWarehouseType);

        List<String> phoneNumbers = pilotAppActivityService.getPilotAppCwhPhoneNumbers(clientWarehouse.getId());
        retVal.setContactNumbers(phoneNumbers);

        List<ResourceDto> infoList = getLoadingUnLoadingInfo(clientWarehouseType, cwhInfo, language,
                lastHubCode, vehicleType, clientCode);
        retVal.setInfoList(infoList);

        return retVal;
    }

    private List<ResourceDto> getLoadingUnLoadingInfo(ClientWarehouseType clientWarehouseType,
                                                      PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo,
                                                      SupportedLanguage language, String lastHubCode,
                                                      String vehicleType, String clientCode ) {
        // Stays false when the CMS info is null, which selects the NEGATIVE loading/unloading
        // tags.
        boolean loadingUnloadingChargeable = false;

        if (null != cwhInfo)
            loadingUnloadingChargeable = cwhInfo.isLoadingUnloadingChargeable();

        // Resources are fetched by type INFORMATION and grouped by tag; only the first resource of
        // each tag is used below.
        Map<PilotAppResourceTag, List<PilotAppResource>> resourcesMap =
                pilotAppResourceService.getByPilotResourceTypeAndPilotResourceTags(
                        PilotAppResourceType.INFORMATION,
                        getResourceTags(clientWarehouseType, loadingUnloadingChargeable)
                );

        log.info("resources map --- {}, size {}", resourcesMap, resourcesMap.size());

        List<ResourceDto> infoList = new ArrayList<>();
        // Each tag's resource JSON is parsed into a ResourceDto; a parse failure logs and drops
        // just that tag, the other tags still get added.
        resourcesMap.forEach((tag, resources) -> {
            try {
                ResourceDto resourceDto = objectMapper.readValue(
                        resources.get(0).getResourceInfo(),
                        ResourceDto.class
                );
                log.info("resource dto --- {}", resourceDto.toString());

                // The resource's display text serves as the translation key; when no translation
                // exists the text becomes an empty string.
                Translation translation = translationService.getTranslation(resourceDto.getDisplayText(), language.getLangCode());
                String displayText = null == translation ? "" : translation.getTranslation();
                switch (tag) {
                    case INDENT_INFO:
                        // The "${weight}" placeholder is filled with the rounded vehicle payload,
                        // e.g. "Load up to ${weight} tons" becomes "Load up to 16 tons".
                        resourceDto.setDisplayText(displayText.replace("${weight}",
                                getIndentWeight(vehicleType)));
                        infoList.add(resourceDto);
                        break;
                    case BONUS_INFO:
                        // Bonus info is shown only if the trip is eligible right now for the last
                        // hub, client and detention type; TOUCHING passes a null detention type.
                        if (bonusMasterService.isPilotTripEligibleForBonus(
                                lastHubCode, DateTime.now(), getDetentionType(clientWarehouseType), clientCode)) {
                            resourceDto.setDisplayText(displayText);
                            infoList.add(resourceDto);
                        }
                        break;
                    default:
                        resourceDto.setDisplayText(displayText);
                        infoList.add(resourceDto);
                        break;
                }
            } catch (IOException e) {
                // Jackson's parse errors are IOExceptions, so malformed resource JSON lands here
                // instead of failing the request.
                log.error("error while converting to resource dto {}", resources.get(0).getResourceInfo());
            }
        });

        log.info("info list created --- {}, size -- {}", infoList, infoList.size());

        return infoList;
    }

    /**
     * Only ORIGIN and DESTINATION map to a detention type; every other warehouse type gives null.
     */
    private DetentionType getDetentionType(ClientWarehouseType clientWarehouseType) {
        switch (clientWarehouseType) {
            case ORIGIN:
                return DetentionType.LOADING;
            case DESTINATION:
                return DetentionType.UNLOADING;
            default:
                return null;
        }
    }

    public String getIndentWeight(String vehicleType) {
        // The vehicle is looked up by vehicle type; a null vehicle type or no match leads to the
        // empty-string result.
        Vehicle vehicle = vehicleService.getVehicleByVehicleTypeForIndentWeight(vehicleType);

        if (vehicle != null && vehicle.getLadenWeightInTon() != null &&
                vehicle.getUnLadenWeightInTon() != null) {

            // Payload is laden minus unladen weight, rounded; e.g. 25.4 minus 9.1 is 16.3,
            // returned as "16".
            return String.valueOf(Math.round(vehicle.getLadenWeightInTon().floatValue() -
                    vehicle.getUnLadenWeightInTon().floatValue()));
        } else if (vehicle != null && vehicle.getMaxIndentCapacity() != null) {

            // Used only when either laden or unladen weight is missing; e.g. a capacity of 15.6
            // gives "16".
            return String.valueOf(Math.round(vehicle.getMaxIndentCapacity().floatValue()));

        }

        // An empty string leaves the weight placeholder blank rather than failing.
        return "";
    }

    @Override
    public List<PilotAppResourceTag> getResourceTags(ClientWarehouseType clientWarehouseType,
                                                     boolean loadingUnloadingChargeable) {
        log.info("get resource tags.. cwh type {}", clientWarehouseType);
        List<PilotAppResourceTag> retVal = new ArrayList<>();
        // BONUS_INFO leads the list for every handled type; the default branch returns a fresh
        // empty list, so it is dropped there.
        retVal.add(PilotAppResourceTag.BONUS_INFO);

        switch (clientWarehouseType) {
            case ORIGIN:
                // Origin example with chargeable loading: BONUS_INFO, INDENT_INFO,
                // LOADING_INSTRUCTIONS, LR_INFO, LOADING_INFO_POSITIVE.
                retVal.addAll(Arrays.asList(PilotAppResourceTag.INDENT_INFO,
                        PilotAppResourceTag.LOADING_INSTRUCTIONS,
                        PilotAppResourceTag.LR_INFO));
                if (loadingUnloadingChargeable)
                    retVal.add(PilotAppResourceTag.LOADING_INFO_POSITIVE);
                else
                    retVal.add(PilotAppResourceTag.LOADING_INFO_NEGATIVE);
                break;

            case DESTINATION:
                // Destination example without chargeable unloading: BONUS_INFO,
                // UNLOADING_INSTRUCTIONS, UNLOADING_INFO_NEGATIVE.
                retVal.add(PilotAppResourceTag.UNLOADING_INSTRUCTIONS);
                if (loadingUnloadingChargeable)
                    retVal.add(PilotAppResourceTag.UNLOADING_INFO_POSITIVE);
                else
                    retVal.add(PilotAppResourceTag.UNLOADING_INFO_NEGATIVE);
                break;

            case TOUCHING:
                // Touching stops get no chargeability tag, so the chargeable flag has no effect
                // here.
                retVal.add(PilotAppResourceTag.DEFAULT_TOUCHING_INSTRUCTIONS);
                break;

            default:
                return new ArrayList<>();
        }

        return retVal;
    }

    private Double getTripAdvance(Long vntId, Long pilotId){
        try{
            // Vehicle ids and pilot ids are appended as raw query values; the endpoint returns the
            // advance wrapped in a Response.
            String url = VEHICLE_BASE_URL+"/internal/pilot_vnt_advance?vntId="+vntId+"&pilotId="+pilotId;
            // The anonymous subclass keeps the generic Response<Double> type so the client can
            // deserialize the wrapped value.
            ParameterizedTypeReference<Response<Double>> typeReference = new ParameterizedTypeReference<Response<Double>>() {};
            return primeRestClient.get(url, null, typeReference, true, false).getResponse();
        }catch (Exception e){
            log.error("error communicating from vehicle. unable to fetch cash details!");
            return 0.0;
        }
    }

    private void setPilotAppLatestVersionDetails(PilotAppMetaDataDTO pilotAppMetaDataDTO) {

        AppVersionFeatures appVersionFeatures = appVersionFeaturesService.getLatestVersion();

        // The stored version string must be an integer; a non-numeric version makes
        // Integer.parseInt throw out of getMetaData.
        pilotAppMetaDataDTO.setAppVersionMetaData(Integer.parseInt(appVersionFeatures.getVersion()),
                appVersionFeatures.getCreatedTimestamp(), appVersionFeatures.getUpgradeHours());
    }

    private void setPilotCampaignDetails(PilotAppMetaDataDTO pilotAppMetaDataDTO, String language) {

        List<Campaign> campaigns = pilotCampaignService.getCampaignDetailByLanguage(language);
        // Adds one campaign entry per campaign returned for the language; an empty list adds
        // nothing.
        campaigns.forEach(x -> pilotAppMetaDataDTO.setCampaignData(x.getId(), x.getTitle(), x.getContent()));
    }

    private void setPilotAppPolicyAcceptanceDetails(PilotAppMetaDataDTO pilotAppMetaDataDTO, User user) {
        // The policy id, title and blocker timestamp come from configured properties; each is null
        // when unset.
        Long policyId =
                primePropertyService.getValueOrDefault(PrimePropertyName.PILOT_POLICY_TO_BE_ACCEPTED, null,
                        Long.class);
        String policyTitle =
                primePropertyService.getValueOrDefault(PrimePropertyName.PILOT_POLICY_TO_BE_ACCEPTED_TITLE,
                        null, String.class);
        Long policyBlockerTimestamp =
                primePropertyService.getValueOrDefault(
                        PrimePropertyName.PILOT_POLICY_ACCEPTANCE_BLOCKER_TIMESTAMP, null, Long.class);

        // Both id and title must be configured; otherwise no policy is offered and the query below
        // never runs.
        if (null != policyId && null != policyTitle) {
            String pilotPDPContractUsersQuery =
                    primePropertyService.getValueOrDefault(
                            PrimePropertyName.ENABLE_PILOT_CONTRACT_USER_SQL_QUERY, null, String.class);

            List<User> pilotPDPUsers = null;
            // Without a configured query, pilotPDPUsers stays null and no policy is added.
            if (!StringUtils.isEmpty(pilotPDPContractUsersQuery)) {
                // The configured query must end so that an "and" condition can be appended; the
                // suffix restricts results to this user.
                pilotPDPContractUsersQuery += " and u.id = " + user.getId() + " ;";
                try {
                    // A failing query is only logged, leaving the list null so the policy is
                    // skipped rather than failing the metadata call.
                    pilotPDPUsers = queryExecutorService.getUsersByQuery(pilotPDPContractUsersQuery);
                } catch (Exception e) {
                    log.error(
                            "Pilot App Meta data - Query execution error. Query {}, Error {}",
                            pilotPDPContractUsersQuery,
                            e);
                }
            }

            if (!CollectionUtils.isEmpty(pilotPDPUsers)) {
                // The returned users are filtered again by id, so a result without this pilot adds
                // nothing.
                Optional<User> matchingUser =
                        pilotPDPUsers.stream().filter(p -> p.getId().equals(user.getId())).findFirst();
                User pilot = matchingUser.orElse(null);
                // A pilot who has already accepted this policy id is not asked again.
                if (null != pilot && !noticeAcceptanceService.hasUserAcceptedNotice(policyId, user.getId())) {
                    boolean isBlocker = false;
                    if (null != policyBlockerTimestamp) {
                        // The property holds epoch milliseconds; a timestamp already in the past
                        // makes acceptance a blocker, while a future or missing one leaves it
                        // optional.
                        DateTime blockerTimestamp = new DateTime(policyBlockerTimestamp);
                        if (blockerTimestamp.isBeforeNow()) {
                            isBlocker = true;
                        }
                    }

                    pilotAppMetaDataDTO.addPolicyToBeAccepted(policyId, policyTitle, isBlocker );
                }
            }
        }
    }

    @Override
    public ClientWarehouseType getClientWarehouseType(Long vntId) {
        // The detention type of the action tracking picks the warehouse type; WFL and any unlisted
        // type both give TOUCHING.
        switch (pilotAppActivityService.getDetentionTypeFromActionVnt(vntId)) {
            case UNLOADING:
                return ClientWarehouseType.DESTINATION;
            case WFL:
                return ClientWarehouseType.TOUCHING;
            case LOADING:
                return ClientWarehouseType.ORIGIN;
            default:
                return ClientWarehouseType.TOUCHING;
        }
    }

    @Override
    public String uploadImageToS3(String folderName, MultipartFile multipartFile, String bucketName) throws PrimeException {
        try {

            // A null bucket argument falls back to the configured payout bucket.
            bucketName = bucketName == null ? this.bucketName : bucketName;
            log.info("uploadImageToS3, folderName {}, bucketName {}, oldFileName {}",folderName, bucketName, multipartFile.getOriginalFilename() );
            // The current epoch millis is inserted before the extension, e.g. "receipt.jpg"
            // becomes "receipt_<millis>.jpg"; a name with no extension ends in a bare dot.
            String newFileName =
                    FilenameUtils.getBaseName(multipartFile.getOriginalFilename())
                            + "_"
                            + new DateTime().getMillis()
                            + "."
                            + FilenameUtils.getExtension(multipartFile.getOriginalFilename());

            log.info("uploadImageToS3, folderName {}, bucketName {}, newFileName {}",folderName, bucketName, newFileName );
            // The URL returned by the S3 service is passed back unchanged to the caller.
            String url = s3BucketService.uploadDocument(multipartFile, bucketName, folderName, newFileName);

            log.info("Document url {}", url);

            return url;

        } catch (Exception e) {
            log.warn("Error in file upload IOException {}", e.getMessage());
            log.error("Error while uploading file to s3!! folderName - {} ", folderName);
            throw new PrimeException("error while uploading file to s3!");

        }
    }

    @Override
    public Boolean isFeatureEnabled(PilotAppFeatureDto featureDto, PrimePropertyName propertyName) {
        // Only CASHLESS is answered, by the cashless service; every other property returns null,
        // not false.
        switch (propertyName) {
            case CASHLESS:
                return cashlessService.isFeatureEnabled(featureDto);
            default:
                log.info("Currently method not available for property name {}", propertyName);
                return null;
        }
    }

    @Override
    public Map<PrimePropertyName, Boolean> isFeaturesEnabled(User sessionPilot,
                                                             List<PrimePropertyName> propertyNames) {
        Map<PrimePropertyName, Boolean> primePropertyNameBooleanMap = new HashMap<>();

        // A null pilot yields an empty map, so callers see every requested flag as absent.
        if (sessionPilot == null) {
            log.info("Getting session pilot as null");
            return primePropertyNameBooleanMap;
        }
        // The build number is taken from the current HTTP request and the hub code from the
        // pilot's current location.
        PilotAppFeatureDto featureDto =
                PilotAppFeatureDto.builder()
                        .buildNumber(HttpRequestUtils.getAppBuildNumber())
                        .hubCode(sessionPilot.getCurrentLocation())
                        .pilotId(sessionPilot.getId())
                        .build();
        // Results go into a map keyed by property, so repeated names just overwrite their own
        // entry and unhandled names are left out.
        for (PrimePropertyName propertyName : propertyNames) {
            switch (propertyName) {
                case CASHLESS:
                    // For CASHLESS the map holds whether the pilot has ever done a cashless duty,
                    // not the feature check used by isFeatureEnabled.
                    Boolean isPilotDoneAnyCashlessDuty =
                            cashlessService.hasPilotDoneAnyCashlessDuty(featureDto.getPilotId());
                    primePropertyNameBooleanMap.put(PrimePropertyName.CASHLESS, isPilotDoneAnyCashlessDuty);
                    break;

                    case PAYMENTS_NEW_ENABLED:
                    // PAYMENTS_NEW_ENABLED is reported as true without any lookup.
                    primePropertyNameBooleanMap.put(PrimePropertyName.PAYMENTS_NEW_ENABLED, true);
                    break;

                case PILOT_TRAINING_ENABLED:
                    // Training availability is decided by the pilot's current hub code.
                    Boolean isPilotTrainingEnabled = pilotTrainingService.isPilotTrainingEnabled(featureDto.getHubCode());
                    primePropertyNameBooleanMap.put(PrimePropertyName.PILOT_TRAINING_ENABLED, isPilotTrainingEnabled);
                    break;

                default:
                    log.info("Currently method not available for property name {}", propertyName);
                    break;
            }
        }
        return primePropertyNameBooleanMap;
    }

    @Override
    public Boolean checkForNewOroldFlow(
            User sessionPilot, PrimePropertyName featureName, PilotDuty duty) {
        // A null pilot means the old flow: false.
        if (sessionPilot == null) {
            return false;
        }
        PilotAppFeatureDto featureDto =
                PilotAppFeatureDto.builder()
                        .buildNumber(HttpRequestUtils.getAppBuildNumber())
                        .hubCode(sessionPilot.getCurrentLocation())
                        .pilotId(sessionPilot.getId())
                        .build();
        // Non-CASHLESS features return null from isFeatureEnabled and skip the block below, since
        // the CASHLESS comparison comes first and stops retVal being unboxed.
        Boolean retVal = this.isFeatureEnabled(featureDto, featureName);

        // A null duty or a duty still PLANNED keeps the plain feature result; otherwise the duty
        // itself must also be cashless.
        if (PrimePropertyName.CASHLESS.equals(featureName)
                && retVal
                && duty != null
                && !PilotDutyState.PLANNED.equals(duty.getDutyState())) {
            {
                Boolean response = this.cashlessService.isDutyCashless(duty.getId());
                log.info("{Prime property information for cashless  response {}", response);
                // Example: feature enabled but isDutyCashless returns false or null, so the result
                // becomes false.
                if (response != null) {
                    retVal = retVal && response;
                } else {
                    retVal = false;
                }
            }
        }
        return retVal;
    }

    @Override
    public Boolean checkForNewOrOldFlowOnApp(
            User sessionPilot, PrimePropertyName featureName, ScreenTypes screenType) {
        // Only KHARCHA_LOG is handled, answered by whether the pilot has ever done a cashless
        // duty; featureName is not consulted.
        switch (screenType) {
            case KHARCHA_LOG:
                return this.cashlessService.hasPilotDoneAnyCashlessDuty(sessionPilot.getId());
        }
        log.info("screen type not supported currently");
        // Any other screen type returns null instead of a boolean.
        return null;
    }
}
