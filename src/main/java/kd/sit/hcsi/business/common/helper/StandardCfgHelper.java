/*
 * Returns the ids of welfare types whose multiarea flag is true, or an empty set if none are.
 * SIBaseHelper uses this set to skip those types when checking for overlapping insured bases.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保标准配置帮助类
 */
public final class StandardCfgHelper {

    private StandardCfgHelper() {
    }

    /**
     * 允许多地缴纳的福利类型ID
     */
    public static Set<Long> filterInsurTypeIdsInMultipleArea() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject type : new HRBaseServiceHelper("sitbs_welfaretype").load("id,multiarea",
                new QFilter("multiarea", "=", Boolean.TRUE).toArray())) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }
}
