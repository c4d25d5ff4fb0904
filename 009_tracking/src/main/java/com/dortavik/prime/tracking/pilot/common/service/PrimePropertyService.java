/*
 * Extends the common property service with reads and writes of configuration properties named by
 * PrimePropertyName. Typed getters take a default value, and the older typed ones are marked
 * deprecated. The generic value, list, set and map getters take Class tokens for the expected
 * types, and some also take a String key.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.PrimePropertyDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PrimePropertyService extends com.dortavik.prime.tracking.common.service.PrimePropertyService {

    PrimeProperty getProperty(PrimePropertyName primePropertyName);

    boolean getBoolean(PrimePropertyName primePropertyName, boolean defaultValue);

    @Deprecated
    String getString(PrimePropertyName primePropertyName);

    @Deprecated
    int getInteger(PrimePropertyName primePropertyName, int defaultValue);

    /**
     * Unlike its neighbours, this takes an already loaded PrimeProperty instead of a name, so the
     * caller supplies the property it has fetched.
     */
    @Deprecated
    Long getLong(PrimeProperty primeProperty, Long defaultValue);

    @Deprecated
    Long getLongValue(PrimePropertyName primePropertyName, Long defaultValue);

    @Deprecated
    double getDoubleValue(PrimePropertyName primePropertyName, double defaultValue);

    @Deprecated
    List<String> getListFromCsv(PrimePropertyName name);

    @Deprecated
    List<Long> getLongList(PrimePropertyName name);

    /**
     * Takes the new value as a String whatever its later typed use, and returns the updated
     * PrimeProperty.
     */
    PrimeProperty updatePropertyValue(PrimePropertyName name, String value);

    <T> T getValueOrDefault(PrimePropertyName propName, T defVal, Class<T> type);

    <T> T getValueOrDefault(PrimePropertyName propName, String key, T defVal, Class<T> type);

    <T> List<T> getListOrDefault(PrimePropertyName propName, List<T> defVal, Class<T> type);

    <T> Set<T> getSetOrDefault(PrimePropertyName propName, Set<T> defVal, Class<T> type);

    <T1, T2> Map<T1, T2> getMapOrDefault(PrimePropertyName propName, String key, Map<T1, T2> defVal, Class<T1> keyType, Class<T2> valType);

    List<PrimeProperty> getByPrimePropertyNames(List<PrimePropertyName> primePropertyNames);

    PrimeProperty getProperty(final PrimePropertyName primePropertyName, final String key);

    void putProperty(PrimePropertyDto primePropertyDto);

}
