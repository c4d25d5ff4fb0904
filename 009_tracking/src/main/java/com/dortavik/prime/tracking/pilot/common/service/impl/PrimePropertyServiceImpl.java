/*
 * Reads typed configuration values from active property rows and writes values back. Every typed
 * getter goes through getProperty, which fetches active rows by name (or by name and key) and lets
 * getPrimeProperty choose the row for the JVM's active Spring profile. The getters then parse the
 * chosen value and fall back to the caller's default when no row exists or parsing fails.
 * Name-only lookups are cached in primePropertySpringCache, and updatePropertyValue evicts that
 * entry. At startup, init may reset the auto-allocation flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.PrimePropertyDto;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PrimePropertiesRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.util.PropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PrimePropertyServiceImpl implements PrimePropertyService {

  private static final Logger log = LoggerFactory.getLogger(PrimePropertyServiceImpl.class);

  @Autowired
  private PrimePropertiesRepository primePropertiesRepository;

  @Value("${schedule.enable}")
  private Boolean SCHEDULE_ENABLE;

  @PostConstruct
  public void init () {
    // When scheduling is enabled, startup writes "0" to the chosen AUTO_ALLOCATION_RUNNING row and
    // saves it; if no row exists, nothing is created. The save goes straight to the repository, so
    // no cache entry is evicted here.
    if (SCHEDULE_ENABLE) {
      PrimeProperty property = getProperty(PrimePropertyName.AUTO_ALLOCATION_RUNNING);
      if (property != null) {
        property.setVariableValue("0");
        primePropertiesRepository.save(property);
      }
    }
  }

  /**
   * Results are cached per property name, but unless keeps null results out of the cache, so a
   * missing property is queried again on each call. The key form matches the eviction key in
   * updatePropertyValue.
   */
  @Override
  @Cacheable(value = "primePropertySpringCache", key = "{#propertyName}", unless = "#result == null")
  public PrimeProperty getProperty(PrimePropertyName propertyName) {
    List<PrimeProperty> propertyList = primePropertiesRepository.findByVariableNameAndIsActive(propertyName, Boolean.TRUE);
    return this.getPrimeProperty(propertyList);
  }

  /**
   * Keyed lookups are not cached: each call queries the repository and then applies the same
   * profile selection.
   */
  @Override
  public PrimeProperty getProperty(
      PrimePropertyName primePropertyName,
      String variableKey)
  {
    List<PrimeProperty> propertyList = primePropertiesRepository.findByVariableNameAndVariableKeyAndIsActive(
        primePropertyName, variableKey, Boolean.TRUE);
    
    return this.getPrimeProperty(propertyList);
  }

  // Picks the property of the active Spring profile, falling back to one without a profile.
  private PrimeProperty getPrimeProperty(
      List<PrimeProperty> propertyList)
  {
    if (propertyList == null || propertyList.isEmpty()) {
      return null;
    }

    // The profile comes only from the JVM system property. Example: rows [A with no profile, B
    // with "prod"] and -Dspring.profiles.active=prod return B; with "dev" the loop ends and falls
    // back to A; with the property unset, A is returned on its first pass.
    String profile = System.getProperty("spring.profiles.active");
    PrimeProperty propertyForEveryProfile = null;
    for (PrimeProperty property : propertyList) {
      // With a profile set, the fallback is the last row without a profile in list order; with no
      // profile, the first such row is returned at once.
      if (property.getSpringProfile() == null) {
        propertyForEveryProfile = property;
      }
      if (profile == null && property.getSpringProfile() == null) {
        return property;
      } else if (null != profile && profile.equals(property.getSpringProfile())) {
        return property;
      }
    }
    return propertyForEveryProfile;
  }

  @Override
  public boolean getBoolean(PrimePropertyName propertyName, boolean defaultVal) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return defaultVal;
    }
    if (property.getVariableValue() == null) {
      return defaultVal;
    }
    String value = property.getVariableValue();
    // Exactly "1", or "true" in any case, gives true; exactly "0", or "false" in any case, gives
    // false. Anything else, such as "yes" or " 1", returns defaultVal.
    if (value.equals("1") || value.equalsIgnoreCase("true")) {
      return true;
    }
    if (value.equals("0") || value.equalsIgnoreCase("false")) {
      return false;
    }
    return defaultVal;
  }

  @Override
  public String getString(PrimePropertyName propertyName) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return null;
    }
    return property.getVariableValue();
  }

  @Override
  public int getInteger(PrimePropertyName propertyName, int defaultVal) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return defaultVal;
    }
    // Both a null value and text such as "12.5" make parseInt throw; the error is logged and
    // defaultVal is returned.
    try {
      return Integer.parseInt(property.getVariableValue());
    } catch (Exception ex) {
      log.error("Exception while getting integer value for " + propertyName.name(), ex);
    }
    return defaultVal;
  }

  /**
   * Applies the same parse-or-default rule as getInteger to a property that was already fetched;
   * getLongValue reuses it after its own lookup.
   */
  @Override
  public Long getLong(PrimeProperty property, Long defaultVal) {
    if (property == null) {
      return defaultVal;
    }
    try {
      return Long.parseLong(property.getVariableValue());
    } catch (Exception ex) {
      log.error("Exception while getting integer value for " + property, ex);
    }
    return defaultVal;
  }

  @Override
  public Long getLongValue(PrimePropertyName propertyName, Long defaultVal) {
    PrimeProperty property = this.getProperty(propertyName);
    return getLong(property, defaultVal);
  }

  @Override
  public double getDoubleValue(PrimePropertyName propertyName, double defaultValue) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(property.getVariableValue());
    } catch (Exception ex) {
      log.error("Exception while getting double value for " + propertyName.name(), ex);
    }
    return defaultValue;
  }

  /**
   * A missing property gives null, unlike getLongList, while an empty value gives an empty list.
   * Entries are trimmed and blanks dropped: "a, ,b," becomes [a, b].
   */
  @Override
  public List<String> getListFromCsv(PrimePropertyName propertyName) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return null;
    }
    if (property.getVariableValue() == null || property.getVariableValue().isEmpty()) {
      return new ArrayList<>();
    }
    String[] strArr = property.getVariableValue().split(",");
    List<String> retList = new ArrayList<>();
    for (String s : strArr) {
      if (!s.trim().isEmpty()) {
        retList.add(s.trim());
      }
    }
    return retList;
  }

  /**
   * Missing or empty values give an empty list and blanks are skipped, but a non-numeric entry
   * makes Long.parseLong throw out of this method.
   */
  @Override
  public List<Long> getLongList(PrimePropertyName propertyName) {
    PrimeProperty property = this.getProperty(propertyName);
    if (property == null) {
      return new ArrayList<>();
    }
    if (property.getVariableValue() == null || property.getVariableValue().isEmpty()) {
      return new ArrayList<>();
    }
    String[] strArr = property.getVariableValue().split(",");
    List<Long> retList = new ArrayList<>();
    for (String s : strArr) {
      if (!s.trim().isEmpty()) {
        retList.add(Long.parseLong(s.trim()));
      }
    }
    return retList;
  }

  @Override
  public <T1,T2>Map<T1,T2> getMapOrDefault(PrimePropertyName primePropertyName, String deliminator, Map<T1,T2> defaultMap, Class<T1> keyClass, Class<T2> valueClass) {
    PrimeProperty property = this.getProperty(primePropertyName);
    return PropertyUtils.getMapOrDefault(property,deliminator,defaultMap,keyClass,valueClass);
  }

  /**
   * Returns raw active rows for all the names without profile selection, so one name can appear
   * more than once. Null or empty input returns an immutable empty list without a query.
   */
  @Override
  public List<PrimeProperty> getByPrimePropertyNames(List<PrimePropertyName> primePropertyNames) {
    if(CollectionUtils.isEmpty(primePropertyNames)) {
      return Collections.emptyList();
    }

    return primePropertiesRepository.findByVariableNameInAndIsActive(primePropertyNames, true);
  }

  @Override
  public <T> List<T> getListOrDefault(
      PrimePropertyName primePropertyName, List<T> defaultList, Class<T> tClass)
  {
    PrimeProperty property = this.getProperty(primePropertyName);
    return PropertyUtils.getListOrDefault(property, defaultList, tClass);
  }

  @Override
  public <T> Set<T> getSetOrDefault(PrimePropertyName primePropertyName, Set<T> defaultSet, Class<T> tClass) {
    PrimeProperty property = this.getProperty(primePropertyName);
    return PropertyUtils.getSetOrDefault(property, defaultSet, tClass);
  }

  @Override
  public <T> T getValueOrDefault(PrimePropertyName primePropertyName, T defaultValue, Class<T> tClass) {
    PrimeProperty property = this.getProperty(primePropertyName);
    return PropertyUtils.getValueOrDefault(property, defaultValue, tClass);
  }

  @Override
  public <T> T getValueOrDefault(
      PrimePropertyName primePropertyName, String variableKey, T defaultValue, Class<T> tClass)
  {
    PrimeProperty property = this.getProperty(primePropertyName, variableKey);
    return PropertyUtils.getValueOrDefault(property, defaultValue, tClass);
  }

  /**
   * Evicts the cached name entry, so the next getProperty reads the saved row. Returns null and
   * saves nothing when no active row exists.
   */
  @Override
  @CacheEvict(value = "primePropertySpringCache", key = "{#name}")
  public PrimeProperty updatePropertyValue(PrimePropertyName name, String value) {
    PrimeProperty property = this.getProperty(name);
    if (property == null)
      return null;
    property.setVariableValue(value);
    return this.save(property);
  }

  private PrimeProperty save(PrimeProperty primeProperty) {
    return primePropertiesRepository.save(primeProperty);
  }
	/**
	 * Upserts by name and key: an existing row gets the new value, otherwise a row holding only
	 * name, key and value is built and saved. Nothing is evicted from the name cache here.
	 */
	@Override
	public void putProperty(PrimePropertyDto primePropertyDto) {
		
		PrimeProperty property = this.getProperty(primePropertyDto.getPrimePropertyName(), primePropertyDto.getPrimePropertyKey());
		if(null == property) {
			property = PrimeProperty.builder().variableName(primePropertyDto.getPrimePropertyName())
									.variableKey(primePropertyDto.getPrimePropertyKey()).build();
		}
		
		property.setVariableValue(primePropertyDto.getPropertyValue());
		
		this.save(property);
	}

}
