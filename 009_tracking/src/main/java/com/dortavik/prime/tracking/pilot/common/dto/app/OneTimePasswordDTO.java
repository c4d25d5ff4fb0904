/*
 * Serializable bean holding a mobile number and the key, value and template of a one-time
 * password.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OneTimePasswordDTO implements Serializable {
  /**
   * Kept fixed so that instances serialized earlier still deserialize after the class is
   * recompiled.
   */
  private static final long serialVersionUID = 1654060018369L;
  private String mobileNo;
  private String otpKey;
  private String otpValue;
  private String otpTemplate;
}
