/*
 * Lists social insurance business messages, each pairing default text with a resource key in the
 * sit-hcsi-business project. getErrInfo resolves the localized text through ResManager and fills
 * the numbered placeholders from its arguments.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保业务提示信息
 */
public enum HCSIErrInfoEnum {
    /**
     * Takes one argument, the name of the empty field.
     */
    COMMON_PROP_FIELD_IS_NULL("{0}字段为空。", "HCSIErrInfoEnum_0"),
    CAL_TASK_NOT_VALID_INSUR_TYPE("{0}未找到有效的福利类型，无法保存社保计算任务。", "HCSIErrInfoEnum_1"),
    /**
     * Has no placeholder. getErrInfo returns the localized comma itself, which callers can use to
     * join message parts.
     */
    COMMON_CHINA_COMMA("，", "HCSIErrInfoEnum_2"),
    /**
     * {0} takes the name of the refused operation.
     */
    CANNOT_AUDIT_OR_UNAUDIT_PERSON("社保计算任务已关闭，不能执行“{0}”操作。", "HCSIErrInfoEnum_3"),
    AUDIT_FAILED_FOR_PERSON_OP("只有“未审核”状态的社保明细才能审核。", "HCSIErrInfoEnum_4"),
    UNAUDIT_FAILED_FOR_PERSON_OP("只有“已审核”且未推送的社保明细才能反审核。", "HCSIErrInfoEnum_5"),
    FILE_CHANGE_INSURE_STATUS("只有暂存或已审核的档案才能调整参保状态。", "HCSIErrInfoEnum_6"),
    FILE_FIRST_BSED_ERROR_OF_STD("档案生效日期不能早于社保标准的首次生效日期。", "HCSIErrInfoEnum_7"),
    FILE_STD_NOT_IN_COMPANY("社保标准不在缴纳单位可用的社保标准范围内。", "HCSIErrInfoEnum_8"),
    FILE_INSUR_AREA_ERROR_OF_STD("社保标准的参保地与缴纳单位的参保地不一致。", "HCSIErrInfoEnum_9"),
    FILE_EMPGROUP_ERROR("无该档案管理组的权限。", "HCSIErrInfoEnum_10"),
    BASE_CAL_DET_WRITE_SUCCESS_NO_CAL("已写入成功的数据不能重新计算。", "HCSIErrInfoEnum_11"),
    BASE_CAL_DET_WRITE_FILE_NOT_EXIST("社保档案不存在，不能重新计算。", "HCSIErrInfoEnum_12"),
    BASE_CAL_DET_SAVE_HAV_WRITE("已写入成功的数据不能保存。", "HCSIErrInfoEnum_13"),
    BASE_CAL_DET_SAVE_RECORD_NOT_EXIST("基数计算记录不存在，不能保存。", "HCSIErrInfoEnum_14"),
    BASE_CAL_DET_WRITE_TIP_SUCCESS_WRITE("数据已写入成功，不能重复写入。", "HCSIErrInfoEnum_15"),
    BASE_CAL_DET_WRITE_TIP_FAIL_CAL("计算失败的数据不能写入。", "HCSIErrInfoEnum_16"),
    BASE_CAL_DET_WRITE_TIP_FILE_NO_AUDIT("社保档案不是暂存或已审核状态，不能写入。", "HCSIErrInfoEnum_17"),
    BASE_CAL_DET_WRITE_TIP_WELFARETYPE_NO_AUDIT("福利类型未审核，不能写入。", "HCSIErrInfoEnum_18"),
    BASE_CAL_DET_BASE_CAL_SERVICE_FAIL("调用基数计算服务失败。", "HCSIErrInfoEnum_19"),
    /**
     * {0} takes a record name, and the localized discarded marker is appended after it.
     */
    DCL_RECORD_DISCARD_NAME("{0}（已废弃）", "HCSIErrInfoEnum_20");

    private final String message;
    private final String resKey;

    HCSIErrInfoEnum(String message, String resKey) {
        this.message = message;
        this.resKey = resKey;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(message, resKey, "sit-hcsi-business", args);
    }
}
