/*
 * Spring Data JPA repository giving basic create, read, update and delete access to
 * MileageServiceLog rows by Long id, with no added queries.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.log;

import com.dortavik.prime.tracking.pilot.common.model.mysql.log.MileageServiceLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MileageServiceLogRepository extends JpaRepository<MileageServiceLog, Long> {
}
