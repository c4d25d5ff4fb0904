/*
 * Spring Data JPA repository for pod image rows. Images are found by pod tracking, by document
 * tracking, by status, by source and by whether they are scanned copies. Most finders keep only
 * active rows. One JPQL query returns images that are either not yet tied to a document or in the
 * Uploaded status.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.ImageSource;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodImageTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PodImageTrackingRepository extends JpaRepository<PodImageTracking, Long> {

  List<PodImageTracking> findByPodTrackingIdAndIsActiveIsTrue(Long podTrackingId);

  /**
   * This finder and findByPodTrackingIdIn below include inactive images.
   */
  List<PodImageTracking> findByPodTrackingId(Long podTrackingId);

  /**
   * Images with no document tracking id have not yet been assigned to a document.
   */
  List<PodImageTracking> findByPodTrackingIdAndPodDocumentTrackingIdIsNullAndIsActiveIsTrue(Long podTrackingId);

  PodImageTracking findByPodTrackingIdAndIdAndIsActiveIsTrue(Long podTrackingId, Long podImageId);

  List<PodImageTracking> findByPodDocumentTrackingIdInAndIsActiveIsTrue(List<Long> podDocumentTrackingId);

  List<PodImageTracking> findByPodDocumentTrackingIdInAndIsActiveIsTrueAndScannedCopyIsTrue(List<Long>
      podDocumentTrackingId);

  List<PodImageTracking> findByPodTrackingIdAndStatusAndIsActiveIsTrue(Long podTrackingId, PODStatus status);

  List<PodImageTracking> findByPodTrackingIdInAndIsActiveIsTrue(List<Long> podTrackingIds);

  List<PodImageTracking> findByPodTrackingIdIn(List<Long> podTrackingIds);

  List<PodImageTracking> findByPodDocumentTrackingIdAndIsActiveIsTrue(Long podDocumentTrackingId);

  /**
   * Newest first, so the first element is the latest image for that document.
   */
  List<PodImageTracking> findByPodDocumentTrackingIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(Long podDocumentTrackingId);

  /**
   * An image qualifies if it has no document link or its status equals the literal 'Uploaded'.
   * Both kinds still require is_active = 1.
   */
  @Query("SELECT pit from PodImageTracking pit where pit.podTrackingId = :podTrackingId "
      + " and pit.isActive = 1 "
      + " and (pit.podDocumentTrackingId is null  or pit.status='Uploaded')")
  List<PodImageTracking> findImagesInUploadedOrUnmapped(@Param("podTrackingId") Long podTrackingId);

  /**
   * Restricts the pod's active images to the listed documents and to one image source.
   */
  List<PodImageTracking> findByPodTrackingIdAndPodDocumentTrackingIdInAndSourceAndIsActiveIsTrue(Long podTrackingId, List<Long> podDocumentTrackingId, ImageSource source);

}
