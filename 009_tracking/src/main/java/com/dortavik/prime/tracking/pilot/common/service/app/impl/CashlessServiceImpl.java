/*
 * Decides whether the cashless feature applies to a hub or pilot, and edits that decision, which
 * lives in a single property written back as comma-separated key:boolean pairs. The keys CASHLESS
 * and CONDITIONAL switch the feature on and make it apply per key; other keys are matched against
 * hub codes or pilot ids. Enable and disable both read the whole map, change the parsed keys,
 * write the full string back, then add an audit entry. Two more methods ask the cashbook service
 * over HTTP whether a duty or a pilot is cashless.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.CashlessPilotRole;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyAuditLogsService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.CashlessService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class CashlessServiceImpl implements CashlessService {

  private static final Logger log = LoggerFactory.getLogger(CashlessServiceImpl.class);

  private static final String CASHLESS = "CASHLESS";
  private static final String CONDITIONAL = "CONDITIONAL";
  /**
   * Only letters, digits, commas and hyphens pass, so any whitespace in the input makes parsing
   * fail.
   */
  private static final Pattern CASHLESS_ENABLED_PATTERN = Pattern.compile("[A-Za-z0-9,-]*");

  @Autowired private PrimePropertyService primePropertyService;

  @Autowired private PrimeRestClient primeRestClient;

  @Autowired private PrimePropertyAuditLogsService primePropertyAuditLogsService;

  /**
   * Base URL of the cashbook service; the two lookup methods append their paths straight onto it.
   */
  @Value("${cashbook.base.url}")
  private String CASHBOOK_URL;

  @Override
  public boolean isFeatureEnabled(PilotAppFeatureDto pilotAppFeatureDto) {
    boolean retVal = false;

    if (pilotAppFeatureDto == null) return false;

    Map<String, Boolean> map = this.fetchCashlessFeature();
    // If the CASHLESS or CONDITIONAL entry is missing, unboxing its null Boolean throws, and the
    // catch below turns that into false.
    try {
      // all cashless duties feature enabled + hub/pilot is conditional. So need to check if
      // current hub/pilot is enabled
      if (!CollectionUtils.isEmpty(map) && map.get(CASHLESS)) {
        // With CONDITIONAL true, a hub or pilot qualifies only through its own true entry: the map
        // {CASHLESS:true, CONDITIONAL:true, H7:true} enables hub H7 but not pilot 12 of another
        // hub. With CONDITIONAL false, CASHLESS alone enables everyone.
        if (map.get(CONDITIONAL)) {
          if (pilotAppFeatureDto.getHubCode() != null
                  && map.containsKey(pilotAppFeatureDto.getHubCode())
                  && map.get(pilotAppFeatureDto.getHubCode())
              || pilotAppFeatureDto.getPilotId() != null
                  && map.containsKey(pilotAppFeatureDto.getPilotId().toString())
                  && map.get(pilotAppFeatureDto.getPilotId().toString())) {
            retVal = true;
          } else {
            retVal = false;
          }
        } else {
          retVal = true;
        }
      }
    } catch (Exception e) {
      retVal = false;
      log.error("Exception while reading prime-property for {}", pilotAppFeatureDto);
      log.error("Exception while reading prime-property", e);
    }
    return retVal;
  }

  @Override
  public Map<String, Boolean> fetchCashlessFeature() {
    // Reads PILOT_CASHELSS_FEATURE as a String-to-Boolean map split on ':', with an empty map as
    // the default; the enable and disable methods change the returned map before writing it back.
    Function<PrimePropertyName, Map<String, Boolean>> primePropertyNameMapFunction =
        primePropertyName ->
            primePropertyService.getMapOrDefault(
                primePropertyName, ":", new HashMap<>(), String.class, Boolean.class);
    return primePropertyNameMapFunction.apply(PrimePropertyName.PILOT_CASHELSS_FEATURE);
  }

  @Override
  public Boolean isDutyCashless(Long dutyId) {

    // The duty id is the last path segment; a null response from the client gives null rather than
    // false.
    String url = CASHBOOK_URL + "payments/cashless-advance-for-duty/" + dutyId;
    log.info("isDutyCashless  url {}", url);

    ParameterizedTypeReference<Response<Boolean>> typeReference =
        new ParameterizedTypeReference<Response<Boolean>>() {};

    Response<Boolean> response =
        primeRestClient.get(url, null, typeReference, true, false, new Object[] {});

    if (response == null) {
      return null;
    }
    return response.getResponse();
  }

  @Override
  public Boolean hasPilotDoneAnyCashlessDuty(Long pilotId) {

    // Same request shape as isDutyCashless, keyed by pilot id, and a null response likewise gives
    // null.
    String url = CASHBOOK_URL + "/expense/cashless-history/" + pilotId;
    log.info("isDutyCashless  url {}", url);

    ParameterizedTypeReference<Response<Boolean>> typeReference =
        new ParameterizedTypeReference<Response<Boolean>>() {};

    Response<Boolean> response =
        primeRestClient.get(url, null, typeReference, true, false, new Object[] {});

    if (response == null) {
      return null;
    }
    return response.getResponse();
  }

  @Override
  public Map<String, Boolean> enableCashlessForIds(String key) {
    HashMap<String, Boolean> formattedKeyIdMap = new HashMap<>();
    log.info("Following dataKeys for which need to enable the cashless {}", key);
    Map<String, Boolean> cashlessEnabledDataKeys = fetchCashlessFeature();
    List<String> dataKeysAfterParsing = getDataKeysAfterParsing(key);
    if (!dataKeysAfterParsing.isEmpty()) {
      // Existing entries, including CASHLESS and CONDITIONAL, are kept, and parsed keys are added
      // or overwritten with true: input "H7,12" on {CASHLESS:true} stores CASHLESS:true, H7:true
      // and 12:true.
      dataKeysAfterParsing.forEach(keyId -> cashlessEnabledDataKeys.put(keyId, true));
    }
    PrimeProperty primeProperty =
        primePropertyService.updatePropertyValue(
            PrimePropertyName.PILOT_CASHELSS_FEATURE,
            getStringFormattedKeyIdFromMap(cashlessEnabledDataKeys));
    // The audit entry is written only when the update returns a property, and it records the
    // parsed keys as ADDED.
    if (null != primeProperty) {
      primePropertyAuditLogsService.updateProperty(
          dataKeysAfterParsing.toString(), CashlessPilotRole.ADDED, primeProperty.getId());
    }
    // Returns only the keys from this request, not the whole stored map.
    dataKeysAfterParsing.forEach(x -> formattedKeyIdMap.put(x, true));
    return formattedKeyIdMap;
  }

  @Override
  public Map<String, Boolean> disableCashlessForIds(String key) {
    HashMap<String, Boolean> formattedKeyIdMap = new HashMap<>();
    log.info("Following dataKeys for which need to enable the cashless {}", key);
    Map<String, Boolean> cashlessEnabledDataKeys = fetchCashlessFeature();
    List<String> dataKeysAfterParsing = getDataKeysAfterParsing(key);
    if (!dataKeysAfterParsing.isEmpty()) {
      // Disabling stores false instead of removing the key, so the entry stays in the property.
      dataKeysAfterParsing.forEach(keyId -> cashlessEnabledDataKeys.put(keyId, false));
    }
    PrimeProperty primeProperty =
        primePropertyService.updatePropertyValue(
            PrimePropertyName.PILOT_CASHELSS_FEATURE,
            getStringFormattedKeyIdFromMap(cashlessEnabledDataKeys));
    // As with enabling, the audit entry needs a returned property and records the parsed keys as
    // REMOVED.
    if (null != primeProperty) {
      primePropertyAuditLogsService.updateProperty(
          dataKeysAfterParsing.toString(), CashlessPilotRole.REMOVED, primeProperty.getId());
    }
    dataKeysAfterParsing.forEach(x -> formattedKeyIdMap.put(x, false));
    return formattedKeyIdMap;
  }

  private String getStringFormattedKeyIdFromMap(Map<String, Boolean> Ids) {
    StringBuilder pilotId = new StringBuilder();
    for (Map.Entry<String, Boolean> stringBooleanEntry : Ids.entrySet()) {
      pilotId
          .append(stringBooleanEntry.getKey())
          .append(":")
          .append(stringBooleanEntry.getValue())
          .append(",");
    }
    // Drops the comma that follows the last pair, so {H7:true} becomes H7:true.
    return pilotId.substring(0, pilotId.length() - 1);
  }

  private static List<String> getDataKeysAfterParsing(String dataKeys) {
    // Null or empty input is rejected before the pattern check.
    if (StringUtils.isEmpty(dataKeys)) {
      throw new PrimeException("Data entered can't be null");
    }
    if ((CASHLESS_ENABLED_PATTERN.matcher(dataKeys).matches())) {
      // Because the pattern rejects whitespace, the split cuts on commas only. Java's split drops
      // trailing empty strings, so "H7," yields [H7] and passes, while ",H7" or "H7,,12" leave an
      // empty element and are rejected.
      List<String> dataKeyList = Arrays.asList(dataKeys.split("\\s*,\\s*"));
      if (!CollectionUtils.isEmpty(dataKeyList) && !dataKeyList.contains("")) {
        return dataKeyList;
      } else {
        throw new PrimeException("Please make sure that there is no empty data between commas");
      }
    }
    throw new PrimeException(
        "Unable to parse the data. Please entered the data comma separated and make sure"
            + " there is no space between commas");
  }
}
