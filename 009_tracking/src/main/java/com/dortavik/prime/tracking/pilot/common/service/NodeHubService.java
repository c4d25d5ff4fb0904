/*
 * Declares a bulk lookup mapping hub codes to string values.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import java.util.List;
import java.util.Map;

public interface NodeHubService {

  Map<String, String> findByHubCodes(List<String> hubCodes);
}
