/*
 * Spring Data JPA supplies CRUD and paging operations on VehiclePlanning rows, keyed by their
 * BigInteger id, from this interface alone.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.migration;

import com.dortavik.prime.tracking.pilot.common.model.mysql.migration.VehiclePlanning;

import java.math.BigInteger;

import org.springframework.data.jpa.repository.JpaRepository;

@Deprecated
public interface VehiclePlanningRepository extends JpaRepository<VehiclePlanning, BigInteger> {}
