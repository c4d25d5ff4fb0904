package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

  protected Long id;
  protected String firstName;
  protected String lastName;
  protected String empCode;
  protected String contactNo;
  protected String email;
  protected String parentHub;
  protected Integer role;
  protected UserRole userType;
  protected Boolean isPrimaryPilot;
  protected OnBoardingType onBoardingType;

  public UserDto(User user) {
    updateFromUser(user);
  }

  /**
   * Copies the user's identity and contact fields; the home hub (current location) becomes the
   * parent hub, and the role code gives the user type (OTHERS for an unknown code).
   */
  public void updateFromUser(User user) {
    this.id = user.getId();
    this.firstName = user.getFirstName();
    this.lastName = user.getLastName();
    this.empCode = user.getEmpCode();
    this.contactNo = user.getContactNo();
    this.email = user.getEmail();
    this.parentHub = user.getCurrentLocation();
    this.role = user.getRole();
    this.userType = Arrays.stream(UserRole.values()).filter(r -> r.getValue().equals(user.getRole()))
        .findFirst().orElse(UserRole.OTHERS);
    this.isPrimaryPilot = user.getIsPrimaryPilot();
  }

  /**
   * Full name: first name, then the last name when there is one.
   */
  @JsonIgnore
  public String getName() {
    return null == lastName || lastName.trim().isEmpty() ? firstName : firstName + " " + lastName;
  }

  public void updateFromUserWithBoardingType(User user, OnBoardingType onBoardingType) {
    updateFromUser(user);
    this.onBoardingType = onBoardingType;
  }
}
