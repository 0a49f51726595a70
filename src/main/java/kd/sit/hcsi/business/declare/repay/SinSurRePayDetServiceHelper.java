/*
 * Reads repay detail records by file boid and status, and reads the minusdeal application
 * parameter. It also loads file versions and period end dates, picks the version valid on a given
 * date, and saves report rows built from RepayCalErrorInfo objects. The three public detail
 * queries differ only in status and in one extra filter on task, pay period or repay period, and
 * all share REPAY_FIELDS. queryAllFileVersions returns each boid's versions in ascending start
 * date order, so findMatchedVersion returns the earliest matching version when given one of those
 * lists.
 */
package kd.sit.hcsi.business.declare.repay;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 补缴明细服务帮助类
 */
public final class SinSurRePayDetServiceHelper {

    /**
     * Field list shared by all three detail queries. A field that callers of any of them read must
     * be listed here.
     */
    private static final String REPAY_FIELDS = "id,sinsurfile.boid,insuranceitem.id,repayamount,repaystatus,payperiod,repayperiod,sinsurtask";

    private SinSurRePayDetServiceHelper() {
    }

    /**
     * 档案在这些社保任务下已补缴的补缴明细
     */
    public static DynamicObject[] queryRepaidRepayDetails(Set<Long> fileBoIds, Set<Long> taskIds) {
        return queryRepayDetails(fileBoIds, "repaid", new QFilter("sinsurtask", "in", taskIds));
    }

    /**
     * 档案在这些实际缴纳期间未补缴的补缴明细
     */
    public static DynamicObject[] queryUndopayRepayDetails(Set<Long> fileBoIds, Set<Long> periodIds) {
        return queryRepayDetails(fileBoIds, "undopay", new QFilter("payperiod", "in", periodIds));
    }

    /**
     * 档案在该补缴期间已补缴的补缴明细
     */
    public static DynamicObject[] queryRepaidAmountDetails(Set<Long> fileBoIds, Long periodId) {
        return queryRepayDetails(fileBoIds, "repaid", new QFilter("repayperiod", "=", periodId));
    }

    private static DynamicObject[] queryRepayDetails(Set<Long> fileBoIds, String repayStatus, QFilter filter) {
        // The file and status conditions are added to the extra filter the caller supplies.
        filter.and("sinsurfile", "in", fileBoIds).and("repaystatus", "=", repayStatus);
        return new HRBaseServiceHelper("hcsi_sinsurrepaydet").load(REPAY_FIELDS, filter.toArray());
    }

    /**
     * 负数补缴金额是否按0处理（应用参数minusdeal）
     */
    public static boolean minusDeal() {
        DynamicObject param = new HRBaseServiceHelper("hcsi_appparam").queryOne("key,value",
                new QFilter("key", "=", "minusdeal").toArray());
        // A missing parameter, or any value other than "true" (case ignored), gives false.
        return param != null && "true".equalsIgnoreCase(param.getString("value"));
    }

    /**
     * 档案的全部版本，按boid分组
     */
    public static Map<Long, List<DynamicObject>> queryAllFileVersions(Set<Long> fileBoIds) {
        Map<Long, List<DynamicObject>> versionsByBoId = new HashMap<>(fileBoIds.size());
        for (DynamicObject version : new HRBaseServiceHelper("hcsi_sinsurfile").load(
                "id,boid,bsed,bsled,sinsurstatus,welfarepayer,welfarepayertheory,sinsurstd",
                new QFilter("boid", "in", fileBoIds).toArray(), "bsed asc")) {
            // Because the query sorts by bsed ascending, each boid's list stays in start date
            // order.
            versionsByBoId.computeIfAbsent(version.getLong("boid"), k -> new ArrayList<>(4)).add(version);
        }
        return versionsByBoId;
    }

    /**
     * 期间ID -> 期间结束日期
     */
    public static Map<Long, Date> queryPeriodEndDates(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>(periodIds.size());
        for (DynamicObject period : new HRBaseServiceHelper("sitbs_sinsurperiod").load("id,enddate",
                new QFilter("id", "in", periodIds).toArray())) {
            // Periods that are not found are absent from the map, so lookups for them return null.
            endDates.put(period.getLong("id"), period.getDate("enddate"));
        }
        return endDates;
    }

    /**
     * 该日期所在的档案版本（生效日期 <= 日期 <= 失效日期，失效日期为空不限）
     */
    public static DynamicObject findMatchedVersion(List<DynamicObject> versions, Date date) {
        for (DynamicObject version : versions) {
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            // A version with a null start never matches, and both ends are inclusive. Example:
            // with versions covering days 1 to 90 and day 91 onward, a date on day 90 returns the
            // first version.
            if (bsed != null && !bsed.after(date) && (bsled == null || !bsled.before(date))) {
                return version;
            }
        }
        // Returned when no version in the list covers the date, including when the list is empty.
        return null;
    }

    /**
     * 写入补缴计算报告明细，每条信息一行
     */
    public static void writeCalReportDetails(Long recordId, List<RepayCalErrorInfo> infos) {
        // Empty input saves nothing and creates no helper.
        if (infos.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_repaycalrptdet");
        DynamicObject[] rows = new DynamicObject[infos.size()];
        // Rows keep the order of infos. Every row gets the same recordId, which ties it to the
        // calculation record.
        for (int i = 0; i < rows.length; i++) {
            RepayCalErrorInfo info = infos.get(i);
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("repaycalrecord", recordId);
            row.set("failtype", info.getFailType());
            row.set("sinsurfile", info.getFileBoId());
            row.set("repayperiod", info.getPeriodId());
            row.set("insuranceitem", info.getItemId());
            row.set("employee", info.getEmployeeId());
            row.set("sinsurfilev", info.getFileVId());
            row.set("welfarepayer", info.getWelfarepayerId());
            row.set("sinsurstdv", info.getSinsurstdvId());
            row.set("message", info.getMessage());
            rows[i] = row;
        }
        helper.save(rows);
    }
}
