/*
 * JPA repository for email tracking rows; its finder returns active rows of one email type whose
 * sent flag equals the given value.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.EmailTracking;
import com.dortavik.prime.billing.enums.EmailType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmailTrackingRepository extends JpaRepository<EmailTracking, Long> {

	List<EmailTracking> findByEmailTypeAndEmailSentAndIsActiveIsTrue(EmailType emailType,
			Boolean emailSent);
}
