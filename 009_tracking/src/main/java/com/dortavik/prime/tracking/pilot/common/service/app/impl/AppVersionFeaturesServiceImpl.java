/*
 * Reads app version feature records from the repository: either the newest record overall, or the
 * newest record that matches a given language and version, in both cases a single row picked by
 * highest id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AppVersionFeatures;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.AppVersionFeaturesRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.AppVersionFeaturesService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppVersionFeaturesServiceImpl implements AppVersionFeaturesService {

  private static final Logger log = LoggerFactory.getLogger(AppVersionFeaturesServiceImpl.class);

  @Autowired AppVersionFeaturesRepository appVersionFeaturesRepository;

  @Override
  public AppVersionFeatures getLatestVersion() {
    // Highest id wins, so the most recently inserted row counts as latest whatever its version
    // value is.
    return appVersionFeaturesRepository.findTop1ByOrderByIdDesc();
  }

  @Override
  public AppVersionFeatures getLatestVersionForLang(String language, String version) {
    log.info(
        "getLatestVersionForLang called with params language: {}, version: {}", language, version);
    // When several rows share the language and version, the one with the highest id is returned.
    return appVersionFeaturesRepository.findTop1ByLanguageAndVersionOrderByIdDesc(
        language, version);
  }
}
