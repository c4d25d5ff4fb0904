package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Every writing call here declares InvalidAccessTokenException. The reading calls declare none.
 */
public interface PilotAppPodService {

  /**
   * Get the required Pod type for an activity.
   *
   * @param activityId
   * @return {@link PilotAppPodType}
   */
  PilotAppPodType getPodTypeIfRequired(Long activityId);

  /**
   * Determine if the flow should go via pilot app pod.
   *
   * @param activityId
   * @param podType
   * @param activity
   * @return true if pilot app pod is enabled for the activity.
   */
  boolean isPilotAppPodEnabled(Long activityId, String podType, PilotActivity activity);

  /**
   * Upload pod via pilot app.
   *
   * @param activityId
   * @param file
   * @param latitude
   * @param longitude
   */
  boolean uploadPod(Long activityId, MultipartFile file, Double latitude, Double longitude)
      throws InvalidAccessTokenException;

  /**
   * Returns nothing, so the caller cannot tell from the result whether the estimate was stored.
   * duration is a boxed Float.
   */
  void saveDetentionEstimate(Long activityId, Float duration, String remark)
      throws InvalidAccessTokenException;

  /**
   * Get POD document
   * @param activityId
   * @return
   */
  List<String> getPodDocuments(Long activityId);

  /**
   * Mark activity POD unavailable
   * @param activityId
   * @param reasonMasterId
   */
  PilotAppDutyDTO markPodUnavailable(Long activityId, Long reasonMasterId, Double latitude,
      Double longitude) throws InvalidAccessTokenException;
}
