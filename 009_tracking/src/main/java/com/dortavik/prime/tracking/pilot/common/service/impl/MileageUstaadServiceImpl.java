/*
 * Picks each hub's top drivers by average daily mileage, saves them as mileage ustaad records,
 * notifies them and their hub's pilots, and serves the records back with user and profile photo
 * details. computeMileageUstaadForDuration builds the records from completed trips. It groups
 * pilots by the hub in their current location and splits each hub's ranked list into bands, saved
 * through the repository. createAndSendMileageUstaadNotifications reads the active records
 * covering a window, sends a selection notice to each chosen pilot, then a hub notice to that
 * hub's pilots; each send is gated per pilot by the feature configuration. A chosen pilot can then
 * upload a voice clip, and its storage URL is written onto the record.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadHubNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadSelectionNotificationDto;
import com.dortavik.prime.tracking.pilot.common.enums.EntityName;
import com.dortavik.prime.tracking.pilot.common.enums.FeatureName;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.MileageUstaad;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.MileageUstaadRepo;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.MileageUstaadService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeFeatureConfigureService;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MileageUstaadServiceImpl implements MileageUstaadService {

    private static final Logger log = LoggerFactory.getLogger(MileageUstaadServiceImpl.class);

    @Autowired
    private MileageUstaadRepo mileageUstaadRepo;

    @Autowired
    private S3BucketService s3BucketService;

    @Autowired
    private PilotTripService pilotTripService;

    @Autowired
    private UserService userService;

    @Autowired
    private DriverErpService driverErpService;

    @Autowired
    private PrimeFeatureConfigureService primeFeatureConfigureService;

    @Autowired
    private PilotAppNotificationService pilotAppNotificationService;

    @Autowired
    private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;

    @Autowired
    private PilotAppUserPropertyService pilotAppUserPropertyService;

    /**
     * Bucket that receives uploaded voice clips, resolved from the aws.s3.pilot.mileage.bucketName
     * property; clips go under the "recordings" folder of that bucket.
     */
    @Value("${aws.s3.pilot.mileage.bucketName}")
    private String mileageUstaadBucketName;

    private static String audioFolder = "recordings";

    /**
     * Uploads the clip for an active record and returns its URL. An unknown or inactive id, or a
     * null upload URL, raises PrimeException before anything is saved.
     */
    @Override
    public String saveAudioMessage(Long id, MultipartFile audioMessage) throws PrimeException {
        MileageUstaad mileageUstaad = getById(id);

        if (mileageUstaad == null) {
            log.error("Error in saving message, No ustaad with id {} found!!", id);

            throw new PrimeException("No mileage ustaad found for id ".concat(id.toString()));
        }

        // The name joins the record id and the current time, e.g. id 42 gives "42_" followed by
        // the ISO time string, so repeated uploads for one record get distinct names.
        String fileName = String.valueOf(id).concat("_").concat(DateTime.now().toString());
        String uploadedUrl =
                s3BucketService.uploadDocument(audioMessage, mileageUstaadBucketName, audioFolder, fileName);

        if (uploadedUrl == null) {
            log.error("error in uploading voice message");
            throw new PrimeException("Error in uploading the audio Clip!");
        }

        // pilotActionData is replaced by a one-entry map serialized by HelperFunctions, so earlier
        // content in that field is lost and only the latest recording URL is kept.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("recordingUrl", uploadedUrl);
        mileageUstaad.setPilotActionData(HelperFunctions.parseMapToString(dataMap));
        mileageUstaadRepo.save(mileageUstaad);

        return uploadedUrl;
    }

    /**
     * Looks back the given number of days from now and returns without saving anything when no
     * trip completed in that window.
     */
    @Override
    public void computeMileageUstaadForDuration(int days) {
        DateTime endTimestamp = DateTime.now();
        DateTime startTimestamp = endTimestamp.minusDays(days);
        List<PilotTrip> pilotTripList = pilotTripService.findTripsCompletedInBetween(startTimestamp, endTimestamp);
        if (CollectionUtils.isEmpty(pilotTripList)) {
            return;
        }
        Map<Long, List<PilotTrip>> pilotIdToPilotTrips =
                pilotTripList.stream().collect(Collectors.groupingBy(PilotTrip::getPilotId));
        Map<Long, Double> pilotIdToMileage = new HashMap<>();
        pilotIdToPilotTrips.entrySet().forEach(x -> {
            if(!CollectionUtils.isEmpty(x.getValue())){
                // The average divides by the whole window length, not by days with trips: trips of
                // 120 and 90 in a 7-day window give (120 + 90) / 7 = 30.
                pilotIdToMileage.put(x.getKey(), x.getValue().stream().mapToDouble(PilotTrip::getActualMileage).sum() / days);
            }
        });
        // The id list has one entry per trip, so pilots with several trips repeat. Only pilots the
        // lookup returns as active users are ranked below.
        List<Long> pilotIds = pilotTripList.stream().map(PilotTrip::getPilotId).collect(Collectors.toList());
        List<User> users = userService.findByIdInAndIsActive(pilotIds, true);
        Map<String, List<Long>> hubCodeToPilotIds = new HashMap<>();
        // A pilot's hub is the user's current location, and each hub is ranked on its own, so a
        // pilot competes only with active pilots of the same hub.
        users.forEach(x -> hubCodeToPilotIds.computeIfAbsent(x.getCurrentLocation(), y -> new ArrayList<>()).add(x.getId()));
        for (Map.Entry<String, List<Long>> entry : hubCodeToPilotIds.entrySet()) {
            List<Long> pilotIdsForHub = entry.getValue();
            // Pilots with equal averages share one key, which keeps ties together when the ranked
            // id list is rebuilt.
            Map<Double, List<Long>> mileageToPIlotIds = new HashMap<>();
            pilotIdToMileage.entrySet().forEach(x -> {
                if (pilotIdsForHub.contains(x.getKey())) {
                    mileageToPIlotIds.computeIfAbsent(x.getValue(), y -> new ArrayList<>()).add(x.getKey());
                }
            });
            // Holds every hub pilot's average in descending order, duplicates included;
            // createMileageUstaadForTopMileages takes the distinct values from it.
            LinkedList<Double> mileages =
                    pilotIdToMileage.entrySet().stream().filter(x -> pilotIdsForHub.contains(x.getKey()))
                            .map(y -> y.getValue()).sorted(Comparator.reverseOrder())
                            .collect(Collectors.toCollection(LinkedList::new));
            // Each hub's records are saved inside this call, one saveAll per hub.
            createMileageUstaadForTopMileages(mileages, mileageToPIlotIds, pilotIdToMileage, startTimestamp,
                    endTimestamp);
        }
    }

    /**
     * Dispatches by type; any type other than the two mileage ustaad ones is only logged and sends
     * nothing.
     */
    @Override
    public void sendNotification(List<MileageUstaad> mileageUstaads, PilotAppNotificationType notificationType) {
        switch (notificationType) {
            case MILEAGE_USTAAD_SELECTION:
                sendNotificationForRecordingVoice(mileageUstaads);
                break;
            case MILEAGE_USTAAD_FOR_HUB:
                sendNotificationForTopMileageUstaads(mileageUstaads);
                break;
            default:
                log.error("Notification type Not supported for mileage ustaad!!");
        }
    }

    /**
     * Returns null when no active record has this id; the photo URL is null when the driver ERP
     * returns no profile.
     */
    @Override
    public MileageUstaadDto getRecordingData(Long id) {
        MileageUstaad ustaadData = mileageUstaadRepo.findByIdAndIsActiveIsTrue(id);
        if (ustaadData == null) {
            return null;
        }
        String profileImageUrl = getPilotProfileImageUrl(ustaadData.getPilotId());
        User pilot = userService.findById(ustaadData.getPilotId());
        return new MileageUstaadDto(ustaadData, pilot, profileImageUrl);
    }

    private String getPilotProfileImageUrl(Long pilotId) {
        String profileImgUrl = null;
        PilotProfileDetailsDTO pilotProfile = driverErpService.getPilotProfileEntityById(pilotId);
        if (pilotProfile != null) {
            profileImgUrl = pilotProfile.getPhotoUrl();
        }
        return profileImgUrl;
    }

    private Map<Long, String> getPilotProfileImageUrl(List<Long> pilotIds) {

        return driverErpService.getPilotProfileEntityByIdIn(pilotIds);
    }

    /**
     * Matches active records whose own window starts at or before startTimestamp and ends at or
     * after endTimestamp, so each covers the whole requested interval. Users and photo URLs are
     * fetched in two batch calls, and a pilot missing from either map gets null in its DTO.
     */
    @Override
    public List<MileageUstaadDto> getMileageUstaadForInterval(DateTime startTimestamp, DateTime endTimestamp) {
        List<MileageUstaad> mileageUstaadList =
                mileageUstaadRepo.findByStartTimestampLessThanEqualAndEndTimestampGreaterThanEqualAndIsActiveIsTrue(startTimestamp, endTimestamp);
        Map<Long, User> userMap = userService.getUserMap(mileageUstaadList.stream().map(x -> x.getPilotId()).collect(Collectors.toList()));
        Map<Long, String> pilotIdToProfileImgUrlMap =
                getPilotProfileImageUrl(mileageUstaadList.stream().map(x -> x.getPilotId()).collect(Collectors.toList()));
        return mileageUstaadList.stream()
                .map(x -> new MileageUstaadDto(x, userMap.get(x.getPilotId()), pilotIdToProfileImgUrlMap.get(x.getPilotId())))
                .collect(Collectors.toList());
    }

    /**
     * Header and instruction texts come from display templates in the pilot's stored language.
     */
    @Override
    public MileageUstaadInfoDto getInfoForMileageUstaad(Long pilotId) {
        SupportedLanguage supportedLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilotId);
        return MileageUstaadInfoDto.builder()
                .header(pilotAppDisplayTemplateService
                        .getDisplayString(PilotAppDisplayKeyword.MILEAGE_USTAAD_HEADER, supportedLanguage,
                                Collections.emptyMap()))
                .points(getDrivingInstructions(supportedLanguage)).build();
    }

    /**
     * Builds one instruction per DrivingBehavior constant in declaration order, skipping
     * HARSH_BRAKING.
     */
    private List<String> getDrivingInstructions(SupportedLanguage supportedLanguage) {
        List<String> points = new ArrayList<>();

        Arrays.stream(DrivingBehavior.values()).forEach(drivingBehavior -> {
            if(!DrivingBehavior.HARSH_BRAKING.equals(drivingBehavior)) {
                // Each remaining behavior needs a keyword with its name plus "_INSTRUCTION";
                // Enum.valueOf throws IllegalArgumentException when no such keyword exists.
                PilotAppDisplayKeyword pilotAppDisplayKeyword =
                        PilotAppDisplayKeyword.valueOf(drivingBehavior.name() + "_INSTRUCTION");
                if (null != pilotAppDisplayKeyword) {
                    points.add(pilotAppDisplayTemplateService
                            .getDisplayString(pilotAppDisplayKeyword, supportedLanguage, Collections.emptyMap()));
                }
            }
        });
        return points;
    }

    /**
     * Notifies each active user of every hub holding at least one ustaad. A hub with several
     * ustaads is still messaged once, because hubs are collected into a set.
     */
    private void sendNotificationForTopMileageUstaads(List<MileageUstaad> mileageUstaads) {
        List<User> allPilotList = userService.findByRole(2);
        Map<String, List<User>> hubCodeToPilotListMap =
                allPilotList.stream().filter(x -> x.getIsActive().equals(Boolean.TRUE))
                        .collect(Collectors.groupingBy(x -> x.getCurrentLocation()));
        Set<Long> ustaadPilotIds = mileageUstaads.stream().map(x -> x.getPilotId()).collect(Collectors.toSet());
        // Hubs come from all loaded users, active or not, but only hubs present in the active-user
        // map are messaged.
        Set<String> ustaadParentHubs =
                allPilotList.stream().filter(x -> ustaadPilotIds.contains(x.getId())).map(x -> x.getCurrentLocation())
                        .collect(Collectors.toSet());
        // The window shown in every hub notice is taken from the first record, so the list must be
        // non-empty; createAndSendMileageUstaadNotifications returns early on an empty list.
        DateTime startTimestamp = mileageUstaads.get(0).getStartTimestamp();
        DateTime endTimestamp = mileageUstaads.get(0).getEndTimestamp();
        ustaadParentHubs.stream().forEach(hub -> {
            if (hubCodeToPilotListMap.containsKey(hub)) {
                List<User> pilots = hubCodeToPilotListMap.get(hub);
                pilots.forEach(pilot ->
                        sendNotification(pilot, PilotAppNotificationType.MILEAGE_USTAAD_FOR_HUB,
                                getNotificationDetailDto(PilotAppNotificationType.MILEAGE_USTAAD_FOR_HUB,
                                        startTimestamp, endTimestamp)));
            }
        });
    }

    private void sendNotification(User pilot, PilotAppNotificationType notificationType,
            NotificationDetailsDto detailsDto) {
        sendNotification(pilot.getId(), notificationType, detailsDto);
    }

    /**
     * Sends only when the MILEAGE_USTAAD feature is enabled for this pilot id as a PILOT entity;
     * otherwise the pilot is skipped without logging.
     */
    private void sendNotification(Long pilotId, PilotAppNotificationType notificationType,
            NotificationDetailsDto detailsDto) {
        if (primeFeatureConfigureService
                .isFeatureEnabled(FeatureName.MILEAGE_USTAAD, EntityName.PILOT, String.valueOf(pilotId))) {
            pilotAppNotificationService.sendCustomNotifications(pilotId, detailsDto, notificationType);
        }
    }

    /**
     * Args are read by position and cast. Selection expects the record id as a Long in args[0];
     * hub expects the start and end DateTime in args[0] and args[1]. A wrong type throws
     * ClassCastException, and any other notification type returns null.
     */
    private <T> NotificationDetailsDto getNotificationDetailDto(PilotAppNotificationType pilotAppNotificationType, T...
            args) {
        switch (pilotAppNotificationType) {
            case MILEAGE_USTAAD_SELECTION:
                return new NotificationDetailsDto(
                        new MileageUstaadNotificationDto(PilotAppNotificationType.MILEAGE_USTAAD_SELECTION,
                                new MileageUstaadSelectionNotificationDto((Long) args[0],
                                        PilotAppNotificationType.MILEAGE_USTAAD_SELECTION.name(),
                                        "You have been Chosen as Mileage Ustaad for last week. Click to send message "
                                                + "to fellow drivers! ")));
            case MILEAGE_USTAAD_FOR_HUB:
                return new NotificationDetailsDto(
                        new MileageUstaadNotificationDto(PilotAppNotificationType.MILEAGE_USTAAD_FOR_HUB,
                                new MileageUstaadHubNotificationDto("Click to see the list of past week's mileage ustaad!!",
                                        (DateTime) args[0],
                                        (DateTime) args[1])));
        }
        return null;
    }

    /**
     * Each chosen pilot's notice carries that pilot's own record id, the same id saveAudioMessage
     * takes.
     */
    private void sendNotificationForRecordingVoice(List<MileageUstaad> mileageUstaads) {
        mileageUstaads.forEach(x -> sendNotification(x.getPilotId(), PilotAppNotificationType.MILEAGE_USTAAD_SELECTION,
                getNotificationDetailDto(PilotAppNotificationType.MILEAGE_USTAAD_SELECTION, x.getId())));
    }

    /**
     * Uses the active records covering the given window and sends the selection notices before the
     * hub notices.
     */
    @Override
    public void createAndSendMileageUstaadNotifications(DateTime startTime, DateTime endTime) {
        List<MileageUstaad> mileageUstaads = findByStartTimestampLessThanEqualAndEndTimestampGreaterThanEqual(
                startTime, endTime);
        if (CollectionUtils.isEmpty(mileageUstaads)) {
            return;
        }
        sendNotification(mileageUstaads, PilotAppNotificationType.MILEAGE_USTAAD_SELECTION);
        sendNotification(mileageUstaads, PilotAppNotificationType.MILEAGE_USTAAD_FOR_HUB);
    }

    private List<MileageUstaad> findByStartTimestampLessThanEqualAndEndTimestampGreaterThanEqual(DateTime startTime,
            DateTime endTime) {
        return mileageUstaadRepo.findByStartTimestampLessThanEqualAndEndTimestampGreaterThanEqualAndIsActiveIsTrue(
                startTime, endTime);
    }

    /**
     * Labels the top four tenths of a hub's ranked pilots as bands 90, 80, 70 and 60, each holding
     * round(0.1 × count) pilots. With 25 pilots, round(2.5) = 3, so indices 0–2 get 90, 3–5 get
     * 80, 6–8 get 70 and 9–11 get 60; the rest get no record. Fewer than 5 pilots makes every band
     * empty. From 5 pilots up, four bands never pass the list's end, so subList stays in range.
     */
    private void createMileageUstaadForTopMileages(LinkedList<Double> mileages,
            Map<Double, List<Long>> mileageToPIlotIds, Map<Long, Double> pilotIdToMileage, DateTime startTimestamp,
            DateTime endTimestamp) {
        if (CollectionUtils.isEmpty(mileages) || CollectionUtils.isEmpty(mileageToPIlotIds)) {
            return;
        }
        List<MileageUstaad> mileageUstaads = new ArrayList<>();
        /* LinkedList of pilotIds sorted in desc order on the basis of their mileage. */
        LinkedList<Long> pilotIds = new LinkedList<>();
        // Distinct adds each tie group once, so pilotIds ends up descending by mileage with tied
        // pilots adjacent; a band edge can still split a tie across two percentiles.
        mileages.stream().distinct().forEach(x -> {
            pilotIds.addAll(mileageToPIlotIds.get(x));
        });
        int index = 0;
        int totalCount = pilotIds.size();

        for (int percentile = 90; percentile >= 60; percentile -= 10) {
            int lastIndex = index + (int) Math.round(0.1 * totalCount);
            List<Long> percentilePilotIds = pilotIds.subList(index, lastIndex);
            index = lastIndex;
            if (!CollectionUtils.isEmpty(percentilePilotIds)) {
                mileageUstaads.addAll(
                        getMileageUstaadObjects(percentilePilotIds, pilotIdToMileage, startTimestamp, endTimestamp,
                                percentile));
            }
        }
        // Runs even when every band was empty, saving an empty list.
        mileageUstaadRepo.saveAll(mileageUstaads);
    }

    /**
     * Each record gets the pilot's average from pilotIdToMileage, the window, and the band number
     * as a Double, e.g. 90 becomes 90.0.
     */
    private List<MileageUstaad> getMileageUstaadObjects(List<Long> pilotIds, Map<Long, Double> pilotIdToMileage,
            DateTime startTimestamp, DateTime endTimestamp, int percentile) {
        if (CollectionUtils.isEmpty(pilotIds)) {
            return Collections.emptyList();
        }
        List<MileageUstaad> mileageUstaads = new ArrayList<>();
        pilotIds.forEach(x -> mileageUstaads.add(MileageUstaad.builder().pilotId(x).startTimestamp(startTimestamp)
                .endTimestamp(endTimestamp).mileage(pilotIdToMileage.get(x))
                .percentile(Double.valueOf((double) percentile)).build()));
        return mileageUstaads;
    }

    /**
     * Only active records are returned, so an inactive record reads as missing to callers.
     */
    private MileageUstaad getById(Long id) {
        return mileageUstaadRepo.findByIdAndIsActiveIsTrue(id);
    }
}
