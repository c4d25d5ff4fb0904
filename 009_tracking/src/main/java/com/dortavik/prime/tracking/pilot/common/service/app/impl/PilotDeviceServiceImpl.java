/*
 * Manages pilot app devices: it registers the device a pilot logs in with, looks up active
 * devices, and checks build-number thresholds for app features. At registration, all earlier
 * active devices of the pilot, and any active device sharing the same distinct id, are deactivated
 * and saved. A new active row is then stored and the pilot's language preference is applied. Other
 * methods read active devices to decide whether a pilot's app supports the notification dashboard
 * or peer-to-peer handover, and to report each user's last login.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.converter.app.PilotDeviceConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDeviceDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotLastLoginInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotDeviceRepository;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotDeviceServiceImpl implements PilotDeviceService {

    private static final Logger log = LoggerFactory.getLogger(PilotDeviceServiceImpl.class);


    @Autowired
    PilotAppSessionService pilotSessionService;

    @Autowired PilotDeviceRepository pilotDeviceRepository;

    @Autowired PilotAppUserPropertyService pilotPropertyService;


    @Lazy
    @Autowired
    AsyncLazyService asyncLazyService;

    @Override
    public User registerPilotDevice(PilotDeviceDTO deviceInfo)
            throws InvalidAccessTokenException {

        // Both the token and the pilot come from the current session, so this must run within an
        // authenticated app request.
        AccessToken tokenModel = pilotSessionService.getSessionPilotToken();

        User user = pilotSessionService.getSessionPilot();

        // Mock logins skip device registration.
        if (tokenModel.getMockLogin() == 1) {
            return user;
        }

        List<PilotDevice> devicesToSave = new ArrayList<>();

        List<PilotDevice> devices =
                pilotDeviceRepository.findByUserIdAndIsActive(user.getId(), Boolean.TRUE);

        // Re-registration is skipped only when the pilot has exactly one active device and its
        // stored data matches the incoming info. With two or more active devices, every call
        // deactivates them all and inserts a fresh row.
        if (!CollectionUtils.isEmpty(devices)) {
            // We do dedupe per IMEI change, only if 1 devices was loggedIn
            // Could be issue: If pilot starts a new device without logging out from old , then
            // extra notification
            if (devices.size() == 1) {
                PilotDevice pilotDevice = devices.get(0);
                if (!pilotDevice.isDataChanged(deviceInfo)) {
                    return user;
                }

                // A manufacturer mismatch with the single active device triggers a hidden
                // multiple-login notification sent through the lazily injected async service. The
                // old device is still deactivated below.
                if (!pilotDevice.getManufacturer().equalsIgnoreCase(deviceInfo.getManufacturer())) {
                    // Still Need to identify exact device change to detect multiple login
                    asyncLazyService.sendEmptyHiddenNotifications(
                            pilotDevice.getUserId(),
                            PilotAppNotificationType.PILOT_APP_MULTIPLE_LOGIN);
                }
            }

            for (PilotDevice device : devices) {
                device.setIsActive(Boolean.FALSE);
            }
            devicesToSave.addAll(devices);
        }

        // Active rows with the same distinct id are deactivated whichever user owns them, so a
        // physical device stays active for at most the newly registering pilot.
        if (deviceInfo.getDistinctID() != null) {
            // Now clean others devices with same distinct id.
            List<PilotDevice> otherUsers =
                    pilotDeviceRepository.findByDistinctIDAndIsActive(
                            deviceInfo.getDistinctID(), Boolean.TRUE);

            if (!CollectionUtils.isEmpty(otherUsers)) {

                for (PilotDevice device : otherUsers) {
                    device.setIsActive(Boolean.FALSE);
                }

                devicesToSave.addAll(otherUsers);
            }
        }

        // The deactivations are saved before the new row is inserted. Saving them afterwards would
        // leave the new device briefly sharing active status with the old ones.
        pilotDeviceRepository.saveAll(devicesToSave);

        PilotDevice device = PilotDeviceConverter.convert(deviceInfo);
        device.setUserId(user.getId());
        device.setIsActive(Boolean.TRUE);
        pilotDeviceRepository.save(device);
        try {
            // A language failure is only logged, so device registration still succeeds. The
            // language is set for the session pilot, which is the same user registered here.
            if (null != deviceInfo.getLangCode()) {
                pilotPropertyService.setPreferredLanguage(deviceInfo.getLangCode());
            }
        } catch (Exception e) {
            log.error("Exception e {}", e.getMessage());
        }

        return user;
    }

    @Override
    public PilotDevice getActiveDevice(Long pilotId) {
        // When several active rows exist, the one with the newest creation timestamp is returned,
        // or null if there are none.
        return pilotDeviceRepository.findTop1ByUserIdAndIsActiveOrderByCreatedTimestampDesc(
                pilotId, Boolean.TRUE);
    }

    @Override
    public List<PilotDevice> getActiveDevicesCompatibleToNotificationDashboard(List<Long> pilotIdList) {
        List<PilotDevice> pilotDeviceList = new ArrayList<>();
        pilotDeviceList = pilotDeviceRepository.findByUserIdAndCreatedTimestampAndIsActive(true,pilotIdList);
        // A device is kept only when its build number is strictly greater than the pre-dashboard
        // build constant.
        return pilotDeviceList.parallelStream().filter(x -> checkNotificationDashboardCompatibility(x)).collect(Collectors.toList());
    }

    @Override
    public HashMap<Long, PilotDevice> getMapActiveDevicesCompatibleToNotificationDashboard(List<Long> pilotIdList) {
        List<PilotDevice> pilotDeviceList = getActiveDevicesCompatibleToNotificationDashboard(pilotIdList);
        if(pilotDeviceList != null){
            HashMap<Long, PilotDevice> pilotDeviceHashMap = new HashMap<>();
            // If several compatible devices belong to the same pilot, the one listed last replaces
            // earlier ones in the map.
            for(PilotDevice pilotDevice : pilotDeviceList)
                pilotDeviceHashMap.put(pilotDevice.getUserId(),pilotDevice);
            return pilotDeviceHashMap;
        }
        return null;
    }

    @Override
    public Integer countPilotDeviceGreaterThanAppBuildNumber(Long userId, Integer appBuildNumber) {
        return pilotDeviceRepository.countByUserIdAndAppBuildNumberGreaterThan(userId, appBuildNumber);
    }

    private boolean checkNotificationDashboardCompatibility(PilotDevice pilotDevice){

        try{
            // Any exception during the comparison is printed and treated as not compatible, so one
            // bad row cannot fail the whole filter.
            if(pilotDevice.getAppBuildNumber() > (PilotAppConstants.APP_BUILD_NUMBER_BEFORE_NOTIFICATION_DASHBOARD))
                return true;
            return false;
        } catch (Exception e){
          e.printStackTrace();
          return false;
        }
    }

    @Override
    public List<PilotLastLoginInfoDTO> getPilotLastLoginInfo(List<Long> userIds) {
        List<PilotDevice> pilotDevices =
                pilotDeviceRepository.findByUserIdAndCreatedTimestampAndIsActive(true, userIds);
        log.info("Obtained {}", pilotDevices);
        Map<Long, PilotLastLoginInfoDTO> pilotLastLoginInfoMap = new HashMap<>();
        // If the repository returns more than one row for a user, the last one in the list is the
        // one reported.
        for (PilotDevice pd : pilotDevices) {
            PilotLastLoginInfoDTO p =
                    new PilotLastLoginInfoDTO(
                            pd.getUserId(), pd.getCreatedTimestamp(), pd.getImei1(), pd.getImei2());
            pilotLastLoginInfoMap.put(pd.getUserId(), p);
        }
        List<PilotLastLoginInfoDTO> pilotLastLoginInfo = new ArrayList<>(userIds.size());
        // The output has one entry per requested id, in request order, including duplicates. Users
        // with no active device get an entry whose timestamp and IMEI fields are null.
        for (Long uid : userIds) {
            PilotLastLoginInfoDTO p;
            if (null != pilotLastLoginInfoMap.get(uid)) {
                p = pilotLastLoginInfoMap.get(uid);
            } else {
                p = new PilotLastLoginInfoDTO(uid, null, null, null);
            }
            pilotLastLoginInfo.add(p);
        }
        return pilotLastLoginInfo;
    }


    private boolean isPilotAppBuildNumberGreaterThan(Long userId, Integer appBuildNumber) {
        PilotDevice pilotDevice = getActiveDevice(userId);
        // Only the newest active device is checked, and a pilot with no active device returns
        // false.
        return (null != pilotDevice)
                && (pilotDevice.getAppBuildNumber() > appBuildNumber);
    }

    @Override
    public boolean isPilotOnP2PEnabledDevice(Long userId) {
        // P2P handover is enabled only when the pilot's newest active device has a build number
        // strictly above the pre-handover constant.
        return isPilotAppBuildNumberGreaterThan(
                userId,
                PilotAppConstants.APP_BUILD_NUMBER_BEFORE_P2P_HANDOVER);
    }

    @Override
    public PilotDevice savePilotDevice(PilotDevice pilotDevice) {
        // Only devices that already have an id are saved. A device without one is not stored, and
        // null is returned.
        if(null != pilotDevice.getId()) {
            return pilotDeviceRepository.save(pilotDevice);
        }
        return null;
    }
}
