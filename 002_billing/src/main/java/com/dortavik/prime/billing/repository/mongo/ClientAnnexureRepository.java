/*
 * Spring Data MongoDB repository for client annexure templates, with derived queries by client
 * code, service type, code and active flag.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.ClientAnnexureTemplate;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ClientAnnexureRepository extends MongoRepository<ClientAnnexureTemplate, String> {

	List<ClientAnnexureTemplate> findByClientCodeAndServiceTypeAndIsActiveIsTrue(String clientCode, String serviceType);

	List<ClientAnnexureTemplate> findByClientCodeAndIsActiveIsTrue(String client);

	/**
	 * Returns one template with this code, or null when none matches.
	 */
	ClientAnnexureTemplate findFirstByCode(String annexureCode);

	Long countByClientCode(String clientCode);
}
