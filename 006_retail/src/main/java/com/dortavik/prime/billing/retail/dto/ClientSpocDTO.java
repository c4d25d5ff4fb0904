/*
 * Carries one client contact point, checked by Bean Validation when the DTO is validated. It is
 * nested in a client's contact list.
 */
package com.dortavik.prime.billing.retail.dto;

import com.dortavik.cms.constants.ClientSpocType;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.SafeHtml;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class ClientSpocDTO {

    @NotNull
    private ClientSpocType spocType;

    /**
     * The possessive first class can't backtrack, so digits may appear only before the first
     * hyphen or apostrophe: "O'Neil" passes, while "Ann-Marie 2" fails. A null name passes,
     * because Pattern ignores null.
     */
    @Pattern(regexp = "^[a-zA-Z0-9. ]++[\\-'\\sa-zA-Z.]*+$", message = "Invalid format")
    @SafeHtml
    private String name;

    @NotNull
    private Integer level;

    private String phoneNumber;

    /**
     * Needs a local part, "@", then at least two dot-separated labels.
     */
    @Pattern(regexp = "^[a-zA-Z0-9.\\-_]+@[a-zA-Z0-9-]{1,61}[.][a-zA-Z0-9-]{1,61}(?:\\.[a-zA-Z0-9]+|)+$",
            message = "Invalid format")
    private String email;
}
