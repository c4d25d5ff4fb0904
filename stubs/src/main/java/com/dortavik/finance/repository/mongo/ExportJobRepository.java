// Stand-in for the maker's finance library: Mongo repository of ExportJob (only the members this project calls).
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ExportJob;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExportJobRepository extends MongoRepository<ExportJob, String> {
}
