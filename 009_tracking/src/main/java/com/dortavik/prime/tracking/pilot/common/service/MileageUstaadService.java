/*
 * Declares storage of a pilot's uploaded audio file, computation of mileage records over a
 * duration, notification sending for a time window or a given list, and lookups of recordings,
 * interval records and record info by id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.MileageUstaad;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

public interface MileageUstaadService {

  String saveAudioMessage(Long pilotId, MultipartFile file) throws PrimeException;

  void computeMileageUstaadForDuration(int duration);

  void createAndSendMileageUstaadNotifications(DateTime startTime, DateTime endTime);

  /**
   * Takes the notification type explicitly, unlike the window-based method that both creates and
   * sends.
   */
  void sendNotification(List<MileageUstaad> mileageUstaadList,
      PilotAppNotificationType notificationType);

  MileageUstaadDto getRecordingData(Long mileageUstaadId);

  List<MileageUstaadDto> getMileageUstaadForInterval(DateTime fromTime, DateTime toTime);

  MileageUstaadInfoDto getInfoForMileageUstaad(Long mileageUstaadId);
}
