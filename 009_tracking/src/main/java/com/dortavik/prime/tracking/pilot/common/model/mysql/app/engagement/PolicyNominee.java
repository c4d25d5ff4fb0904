/*
 * JPA entity for the policy_nominee table, holding one insured person under a policy with card,
 * limit and birth details. The static factory from turns one uploaded nominee record into a new,
 * unsaved row: it copies the DTO fields, resolves gender and relation by name, and stamps age and
 * entry time from the current clock. Lombok's builder backs the factory, and the no-argument
 * constructor is the one JPA uses to load rows.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.dto.policy.NomineeDetailsUploadDto;
import com.dortavik.prime.tracking.pilot.common.enums.Relation;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.Gender;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.Years;

@Getter
@Setter
@ToString
@Builder
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "policy_nominee")
public class PolicyNominee extends AbstractEntity {

  private static final long serialVersionUID = 1654060144717L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "user_emp_code")
  private String userEmpCode;

  @Column(name = "member_card_number")
  private String memberCardNumber;

  @Column(name = "name")
  private String name;

  @Enumerated(EnumType.STRING)
  @Column(name = "gender")
  private Gender gender;

  @Column(name = "policy_id")
  private Long policyId;

  @Enumerated(EnumType.STRING)
  @Column(name = "relation")
  private Relation relation;

  @Column(name = "card_url")
  private String cardUrl;

  @Column(name = "dob")
  private DateTime dob;

  /**
   * Stored once at creation from dob; nothing here recomputes it, so it goes stale as time passes.
   */
  @Column(name = "age")
  private Integer age;

  @Column(name = "insured_limit")
  private Double insuredLimit;

  @Column(name = "limit_balance")
  private Double limitBalance;

  @Column(name = "entry_date")
  private DateTime entryDate;

  @Column(name = "designation")
  private String designation;

  /**
   * dob is passed separately from the DTO and must not be null, since toLocalDate is called on it
   * straight away.
   */
  public static PolicyNominee from(NomineeDetailsUploadDto detailsUploadDto, Long policyId,
      DateTime dob) {
    // Counts completed years only, so the age goes up on the birthday itself: a dob of 31 Dec 2000
    // gives 23 on every day of 2024 before 31 Dec.
    int age = Years.yearsBetween(dob.toLocalDate(), DateTime.now().toLocalDate()).getYears();
    // No id is set, so the builder leaves it null for the database to assign. Both insuredLimit
    // and limitBalance take sumInsured, so a new nominee starts with its whole limit unspent:
    // 500000.0 insured gives a balance of 500000.0.
    return PolicyNominee.builder()
        .userEmpCode(detailsUploadDto.getPilotCode())
        .memberCardNumber(detailsUploadDto.getUhid())
        .name(detailsUploadDto.getInsuredName())
        .gender(Gender.getEnumByName(detailsUploadDto.getInsuredGender()))
        .policyId(policyId)
        .relation(Relation.getEnumByName(detailsUploadDto.getRelationship()))
        .cardUrl(detailsUploadDto.getEcardURL())
        .dob(dob)
        .age(age)
        .insuredLimit(detailsUploadDto.getSumInsured())
        .limitBalance(detailsUploadDto.getSumInsured())
        .entryDate(DateTime.now())
        .build();
  }
}
