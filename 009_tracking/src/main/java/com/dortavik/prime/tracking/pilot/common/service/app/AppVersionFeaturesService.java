/*
 * Contract for fetching the latest app version feature record, overall or for a locale and
 * version.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AppVersionFeatures;

public interface AppVersionFeaturesService {

    AppVersionFeatures getLatestVersion();

    AppVersionFeatures getLatestVersionForLang(String locale, String version);

}
