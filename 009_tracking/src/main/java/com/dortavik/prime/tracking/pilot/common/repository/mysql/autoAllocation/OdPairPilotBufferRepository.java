/*
 * Spring Data repository for OdPairPilotBuffer entities; its one derived query returns every row
 * whose isActive flag is true, as a list that is empty when none match.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.OdPairPilotBuffer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OdPairPilotBufferRepository extends JpaRepository<OdPairPilotBuffer, Long> {

  List<OdPairPilotBuffer> findByIsActiveIsTrue();

}
