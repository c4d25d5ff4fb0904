/*
 * Declares a mapping of a list of addresses to a language code, returned as string pairs.
 */
package com.dortavik.prime.tracking.pilot.common.service.external;

import java.util.List;
import java.util.Map;

public interface ReverieTransliterationService {

    Map<String, String> getAddressTransliteration(List<String> addressList, String languageCode);
}
