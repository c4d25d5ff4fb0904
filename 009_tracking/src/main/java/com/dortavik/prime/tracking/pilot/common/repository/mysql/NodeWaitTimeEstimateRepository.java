package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeWaitTimeEstimate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeWaitTimeEstimateRepository extends JpaRepository<NodeWaitTimeEstimate, Long> {

  Integer countByInVntIdInAndIsActiveTrueOrOutVntIdInAndIsActiveTrue(List<Long> arg0);

  NodeWaitTimeEstimate findTop1ByInVntIdInOrOutVntIdInAndIsActiveTrueOrderByCreatedTimestampDesc(List<Long> arg0);

}
