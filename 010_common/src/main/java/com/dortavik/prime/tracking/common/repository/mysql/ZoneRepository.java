/*
 * Spring Data repository with the standard JpaRepository operations on Zone rows.
 */
package com.dortavik.prime.tracking.common.repository.mysql;

import com.dortavik.prime.tracking.common.model.Zone;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ZoneRepository extends JpaRepository<Zone, Long> {
}
