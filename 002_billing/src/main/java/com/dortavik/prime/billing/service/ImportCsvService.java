package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;

/**
 * Contract for looking up import templates by import type. One overload narrows the lookup by
 * client code and service type; the other uses the import type alone.
 */
public interface ImportCsvService {

  ImportTemplate getImportTemplateByType(String clientCode, ServiceType serviceType,
      ImportType importType);

  ImportTemplate getImportTemplateByType(ImportType importType);
}
