/*
 * Spring Data JPA repository over the links between pfn trackings and pod trackings. Most derived
 * finders keep only active links, and they are looked up from either side, by one id or by a list
 * of ids. One native query picks, for each pod, the link with the latest creation time for a given
 * approval action.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PfnPodRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PfnPodRelationRepository extends JpaRepository<PfnPodRelation, Long> {

  List<PfnPodRelation> findByPfnTrackingIdAndIsActiveIsTrue(Long pfnId);

  List<PfnPodRelation> findByPfnTrackingIdAndPodTrackingIdInAndIsActiveIsTrue(Long pfnId,
                                                                              List<Long> podTrackingIds);

  List<PfnPodRelation> findByPfnTrackingIdInAndIsActiveIsTrue(List<Long> pfnTrackingIds);

  /**
   * Results are newest first, so for each pod its most recent active link comes before the older
   * ones.
   */
  List<PfnPodRelation> findByPodTrackingIdInAndIsActiveIsTrueOrderByCreatedTimestampDesc(
      List<Long> podTrackingIds);

  /**
   * Inactive links are included here, and the results are oldest first.
   */
  List<PfnPodRelation> findByPodTrackingIdInOrderByCreatedTimestampAsc(List<Long> podTrackingIds);

  /**
   * The subquery finds, for each pod, the latest created_timestamp among active rows with approval
   * action ?2. The join then brings back every row that has that pod and timestamp, so two rows
   * created at the same instant are both returned.
   */
  @Query(
    value = "select a.* from pfn_pod_relation_v4 as a inner join "
        + "(select max(created_timestamp) as last_creation_time, pod_tracking_id from pfn_pod_relation_v4 "
        + "where approval_action = ?2 and pod_tracking_id in (?1)"
        + " and is_active = true group by pod_tracking_id) as b on a.created_timestamp = b.last_creation_time "
        + "and a.pod_tracking_id = b.pod_tracking_id  "
        + "where approval_action = ?2 and a.pod_tracking_id in (?1)",
    nativeQuery = true)
  List<PfnPodRelation> findLastPfnPodRelationByPodTrackingIdAndPodApprovalstatus(
    List<Long> podTrackingIds, String podApprovalStatus);

}
