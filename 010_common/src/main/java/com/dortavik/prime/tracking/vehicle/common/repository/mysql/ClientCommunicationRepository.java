/*
 * Spring Data JPA repository for ClientCommunicationRule rows, adding one native lookup of the
 * enabled, active rule for a client, event type and communication type.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientCommunicationRule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ClientCommunicationRepository extends JpaRepository<ClientCommunicationRule, Long> {

  /**
   * Arguments bind by position (?1 clientId, ?2 eventType, ?3 communication type); with a
   * single-entity return, no matching row yields null.
   */
  @Query(value ="select * from client_communication_rule where client_id = ?1 and client_communication_event_type = ?2 and "
      + "client_communication_type = ?3 and communication_enabled = 1 and is_active = 1",nativeQuery = true)
   ClientCommunicationRule getClientCommunication(Long clientId,String eventType ,String clinetCommunicationType);


}
