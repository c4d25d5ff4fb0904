/*
 * Request body holding a list of generator ids, built with the Lombok builder, e.g.
 * CloseTicketRequestDto.builder().generatorIdList(ids).build(), or with either constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({"generatorIdList"})}))
@NoArgsConstructor
@Getter
@Setter
@ToString
public class CloseTicketRequestDto {
    // Package-private, so code outside this package reads and writes it through the generated
    // getter and setter.
    List<String> generatorIdList;
}
