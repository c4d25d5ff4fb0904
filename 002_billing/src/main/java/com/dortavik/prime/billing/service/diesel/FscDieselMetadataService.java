/*
 * Service contract for FSC diesel metadata: one method stores metadata built from a diesel info
 * DTO, one groups diesel master payloads by metadata entry for a state code, and one gives a
 * yes/no lookup by id and state id.
 */
package com.dortavik.prime.billing.service.diesel;

import com.dortavik.meta.event.dto.DieselMasterPayloads;
import com.dortavik.prime.billing.dto.PrimeFscDieselInfoDTO;
import com.dortavik.prime.billing.entity.mongo.FscDieselMetadata;

import java.util.List;

import org.springframework.util.MultiValueMap;

public interface FscDieselMetadataService {

  void createMetadata(PrimeFscDieselInfoDTO dieselInfoDTO);

  /**
   * The result is a multi-value map, so each metadata key can carry several of the given payloads.
   */
  MultiValueMap<FscDieselMetadata, DieselMasterPayloads.DieselMasterPayload> getEligibleFscDieselMetadata(
      String stateCode, List<DieselMasterPayloads.DieselMasterPayload> dieselMasterPayloads);

  boolean exists(String id, String stateId);
}
