// Stand-in for the maker's finance library: Mongo repository of ImportTemplate (only the members this project calls).
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImportTemplateRepository extends MongoRepository<ImportTemplate, String> {

  ImportTemplate findByType(ImportType type);
}
