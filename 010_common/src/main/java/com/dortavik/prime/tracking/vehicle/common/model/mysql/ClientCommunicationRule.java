/*
 * Persists a per-client rule that pairs an event type with a communication channel and an enabled
 * flag. The static helper tells callers whether a given channel may be used under a rule that was
 * looked up.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientCommunicationEventType;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientCommunicationType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "client_communication_rule")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ClientCommunicationRule extends AbstractEntity {

  /**
   * UID
   */
  private static final long serialVersionUID = -931349343199759777L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name="client_id")
  private Long clientId;

  @Column(name = "client_communication_event_type")
  @Enumerated(EnumType.STRING)
  private ClientCommunicationEventType clientCommunicationEventType;

  @Column(name = "client_communication_type")
  @Enumerated(EnumType.STRING)
  private ClientCommunicationType clientCommunicationType;

  /**
   * Only the static helper below reads this field directly; a null value counts as disabled there.
   */
  @Column(name = "communication_enabled")
  private Boolean isCommunicationEnabled;

  /**
   * A missing rule means communication is allowed, so the method returns true. With a rule, both
   * conditions must hold: the channel asked about must equal the rule's channel, and the flag must
   * be exactly TRUE. A rule for one channel, asked about a different channel, gives false.
   */
  public static boolean isCommunicationEnabled(ClientCommunicationRule clientCommunicationRule, ClientCommunicationType clientCommunicationType) {
    if (null == clientCommunicationRule) {
      return true;
    }

    // equals is called on the argument, so a null channel with a non-null rule throws
    // NullPointerException.
    return clientCommunicationType.equals(clientCommunicationRule.getClientCommunicationType())
        && Boolean.TRUE.equals(clientCommunicationRule.isCommunicationEnabled);
  }

}
