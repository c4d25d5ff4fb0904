/*
 * Persists one named configuration value as a row of prime_property, and Envers records every
 * change in audit history. Each value is keyed by its PrimePropertyName plus either a Spring
 * profile or a free-form key. The two handwritten constructors each fill one of these and leave
 * the other null, while Lombok supplies the builder, the accessors and an all-field constructor.
 */
package com.dortavik.prime.tracking.common.model;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Table(name = "prime_property")
@Audited
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrimeProperty extends AbstractEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "spring_profile")
    private String springProfile;

    /**
     * Stored as the enum constant's name, so renaming a PrimePropertyName constant leaves existing
     * rows unreadable.
     */
    @Column(name = "variable_name")
    @Enumerated(EnumType.STRING)
    private PrimePropertyName variableName;

    @Column(name = "variable_key")
    private String variableKey;

    @Column(name = "variable_value")
    private String variableValue;

    public PrimeProperty(String springProfile, PrimePropertyName name, String value) {
        this.springProfile = springProfile;
        this.variableName = name;
        this.variableValue = value;
    }

    /**
     * The enum comes first here, which separates this overload from the profile constructor that
     * has the same number of arguments.
     */
    public PrimeProperty(PrimePropertyName primePropertyName, String variableKey, String value) {
        this.variableName = primePropertyName;
        this.variableKey = variableKey;
        this.variableValue = value;
    }
}
