package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

public class PseProfileDTO extends UserDto {

  private String imgUrl;

  {
    imgUrl = null;
  }

  public PseProfileDTO(User u) {
    super(u);

    // Merges the full name into firstName. A null part is left out, and with neither part the
    // name is empty.
    firstName = firstName == null ? (lastName == null ? "" : lastName)
        : lastName == null ? firstName : firstName + " " + lastName;
    lastName = null;
  }
}
