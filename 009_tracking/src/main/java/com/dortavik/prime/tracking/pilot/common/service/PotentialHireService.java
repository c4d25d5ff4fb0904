/*
 * Declares storing a potential hire from its info DTO and encrypting a phone number keyed by that
 * hire's id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.PotentialHireInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PotentialHire;

public interface PotentialHireService {
  PotentialHire add(PotentialHireInfoDTO potentialHireInfoDTO);

  String encryptPhoneNumber(Long potentialHireId, String phoneNumber);
}
