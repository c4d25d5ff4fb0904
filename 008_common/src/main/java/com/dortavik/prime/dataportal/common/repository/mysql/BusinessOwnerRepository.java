/*
 * Spring Data repository for BusinessOwner rows keyed by a String id, with one lookup of a silo's
 * active owners.
 */
package com.dortavik.prime.dataportal.common.repository.mysql;

import com.dortavik.prime.dataportal.common.enums.SILO;
import com.dortavik.prime.dataportal.common.models.BusinessOwner;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface BusinessOwnerRepository extends CrudRepository<BusinessOwner, String> {

  /**
   * Only owners of the given silo whose isActive flag is true are returned; otherwise the list is
   * empty.
   */
  List<BusinessOwner> findBySiloAndIsActiveIsTrue(SILO silo);
}
