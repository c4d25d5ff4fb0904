/*
 * Builds a user-management entry from a User; getDtoByUser is the only mapping from the model.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.model.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserManagementDto {

  private String userId;
  private String name;
  private String initials;
  private String contactNumber;
  private String email;
  private String role;
  private String label;
  private String value;

  /**
   * userId takes the email. When userRoleForWindowAlert is 12 the label is the email; otherwise it
   * is "first last (empCode)", with a null last name giving "A  (5)". A null empCode becomes the
   * text "null".
   */
  public static UserManagementDto getDtoByUser(User user, int userRoleForWindowAlert) {
    return UserManagementDto.builder().email(user.getEmail())
      .contactNumber(user.getContactNo()).name(user.getFirstName())
      .role(String.valueOf(user.getRole()))
      .userId(user.getEmail())
      .label((userRoleForWindowAlert == 12 ? user.getEmail()
        : user.getFirstName() + " " + (null!= user.getLastName() ? user.getLastName():"") + " (" + user.getEmpCode()
          + ")"))
      .value(String.valueOf(user.getEmpCode())).build();
  }

}
