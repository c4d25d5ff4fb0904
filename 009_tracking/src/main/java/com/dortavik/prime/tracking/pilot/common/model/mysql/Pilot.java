/*
 * Maps one row of the driver table to a pilot profile, holding identity, experience, income band,
 * verification flags, status and score. Lombok generates the getters and setters for every field.
 * This includes drivingExperienceType, even though it has no private modifier.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.DrivingExperienceType;
import com.dortavik.prime.tracking.pilot.common.enums.MonthlyIncome;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@Table(name = "driver")
public class Pilot extends AbstractEntity {

    /**
     * The id column is named pilot_id, not id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "pilot_id")
    private Long id;

    @Column(name = "full_name")
    private String fullName;

    @Column(name = "father_name")
    private String fatherName;

    @Column(name = "date_of_birth")
    private DateTime dateOfBirth;

    @Column(name = "truck_driving_experience")
    private Float truckDrivingExperience;

    @Column(name = "years_in_company")
    private Float yearsInCompany;

    @Enumerated(EnumType.STRING)
    @Column(name = "monthly_income_category")
    private MonthlyIncome monthlyIncome;

    /**
     * This default of true applies only to objects built in Java. No column default is declared
     * here, so rows loaded from the database carry whatever is stored. The same applies to
     * homeVisit and medicalCertificate.
     */
    @Column(name = "police_verification")
    private boolean policeVerification = true;

    @Column(name = "home_visit")
    private boolean homeVisit = true;

    @Column(name = "bank_account_number")
    private String bankAccountNumber;

    @Column(name = "medical_certificate")
    private boolean medicalCertificate = true;

    @Column(name = "current_status")
    private String currentStatus;

    @Column(name = "current_status_date")
    private DateTime currentStatusDate;

    /**
     * Decimal(5,2) holds values up to 999.99 with two decimals, and the zero default applies only
     * where the schema comes from this definition. Being a primitive float, the Java value is
     * never null.
     */
    @Column(name = "score", columnDefinition = "Decimal(5,2) default '0.00'")
    private float score;

    @Column(name = "fit")
    private String fit;

    @Column(name = "company_type")
    private String companyType;

    @Column(name = "route")
    private String route;

    @Column(name = "generated_pilot_id")
    private String generatedPilotId;

    @Column(name = "doj")
    private DateTime dateOfJoining;

    /**
     * The enum is stored by constant name, like monthlyIncome.
     */
    @Column(name = "driving_experience_type")
    @Enumerated(value = EnumType.STRING)
    DrivingExperienceType drivingExperienceType;

    @Column(name = "pre_joining_training_completed")
    private Boolean preJoiningTrainingCompleted;

    /**
     * Lombok capitalises the first letter of the field name, so the accessors are getPmjbyNumber
     * and setPmjbyNumber.
     */
    @Column(name = "pmjby_number")
    private String PmjbyNumber;
}
