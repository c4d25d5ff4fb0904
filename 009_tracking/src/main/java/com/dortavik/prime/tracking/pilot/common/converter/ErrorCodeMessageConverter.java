/*
 * Turns an error code into a message for the app user. A code with no app message returns
 * defaultVal. Otherwise it looks for a translation in the request's language and falls back to the
 * untranslated app message when none exists.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCodeAppMessage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ErrorCodeMessageConverter {

  @Autowired
  private TranslationService translationService;

  public String fromErrorCode(ErrorCode errorCode, final String defaultVal) {
    ErrorCodeAppMessage errorCodeAppMessage = ErrorCodeAppMessage.fromErrorCode(errorCode);
    if (errorCodeAppMessage != null) {
      // The lookup key is the lowercased message, for example "Vehicle Busy" is looked up as
      // "vehicle busy", so translation entries must be stored under lowercase keys.
      Translation translation = translationService.getTranslation(errorCodeAppMessage.getAppErrorMsg().toLowerCase(), HttpRequestUtils.getLanguage());
      if (null != translation){
        return translation.getTranslation();
      }
      return errorCodeAppMessage.getAppErrorMsg();
    }
    return defaultVal;
  }
}
