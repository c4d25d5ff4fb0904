package com.dortavik.prime.billing.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import org.junit.Test;
import org.springframework.web.bind.annotation.RequestParam;

public class TripBookClientTest {

  /**
   * The billing service reads its query parameters by lowercase names, so every parameter the
   * client sends must be named in lowercase.
   */
  @Test
  public void queryParameterNamesAreLowercase() {
    for (Method method : TripBookClient.class.getDeclaredMethods()) {
      for (Parameter parameter : method.getParameters()) {
        RequestParam param = parameter.getAnnotation(RequestParam.class);
        String name = param.name().isEmpty() ? param.value() : param.name();
        assertEquals(method.getName() + " " + name, name.toLowerCase(), name);
      }
    }
  }
}
