/*
 * Declares one method returning a string-to-string mapping for enum display.
 */
package com.dortavik.prime.billing.service;

import java.util.Map;

public interface EnumDisplayService {

  Map<String, String> getEnumStringMapping();
}
