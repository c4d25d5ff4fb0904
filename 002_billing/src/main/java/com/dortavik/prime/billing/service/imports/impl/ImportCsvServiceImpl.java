/*
 * Supplies the import templates stored in Mongo. The client-aware lookup fetches the client's
 * contract custom fields from the CMS service for the current business context and service type,
 * then loads the template for the import type. It replaces the "pod-" and "client-" placeholder
 * columns with one optional column per custom field. The plain lookup returns the stored template
 * unchanged.
 */
package com.dortavik.prime.billing.service.imports.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.repository.mongo.ImportTemplateRepository;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.imports.ImportCsvService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ImportCsvServiceImpl implements ImportCsvService {

  @Autowired
  private ImportTemplateRepository importTemplateRepository;

  @Autowired
  private CmsServiceClient cmsServiceClient;

  @Override
  @Transactional
  public ImportTemplate getImportTemplateByType(String clientCode, ServiceType serviceType,
      ImportType importType) {
    // The business context may be absent, in which case null is sent as its name.
    Response<ContractCustomFieldDTO> customFieldsResponse =
        cmsServiceClient.getCustomFieldsForClient(
            UserContext.current().getBusinessContext() != null
            ? UserContext.current().getBusinessContext().name() : null,
            clientCode, serviceType);
    // A missing CMS response is treated as the client having no active contract, and it is
    // reported before the template is even loaded.
    if (customFieldsResponse == null || customFieldsResponse.getResponse() == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                                      "No Active Contract Exists");
    }
    ContractCustomFieldDTO customFieldsDto = customFieldsResponse.getResponse();
    ImportTemplate template = importTemplateRepository.findByType(importType);
    if (template == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                                      "No such Import Type exists");
    }
    List<ImportTemplate.ImportColumn> updatedColumns = new ArrayList<>();
    List<ImportTemplate.ImportColumn> columns = template.getColumns();
    for (ImportTemplate.ImportColumn column : columns) {
      // Placeholder names must match exactly. Each custom field adds a column named after the
      // placeholder plus the field, so fields signature and photo give pod-signature and
      // pod-photo, both with the placeholder's datatype and not required. With no custom fields,
      // the placeholder simply disappears.
      if ("pod-".equals(column.getName())) {
        customFieldsDto.getCustomPodFields().forEach(podField -> {
          ImportTemplate.ImportColumn newColumn = new ImportTemplate.ImportColumn();
          newColumn.setDatatype(column.getDatatype());
          newColumn.setRequired(false);
          newColumn.setName(column.getName() + podField);
          updatedColumns.add(newColumn);
        });
      } else if ("client-".equals(column.getName())) {
        customFieldsDto.getCustomClientFields().forEach(clientField -> {
          ImportTemplate.ImportColumn newColumn = new ImportTemplate.ImportColumn();
          newColumn.setDatatype(column.getDatatype());
          newColumn.setRequired(false);
          newColumn.setName(column.getName() + clientField);
          updatedColumns.add(newColumn);
        });
      } else {
        // Other columns keep their original object and position, so the expanded columns appear
        // where the placeholder stood.
        updatedColumns.add(column);
      }
      // Setting the columns inside the loop does not disturb iteration, because the loop walks the
      // list read before it started; the last call leaves the fully expanded list. A template with
      // no columns is returned unchanged.
      template.setColumns(updatedColumns);
    }
    return template;
  }

  @Override
  public ImportTemplate getImportTemplateByType(ImportType importType) {
    // Scans every stored template and returns the first whose type equals importType, or null when
    // none matches, unlike the overload above, which throws.
    Iterable<ImportTemplate> importTemplates = importTemplateRepository.findAll();
    for (ImportTemplate importTemplate : importTemplates) {
      if (importTemplate.getType().equals(importType))
        return importTemplate;
    }
    return null;
  }
}
