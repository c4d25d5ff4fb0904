/*
 * One selectable option with its own id, the id of its question, a name and a resource URL;
 * OptionDto lists appear in both questions and answers.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "id", "questionId", "name", "resourceUrl" }) }))
@NoArgsConstructor
public class OptionDto {

  Long id;

  Long questionId;

  String name;

  String resourceUrl;
}
