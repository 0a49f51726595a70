/*
 * Holds calculation-task messages as default text plus resource key. getInfo loads the localized
 * text from the sit-hcsi-business project and fills {0}, {1} and {2} with the arguments in order.
 */
package kd.sit.hcsi.business.cal.errInfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保计算提示信息
 */
public enum CalApiResultErrInfoEnum {
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED("社保期间“{0}”、缴纳单位“{1}”下已存在包含福利类型“{2}”的社保计算任务。",
            "CalApiResultErrInfoEnum_0");

    private final String message;
    private final String resKey;

    CalApiResultErrInfoEnum(String message, String resKey) {
        this.message = message;
        this.resKey = resKey;
    }

    public String getInfo(Object... args) {
        return ResManager.loadKDString(message, resKey, "sit-hcsi-business", args);
    }
}
