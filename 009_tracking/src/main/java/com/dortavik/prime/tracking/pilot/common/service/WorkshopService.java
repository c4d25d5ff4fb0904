/*
 * Declares workshop reads: all workshops or those in an id list, each as a List or as a Map keyed
 * by Long id, one workshop by id, and the nearest Hub.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;

import java.util.List;
import java.util.Map;

/**
 * The workshop service, implemented by WorkshopServiceImpl.
 */
public interface WorkshopService {
  List<Workshop> getAll();
  Map<Long, Workshop> getAllWorkshopsMap();
  Map<Long, Workshop> getAllWorkshopsMapByIds(List<Long> ids);
  List<Workshop> getByWorkshopIds(List<Long> ids);
  Workshop getByWorkshopId(Long id);
  /**
   * Overloaded to take either the Workshop itself or its Long id.
   */
  Hub getNearestHub(Workshop workshop);
  Hub getNearestHub(Long id);
}
