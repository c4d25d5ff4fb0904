/*
 * Carries a contract change for one client: the required documents, custom POD and client fields,
 * and a route-to-Long map of force-expired routes. Lombok generates the accessors, equals and
 * hashCode, while toString is written by hand.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class ContractUpdatePayload extends BaseMessage {

  private String clientCode;
  private String contractCode;
  private List<String> documentsRequired;
  private List<CustomField> customPodFields;
  private List<CustomField> customClientFields;
  private Map<String, Long> forceExpiredRoutes;

  /**
   * Leaves out clientCode, so logged payloads show the contract but not its client.
   */
  @Override
  public String toString() {
    return "ContractUpdatePayload{" +
        "contractCode='" + contractCode + '\'' +
        ", documentsRequired='" + documentsRequired + '\'' +
        ", customFieldsForPOD='" + customPodFields + '\'' +
        ", customFieldsForClient='" + customClientFields + '\'' +
        ", forceExpiredRoutes=" + forceExpiredRoutes +
        '}';
  }
}
