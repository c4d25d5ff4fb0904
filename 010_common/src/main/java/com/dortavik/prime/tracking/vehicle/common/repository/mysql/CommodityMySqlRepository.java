/*
 * Spring Data repository with the standard JpaRepository operations on Commodity rows, adding
 * nothing.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.Commodity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CommodityMySqlRepository extends JpaRepository<Commodity, Long> {
}
