package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloEtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.InterNodeTransitDto;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Contract for fetching ETA predictions and inter-node transit times.
 */
public interface EtaApiService {
  List<NewEtaDTO> getEtaResponse(ApolloEtaRequestDto etaRequestDto);

  /**
   * The result is keyed by String; the key format is set by the implementation, not by this
   * contract.
   */
  Map<String, InterNodeTransitDto> getTatResponse(String newEtaUrl, String tatPath,
      String userTokenUrl, Double sourceLat, Double sourceLong, DateTime plannedEta,
      EtaRequestDto interNodesList);
}
