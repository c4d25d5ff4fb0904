package com.dortavik.prime.tracking.pilot.common.enums;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import javax.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per pilot management permission, the hubs where an SSO group gets the opposite of the
 * permission's default: a JSON map from UserSsoGroup to hub ids, read under PERMISSION_CONSTANTS
 * by constant name. Unconfigured, the map is empty and every group has the default.
 */
public enum PilotManagementPermissionEnums {
  TEMP_PILOT_ALLOCATION_PERMISSION,
  ALLOCATION_PERMISSION,
  DE_ALLOCATION_PERMISSION,
  TIMED_ALLOCATION_PERMISSION;

  private static final JavaType GROUP_TO_HUB_IDS = TypeFactory.defaultInstance()
      .constructMapType(HashMap.class,
          TypeFactory.defaultInstance().constructType(UserSsoGroup.class),
          TypeFactory.defaultInstance().constructCollectionType(Set.class, Long.class));

  /** Set by CacheablePrimePropertyServiceInjector when Spring starts. */
  private CacheablePrimePropertyService propertyService;

  public PrimePropertyName getBase() {
    return PrimePropertyName.PERMISSION_CONSTANTS;
  }

  /** A Map&lt;UserSsoGroup, Set&lt;Long&gt;&gt;; empty while none is configured. */
  @SuppressWarnings("unchecked")
  public <T> T value() {
    Object defaultValue = new HashMap<UserSsoGroup, Set<Long>>();
    if (propertyService == null) {
      return (T) defaultValue;
    }
    return (T) propertyService.getValue(getBase(), name(), GROUP_TO_HUB_IDS, defaultValue);
  }

  /** Copies the Spring-managed property service into each constant after injection. */
  @Component
  public static class CacheablePrimePropertyServiceInjector {

    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      for (PilotManagementPermissionEnums constant
          : EnumSet.allOf(PilotManagementPermissionEnums.class)) {
        constant.propertyService = this.cacheablePrimePropertyService;
      }
    }
  }
}
