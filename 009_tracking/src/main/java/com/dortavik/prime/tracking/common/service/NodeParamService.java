package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

/**
 * The NodeParamService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.NodeParamService
 * implements it.
 */
public interface NodeParamService {

  /**
   * The node's active value of the param as a number; defaultVal when there is none or it is not
   * a whole number.
   */
  long getLong(IPrimeNode node, NodeParamName param, long defaultVal);
}
