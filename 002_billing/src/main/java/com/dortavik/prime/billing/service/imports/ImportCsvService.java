/*
 * Declares lookups of an import template by import type, with an overload that also takes a tenant
 * and a service type.
 */
package com.dortavik.prime.billing.service.imports;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;

public interface ImportCsvService {

  ImportTemplate getImportTemplateByType(String tenant, ServiceType serviceType, ImportType type);

  ImportTemplate getImportTemplateByType(ImportType type);
}
