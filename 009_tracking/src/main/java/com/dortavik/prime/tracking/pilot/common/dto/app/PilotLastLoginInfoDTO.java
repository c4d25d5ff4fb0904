/*
 * Pairs a user's last login time with two device IMEI strings. It is built through the all-args
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class PilotLastLoginInfoDTO {
  Long userId;
  DateTime lastLoginTimestamp;
  String imei1;
  String imei2;
}
