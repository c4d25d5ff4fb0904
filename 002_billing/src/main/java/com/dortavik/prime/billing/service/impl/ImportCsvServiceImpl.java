/*
 * Supplies CSV import templates. The client-aware lookup fetches the client's contract custom
 * fields from the CMS client and expands placeholder columns named "pod-" and "client-" into one
 * optional column per custom field. It then returns the template of the requested import type. The
 * type-only lookup returns the stored template without expansion, or null.
 */
package com.dortavik.prime.billing.service.impl;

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
import com.dortavik.prime.billing.service.ImportCsvService;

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
  @Transactional public ImportTemplate getImportTemplateByType(String clientCode,
      ServiceType serviceType, ImportType importType) {

    // The business context comes from the current UserContext. When it is unset, null is sent in
    // place of its name.
    Response<ContractCustomFieldDTO> customFieldsResponse = cmsServiceClient
        .getCustomFieldsForClient(
            UserContext.current().getBusinessContext() != null ?
                UserContext.current().getBusinessContext().name() :
                null, clientCode, serviceType);

    // A missing response or missing body is reported as the client having no active contract.
    if (customFieldsResponse == null || customFieldsResponse.getResponse() == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No Active Contract Exists");
    }

    ContractCustomFieldDTO customFieldsDto = customFieldsResponse.getResponse();
    // Every stored template is loaded and expanded in turn until the requested type is found.
    // Templates before the match therefore get their column lists replaced in memory as well.
    List<ImportTemplate> importTemplates = importTemplateRepository.findAll();
    for (ImportTemplate template : importTemplates) {
      List<ImportTemplate.ImportColumn> updatedColumns = new ArrayList<>();
      List<ImportTemplate.ImportColumn> columns = template.getColumns();
      for (ImportTemplate.ImportColumn column : columns) {
        // Example: a "pod-" column with custom POD fields ["temp", "seal"] becomes "pod-temp" and
        // "pod-seal". Both copy the placeholder's datatype, both have required false, and the
        // placeholder itself is dropped. With no custom fields, the column simply disappears.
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
          updatedColumns.add(column);
        }
        // Runs after each column, so after the loop the template holds the full expanded list,
        // while iteration continues over the original list reference. A template with no columns
        // is left untouched.
        template.setColumns(updatedColumns);
      }
      // The match is checked after expansion, so the returned template already carries the
      // expanded columns.
      if (importType.equals(template.getType())) {
        return template;
      }
    }

    // Reached when no template has the requested type, including when the repository holds no
    // templates.
    throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "No such Import Type exists");
  }

  /**
   * The first template whose type equals the argument wins. Columns are not expanded, and null is
   * returned when nothing matches.
   */
  @Override public ImportTemplate getImportTemplateByType(ImportType importType) {
    for (ImportTemplate template : importTemplateRepository.findAll()) {
      if (template.getType().equals(importType))
        return template;
    }
    return null;
  }
}
