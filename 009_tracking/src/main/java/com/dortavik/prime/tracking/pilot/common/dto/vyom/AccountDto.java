/*
 * Adds userGstin to CredentialDto; the Lombok all-args constructor sets only userGstin, so
 * inherited fields need their setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AccountDto extends CredentialDto {

  private static final long serialVersionUID = -2302551784109802437L;

  private String userGstin;

}
