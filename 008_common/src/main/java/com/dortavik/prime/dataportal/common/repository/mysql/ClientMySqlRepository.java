/*
 * Spring Data JPA repository for Client rows keyed by Integer, adding lookups by client code.
 */
package com.dortavik.prime.dataportal.common.repository.mysql;

import com.dortavik.prime.dataportal.common.models.Client;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientMySqlRepository extends JpaRepository<Client, Integer> {
  /**
   * Returns null when no client has this code.
   */
  Client findByCode(String code);

  List<Client> findByCodeIn(List<String> codes);
}
