/*
 * Receives the reasons why a salary file's pay setting was not (or not fully) updated.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;

public interface ErrorResultObserver {

    /** Records the reason at error level. */
    void setErrorResult(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum);

    void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum);

    /** Records the reason with its own text (the constant's text with its placeholders filled). */
    void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum,
        String errorReason);
}
