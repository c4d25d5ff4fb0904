/*
 * Keeps daily parameter ratings in one Redis hash per employee, keyed "Perf-" plus the employee
 * code. Each hash field is named from a day number and a parameter name. Storing a rating also
 * deletes that parameter's field from exactly 90 days earlier.
 */
package com.dortavik.prime.tracking.pilot.common.repository.redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class PilotPerformanceRedisRepository extends AbstractRedisRepository<String, String> {

    private static final  Logger log = LoggerFactory.getLogger(PilotPerformanceRedisRepository.class);

    public void storeParameterRating(String parameterName, String employeeCode, Long date,
            String rating) {
        // A date on day 100 writes field 100_x and deletes 10_x, so skipped days leave older
        // fields behind.
        addKeyValueToMap(generateMapKey(employeeCode), generateKey(parameterName, date), rating);

        // delete parameter existing at 90 days before
        deleteKeyFromMap(generateMapKey(employeeCode),
                generateKey(parameterName, date - 90L * 24 * 60 * 60 * 1000));
    }

    public String fetchParameterRating(String parameterName, String employeeCode, Long date) {
        return getValueFromMap(generateMapKey(employeeCode), generateKey(parameterName, date));
    }

    public Map fetchEmployeeMap(String employeeCode) {
        return getMap(generateMapKey(employeeCode));
    }

    private String generateMapKey(String employeeCode) {
        return "Perf-" + employeeCode;
    }

    public static String generateKey(String parameterName, Long date) {
        // Integer division by 86,400,000 ms turns epoch milliseconds into a whole UTC day count,
        // so all times in one day map to one key.
        date = date / (24 * 60 * 60 * 1000);
        // key name is day_parameterName
        return date.toString() + "_" + parameterName;
    }


}
