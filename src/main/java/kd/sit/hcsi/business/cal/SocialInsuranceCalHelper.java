/*
 * Static helpers for social insurance calculation, all reading and writing records through
 * HRBaseServiceHelper. One method refreshes each task's calculation status from the status of its
 * detail rows. Another pair turns an application's sum-item setup into a map from target item to
 * source items, and writeSumItemEntries takes that map and applies it to one detail's entry rows.
 * The remaining methods return the ids of CN welfare types and the standard versions in effect on
 * a date, with their item rates. The class keeps no state apart from the shared task helper.
 */
package kd.sit.hcsi.business.cal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredSumItem;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 社保计算帮助类
 */
public final class SocialInsuranceCalHelper {

    /**
     * Shared helper for the task entity. It loads the tasks and then saves their recomputed
     * status.
     */
    public static final HRBaseServiceHelper SINSURTASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private SocialInsuranceCalHelper() {
    }

    /**
     * 刷新社保计算任务的计算状态：有明细且全部已审核为"2"，否则为"0"
     */
    public static void updateSinsurTaskCalStatus(Collection<Long> taskIds) {
        // Only tasks that exist are updated. An empty load ends the method before the detail query
        // runs.
        DynamicObject[] tasks = SINSURTASK_HELPER.load("id,calstatus", new QFilter("id", "in", taskIds).toArray());
        if (tasks.length == 0) {
            return;
        }
        // Details are only read, so they are queried rather than loaded. Two sets then record, per
        // task, whether it has any detail and whether any detail is not yet at status "2".
        DynamicObject[] details = new HRBaseServiceHelper("hcsi_calperson").query("sinsurtask.id,calstatus",
                new QFilter("sinsurtask.id", "in", taskIds).toArray());
        Set<Long> withDetail = new HashSet<>(16);
        Set<Long> notAudited = new HashSet<>(16);
        for (DynamicObject detail : details) {
            long taskId = detail.getLong("sinsurtask.id");
            withDetail.add(taskId);
            if (!"2".equals(detail.getString("calstatus"))) {
                notAudited.add(taskId);
            }
        }
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            // Example: task 7 with one detail at "2" and one at "1" is in both sets and becomes
            // "0". A task with no detail is in neither set and also becomes "0".
            task.set("calstatus", withDetail.contains(taskId) && !notAudited.contains(taskId) ? "2" : "0");
        }
        // All loaded tasks are saved in one call, including those whose status did not change.
        SINSURTASK_HELPER.save(tasks);
    }

    /**
     * 组装该应用的合计项
     */
    public static List<InsuredSumItem> assembleSumItemList(String appId) {
        // Each header row names the target item. Its entryentity rows list the items whose amounts
        // are added into it.
        DynamicObject[] rows = new HRBaseServiceHelper("sitbs_sumitem").load("id,insuranceitem,entryentity.insuranceitem",
                new QFilter("bizapp", "=", appId).toArray());
        List<InsuredSumItem> sumItems = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            InsuredSumItem sumItem = new InsuredSumItem();
            sumItem.setItemId(row.getLong("insuranceitem.id"));
            List<Long> entryItemIds = new ArrayList<>(10);
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                entryItemIds.add(entry.getLong("insuranceitem.id"));
            }
            sumItem.setEntryItemIds(entryItemIds);
            sumItems.add(sumItem);
        }
        return sumItems;
    }

    /**
     * 合计项写入的险种项目ID -> 其累加的险种项目ID
     */
    public static Map<Long, List<Long>> buildSumItemEntryMap(List<InsuredSumItem> sumItems) {
        // If two sum items share a target item, the later one in the list replaces the earlier
        // one.
        Map<Long, List<Long>> sumItemEntryMap = new HashMap<>(sumItems.size());
        for (InsuredSumItem sumItem : sumItems) {
            sumItemEntryMap.put(sumItem.getItemId(), sumItem.getEntryItemIds());
        }
        return sumItemEntryMap;
    }

    /**
     * 计算合计项金额并写入社保明细的险种行，缺少该行时新增
     */
    public static void writeSumItemEntries(DynamicObject calPerson, Map<Long, List<Long>> sumItemEntryMap) {
        DynamicObjectCollection entries = calPerson.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, List<Long>> sumItem : sumItemEntryMap.entrySet()) {
            BigDecimal total = BigDecimal.ZERO;
            DynamicObject sumEntry = null;
            // One pass over the entries both adds up the source amounts and finds the target row.
            // If several rows hold the target item, the last one is used.
            for (DynamicObject entry : entries) {
                long itemId = entry.getLong("insuranceitem.id");
                BigDecimal amount = entry.getBigDecimal("amountvalue");
                // Null amounts are skipped. Example: with map {10 -> [11, 12]} and rows 11 = 100,
                // 12 = 50 and 10 = 0, the method writes 150 into row 10. If the target item is
                // also listed as a source, its current amount is counted in the total.
                if (sumItem.getValue().contains(itemId) && amount != null) {
                    total = total.add(amount);
                }
                if (sumItem.getKey() == itemId) {
                    sumEntry = entry;
                }
            }
            // A missing target row is appended with only its item id set. Rows written here are
            // visible to sum items handled later in this loop, whose order follows the map's
            // iteration.
            if (sumEntry == null) {
                sumEntry = entries.addNew();
                sumEntry.set("insuranceitem_id", sumItem.getKey());
            }
            sumEntry.set("amountvalue", total);
        }
    }

    /**
     * 国家编码为"CN"的福利类型ID
     */
    public static List<Long> getAllChineseWelfareTypeIdList() {
        DynamicObject[] types = new HRBaseServiceHelper("sitbs_welfaretype").load("id",
                new QFilter("country.number", "=", "CN").toArray());
        List<Long> ids = new ArrayList<>(types.length);
        for (DynamicObject type : types) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    /**
     * 各社保标准在该日期生效的版本及其险种项目比例
     */
    public static PreCalCfgDTO getPreCalCfgDTOBy(Set<Long> stdBoIds, Date date) {
        // For each boid only the last qualifying version is kept. Versions are sorted by start
        // date ascending, so when several cover the date, the one starting latest wins. Rates are
        // still stored for every qualifying version id.
        Map<Long, Long> versionIdByBoId = new HashMap<>(16);
        Map<Long, Map<Long, BigDecimal>> ratesByVersionId = new HashMap<>(16);
        DynamicObject[] stds = new HRBaseServiceHelper("sitbs_sinsurstd").load("id,boid,bsed,bsled,entryentity",
                new QFilter("boid", "in", stdBoIds).toArray(), "bsed asc");
        for (DynamicObject std : stds) {
            Date bsed = std.getDate("bsed");
            Date bsled = std.getDate("bsled");
            // A version qualifies when its start is on or before the date and its end is empty or
            // on or after the date. Every loaded version must have bsed set.
            if (bsed.after(date) || bsled != null && bsled.before(date)) {
                continue;
            }
            Long versionId = std.getLong("id");
            versionIdByBoId.put(std.getLong("boid"), versionId);
            Map<Long, BigDecimal> rates = new HashMap<>(16);
            for (DynamicObject entry : std.getDynamicObjectCollection("entryentity")) {
                // If an item appears twice in a version's entries, the last rate is kept.
                rates.put(entry.getLong("insuranceitem.id"), entry.getBigDecimal("rate"));
            }
            ratesByVersionId.put(versionId, rates);
        }
        PreCalCfgDTO dto = new PreCalCfgDTO();
        dto.setStdVersionIdByBoId(versionIdByBoId);
        dto.setItemRatesByStdVersionId(ratesByVersionId);
        return dto;
    }
}
