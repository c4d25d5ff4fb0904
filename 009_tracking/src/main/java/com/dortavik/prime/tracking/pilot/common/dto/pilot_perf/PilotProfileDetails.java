/*
 * Holds a pilot's birth date, joining date and marital status as a Serializable value, with Lombok
 * accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotProfileDetails implements Serializable {

  /**
   * A fixed UID keeps serialized forms compatible when the class is recompiled.
   */
  private static final long serialVersionUID = 1654060144652L;

  protected DateTime dateOfBirth;
  protected DateTime dateOfJoining;
  protected String maritalStatus;
}
