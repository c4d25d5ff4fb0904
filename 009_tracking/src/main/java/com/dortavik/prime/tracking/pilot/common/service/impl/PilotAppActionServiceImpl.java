/*
 * Registers a Spring service bean for the empty action interface, holding no state and adding no
 * behaviour.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.service.PilotAppActionService;

import org.springframework.stereotype.Service;

@Service
public class PilotAppActionServiceImpl implements PilotAppActionService {
}
