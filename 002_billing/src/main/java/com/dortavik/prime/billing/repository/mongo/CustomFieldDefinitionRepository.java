/*
 * Spring Data derives the Mongo queries from the method names, matching on the stored
 * contract_code field.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.CustomFieldDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CustomFieldDefinitionRepository extends MongoRepository<CustomFieldDefinition, String> {

	/**
	 * The definition of one contract, or null.
	 */
	CustomFieldDefinition findByContractCode(String contractCode);

	/**
	 * Fetches the definitions of several contracts in one query; contracts that have no definition
	 * are absent from the list.
	 */
	List<CustomFieldDefinition> findByContractCodeIn(Collection<String> contractCodes);

}
