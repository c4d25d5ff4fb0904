/*
 * Holds a user's phone details in a string map with fixed keys, plus a separate free-form metadata
 * map. The setters create the string map on demand before writing a key.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.util.CollectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class UserPhoneDataDto {

  private Map<String, String> phoneInfo;
  private Map<String, Object> deviceMetadata;

  public UserPhoneDataDto(String ip) {
    this.phoneInfo = new HashMap<>(1);
    this.phoneInfo.put("getIp", ip);
  }

  /**
   * Stores the caller's map by reference, so later setIp or setEmails calls write into that same
   * map unless it is null or empty.
   */
  public UserPhoneDataDto(Map<String, String> phoneInfo) {
    this.phoneInfo = phoneInfo;
  }

  public void setIp(String ip) {
    // An empty map is replaced as well as a null one, so an empty map supplied by the caller is
    // dropped rather than filled.
    if (CollectionUtils.isEmpty(phoneInfo)) {
      phoneInfo = new HashMap<>(1);
    }
    this.phoneInfo.put("getIp", ip);
  }

  public void setEmails(String emails) {
    if (CollectionUtils.isEmpty(phoneInfo)) {
      phoneInfo = new HashMap<>(1);
    }
    this.phoneInfo.put("getEmails", emails);
  }
}
