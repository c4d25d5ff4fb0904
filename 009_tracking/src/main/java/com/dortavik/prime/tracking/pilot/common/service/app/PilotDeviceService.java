package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDeviceDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotLastLoginInfoDTO;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;

import java.util.HashMap;
import java.util.List;

/**
 * Only registerPilotDevice declares InvalidAccessTokenException. The other methods take pilot ids
 * or a device directly.
 */
public interface PilotDeviceService {

  /**
   * Register user device
   *
   * @param pilotDeviceDTO
   * @return
   */
  User registerPilotDevice(PilotDeviceDTO pilotDeviceDTO) throws InvalidAccessTokenException;

  /**
   * Get active user device using user.
   *
   * @param pilotId
   * @return
   */
  PilotDevice getActiveDevice(Long pilotId);

  /**
   * Get active user devices compatible to notification dashboard
   * @param pilotId
   * @return
   */
  List<PilotDevice> getActiveDevicesCompatibleToNotificationDashboard(List<Long> pilotId);

  /**
   * Get Map active user devices compatible to notification dashboard
   * @param pilotId
   * @return
   */
  HashMap<Long, PilotDevice> getMapActiveDevicesCompatibleToNotificationDashboard(List<Long> pilotId);

  /**
   * Count pilot devices with build number greater than app build number
   * @param pilotId
   * @param appBuildNumber
   * @return
   */
  Integer countPilotDeviceGreaterThanAppBuildNumber(Long pilotId, Integer appBuildNumber);

  /**
   * Batch lookup from a list of pilot ids to a list of DTOs. The signature does not tie result
   * order to input order.
   */
  List<PilotLastLoginInfoDTO> getPilotLastLoginInfo(List<Long> pilotIds);

  /**
   * Checks if p2p present on device of given pilot
   * @param pilotId
   * @return
   */
  boolean isPilotOnP2PEnabledDevice(Long pilotId);

  /**
   * Saves the given pilot device entity
   * @param pilotDevice
   * @return
   */
  PilotDevice savePilotDevice(final PilotDevice pilotDevice);
}
