/*
 * Builds one lookup from enum constant names to the strings their getStr methods return, across
 * the enums of three packages found by classpath scanning, layered on top of the vehicle map from
 * TripBookService. Later puts overwrite earlier ones, so a constant sharing a name with a vehicle
 * entry or with another enum's constant replaces it, and among enums the winner depends on HashSet
 * iteration order.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.service.EnumDisplayService;
import com.dortavik.prime.billing.service.TripBookService;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnumDisplayServiceImpl implements EnumDisplayService {

  private static final Logger log = LoggerFactory.getLogger(EnumDisplayServiceImpl.class);

  public static final String packageToReadFromBilling = "com.dortavik.prime.billing.enums";

  public static final String packageToReadFromCMS = "com.dortavik.cms.constants";

  public static final String packageToReadFromMetaStore = "com.dortavik.meta.constants";

  public static final String methodToInvoke = "getStr";

  @Autowired
  private TripBookService tripBookService;

  @Override
  public Map<String, String> getEnumStringMapping() {

    Map<String, String> enumMap = tripBookService.getVehicleMap();

    Reflections billingReflection =
        new Reflections(packageToReadFromBilling, new Scanner[0]);
    Reflections cmsReflection = new Reflections(packageToReadFromCMS, new Scanner[0]);
    Reflections metaReflection = new Reflections(packageToReadFromMetaStore, new Scanner[0]);

    Set<Class<?>> classes = new HashSet<>();
    classes.addAll(cmsReflection.getSubTypesOf(Enum.class));
    classes.addAll(billingReflection.getSubTypesOf(Enum.class));
    classes.addAll(metaReflection.getSubTypesOf(Enum.class));

    for (Class clazz : classes) {
      // Enum constants with their own bodies are subclasses of the enum type too, but isEnum is
      // false for them, so only the declaring enum types are read.
      if (clazz.isEnum()) {

        for (Method m : clazz.getMethods()) {
          // Methods are matched by name only; a getStr that needs arguments fails on invoke and is
          // logged, leaving that constant out.
          if (m.getName().equals(methodToInvoke)) {

            for (Object object : clazz.getEnumConstants()) {

              try {
                enumMap.put(object.toString(), (String) m.invoke(object));
              } catch (Exception e) {
                log.info(e.getMessage(),e);
              }
            }
          }
        }

      }
    }
    return enumMap;
  }
}
