/*
 * Spring service that returns every PilotLeave record by delegating straight to the leave
 * repository, without filtering, sorting or paging.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.leave.PilotLeaveRepository;
import com.dortavik.prime.tracking.pilot.common.service.TestService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestServiceImpl implements TestService {

  @Autowired
  PilotLeaveRepository pilotLeaveRepository;

  @Override
  public List<PilotLeave> findAll() {

    // Reads the whole leave table in one call, so the returned list grows with every stored leave.
    return pilotLeaveRepository.findAll();
  }
}
