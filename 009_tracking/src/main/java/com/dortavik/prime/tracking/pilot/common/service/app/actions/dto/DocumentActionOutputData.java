/*
 * Output of document actions, holding a list of resources.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The only constructor takes the list, so pilot fields are left null for setters.
 */
@AllArgsConstructor
@ToString
public class DocumentActionOutputData extends ActionBaseDto {

  @Getter
  @Setter
  private List<ResourceDto> infoList;

}
