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

    // Merges the full name into firstName. A null part shows up as the text "null".
    firstName = firstName + " " + lastName;
    lastName = null;
  }
}
