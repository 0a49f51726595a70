/*
 * Recomputes one declaration record's dclstatus from its person rows and saves only that record.
 */
package kd.sit.hcsi.business.declare.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申报记录服务
 */
public final class DclRecordService {

    private DclRecordService() {
    }

    /**
     * 回写申报记录的申报状态：名单全部已申报为"A"，否则为"C"
     */
    public static void writeBackDclRecordStatus(long dclRecordId, String action) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject record = recordHelper.loadOne("id,dclstatus", dclRecordId);
        // An unknown record id does nothing.
        if (record == null) {
            return;
        }
        DynamicObject[] persons = new HRBaseServiceHelper("hcsi_dclperson").query("id,dclstatus",
                new QFilter("dclrecord", "=", dclRecordId).toArray());
        // Starts at "A", so a record with no person rows also ends up "A". The first person not at
        // "A" sets "C" and stops the scan.
        String status = "A";
        for (DynamicObject person : persons) {
            if (!"A".equals(person.getString("dclstatus"))) {
                status = "C";
                break;
            }
        }
        record.set("dclstatus", status);
        recordHelper.save(new DynamicObject[]{record});
    }
}
