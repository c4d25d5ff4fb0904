/*
 * Spring Data repository with two native SQL queries over node_wait_time_estimate. Both match
 * active rows whose in_vnt_id or out_vnt_id appears in the given list.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeWaitTimeEstimate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeWaitTimeEstimateRepository extends JpaRepository<NodeWaitTimeEstimate, Long> {

  /**
   * The OR is evaluated per row, so a row whose in and out ids are both in the list is counted
   * once.
   */
  @Query(value = "select count(*) from node_wait_time_estimate where (in_vnt_id in (:vntIds) "
      + "and is_active = 1) or (out_vnt_id in (:vntIds) and is_active = 1)", nativeQuery = true)
  Integer countByInVntIdInAndIsActiveTrueOrOutVntIdInAndIsActiveTrue(@Param("vntIds") List<Long> vntIds);

  /**
   * Limit 1 after ordering by created_timestamp descending keeps only the newest matching row, or
   * null when none match.
   */
  @Query(value = "select * from node_wait_time_estimate where (in_vnt_id in (:vntIds) "
      + "and is_active = 1) or (out_vnt_id in (:vntIds) and is_active = 1) order by created_timestamp desc limit 1",
      nativeQuery = true)
  NodeWaitTimeEstimate findTop1ByInVntIdInOrOutVntIdInAndIsActiveTrueOrderByCreatedTimestampDesc(@Param("vntIds") List<Long> vntIds);

}
