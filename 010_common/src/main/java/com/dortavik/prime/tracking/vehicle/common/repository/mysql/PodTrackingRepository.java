/*
 * Spring Data JPA repository for pod trackings. Active rows are found by journey, by id, and by
 * next visited node and document status. A native query lists active trackings that have no
 * document row.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import org.springframework.data.jpa.repository.Query;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PodTrackingRepository extends JpaRepository<PodTracking, Long> {

  /**
   * Returns null when the journey has no active tracking. Spring Data throws if more than one
   * active row exists.
   */
  PodTracking findByJourneyIdAndIsActiveIsTrue(Long journeyId);

  List<PodTracking> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

  PodTracking findByIdAndIsActiveIsTrue(Long podTrackingId);

  /**
   * Accepts any Iterable of ids, such as a Set.
   */
  List<PodTracking> findByIdInAndIsActiveIsTrue(Iterable<Long> ids);

  PodTracking findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(JourneyType journeyType, Long journeyId);

  /**
   * Active pod trackings that have no document tracking row yet.
   */
  @Query(value = "select pt.* from pod_tracking_v4 pt where pt.is_active = 1 and not exists"
      + " (select 1 from pod_document_tracking_v4 pdt where pdt.pod_tracking_id = pt.id)", nativeQuery = true)
  List<PodTracking> getAllPodTrackingsMissingDocuments();

  /**
   * All three criteria must match: the node id, the node type and the document status.
   */
  List<PodTracking> findAllByNextVisitedNodeIdAndNextVisitedNodeTypeAndStatusAndIsActiveIsTrue(
      Long nextVisitedNodeId, NodeType nextVisitedNodeType, DocumentStatus status);

  List<PodTracking> findAllByStatusAndIsActiveIsTrue(DocumentStatus status);
}
