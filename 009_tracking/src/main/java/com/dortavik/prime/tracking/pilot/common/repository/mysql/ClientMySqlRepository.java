/*
 * Spring Data repository for Client rows with Integer ids. It looks clients up by business owner
 * id, by having no business owner, or by code.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientMySqlRepository extends JpaRepository<Client, Integer> {

  List<Client> findByBusinessOwnerIdIsNull();

  List<Client> findByBusinessOwnerId(Long businessOwnerId);

  List<Client> findByCodeIn(List<String> codes);

  /**
   * Returns null when no client has the code, and throws when several do.
   */
  Client findByCode(String code);

}
