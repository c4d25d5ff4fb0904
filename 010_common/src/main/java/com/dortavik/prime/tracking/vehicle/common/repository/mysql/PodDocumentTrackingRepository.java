/*
 * Spring Data JPA repository for the document rows of pod trackings. Most finders keep only active
 * rows and filter by pod tracking, client warehouse type or id, and POD status. One native query
 * excludes a single status while keeping rows that have no status yet.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PODStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PodDocumentTrackingRepository extends JpaRepository<PodDocumentTracking, Long> {

  List<PodDocumentTracking> findByPodTrackingIdAndIsActiveIsTrue(Long podTrackingId);

  List<PodDocumentTracking> findByPodTrackingIdInAndIsActiveIsTrue(List<Long> podTrackingIds);

  List<PodDocumentTracking> findByIdInAndIsActiveIsTrue(List<Long> podDocTrackingId);

  PodDocumentTracking findByIdAndPodTrackingIdAndIsActiveIsTrue(Long podDocumentTrackingId,
                                                                Long podTrackingId);

  /**
   * The status is passed as a String and compared to the stored column text. The explicit IS NULL
   * branch is needed because in SQL, NULL != value is not true, so rows without a status would
   * otherwise be dropped.
   */
  @Query(value = "SELECT pdt.* FROM pod_document_tracking_v4 AS pdt "
      + "WHERE pod_tracking_id = (?1) AND (pod_status is NULL or pod_status != ?2) And is_active = " +
      "true", nativeQuery
      = true)
  List<PodDocumentTracking> findByPodTrackingIdAndPodStatusIsNotAndIsActiveIsTrue(
      Long podTrackingId, String podStatus);

  /**
   * Matches a single warehouse type.
   */
  List<PodDocumentTracking> findByPodTrackingIdInAndClientWarehouseTypeAndIsActiveTrue(
      List<Long> podTrackingIds, ClientWarehouseType clientWarehouseType);

  /**
   * Matches any type in the given list.
   */
  List<PodDocumentTracking> findByPodTrackingIdInAndClientWarehouseTypeInAndIsActiveTrue(
          List<Long> podTrackingIds, List<ClientWarehouseType> clientWarehouseTypes);

  List<PodDocumentTracking> findByPodTrackingIdAndClientWarehouseIdAndIsActiveIsTrue(
      Long podTrackingId, Long clientWarehouseId);

  List<PodDocumentTracking> findByPodTrackingIdAndPodStatusAndIsActiveIsTrue(Long podTrackingId,
                                                                         PODStatus podStatus);

  /**
   * Returns every row for the pod tracking, inactive ones included.
   */
  List<PodDocumentTracking> findByPodTrackingId(Long podTrackingId);
}
