/*
 * Plain CRUD repository for freight details, keyed by Long id.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.FreightDetail;

import org.springframework.data.repository.CrudRepository;

public interface FreightDetailsRepository extends CrudRepository<FreightDetail, Long> {

}
