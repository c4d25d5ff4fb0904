/*
 * Declares a single no-argument method that returns pilots as a list of UserDTO.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;

import java.util.List;

public interface PilotAppSupportService {

  List<UserDTO> getAllPilots();
}
