/*
 * Runs the social insurance task and calculation-detail operations end to end on small stores
 * built from JSON, and asserts both the exact error list and the rows left behind. Each test loads
 * its own fixture with store, submits or selects rows with run, then reads rows back by id or by
 * number; task and typeIds turn a saved task into its welfare-type ids for comparison. Error texts
 * are compared as ordered lists, so the order in which checks report is part of what is tested,
 * and submitted rows without an id report with a null key.
 */
package kd.sit.hcsi.opplugin.web.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;
import kd.sit.hcsi.opplugin.JobTestSupport;

public class CalJobsTest extends JobTestSupport {

    /**
     * Shared period-11, payer-21 fragment, so tasks that use it share a period and payer and are
     * checked against each other for overlapping types.
     */
    private static final String P11 = "'sinsurperiod': 11, 'welfarepayer': 21";

    /**
     * Builds one entry of the multi-select welfaretype collection, with the same id in fbasedataid
     * and fbasedataid_id; typeIds reads back only the latter.
     */
    private static String type(long id) {
        return "{'fbasedataid': " + id + ", 'fbasedataid_id': " + id + "}";
    }

    /**
     * Linear search by number over the stored tasks. A null result means no task with that number
     * was saved, which is how the tests show that a refused save stored nothing.
     */
    private static DynamicObject task(String number) {
        for (DynamicObject row : Store.rows("hcsi_sinsurtask")) {
            if (number.equals(row.getString("number"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Ids come back in entry order, so assertions on the list also check the order in which types
     * were stored or filled in.
     */
    private static List<Long> typeIds(DynamicObject task) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : task.getDynamicObjectCollection("welfaretype")) {
            ids.add(type.getLong("fbasedataid_id"));
        }
        return ids;
    }

    @Test
    public void saveTaskChecksFieldsFillsTypesAndRefusesOverlaps() {
        // Types 31 to 33 belong to country 1 and type 34 to country 2. T-1 already holds type 31
        // for period 11 and payer 21.
        store("{'bd_country': [{'id': 1, 'number': 'CN'}, {'id': 2, 'number': 'SG'}],"
                + "'sitbs_welfaretype': [{'id': 31, 'name': '养老保险', 'country': 1}, {'id': 32, 'name': '医疗保险', 'country': 1},"
                + "{'id': 33, 'name': '工伤保险', 'country': 1}, {'id': 34, 'name': '公积金', 'country': 2}],"
                + "'sitbs_sinsurperiod': [{'id': 11, 'name': '2026-01'}, {'id': 12, 'name': '2026-02'}],"
                + "'sitbs_welfarepayer': [{'id': 21, 'name': '甲公司'}],"
                + "'hcsi_sinsurtask': [{'id': 501, 'number': 'T-1', " + P11 + ", 'welfaretype': [" + type(31) + "]}]}");
        // Of the five rows, T-2 lacks a period and payer, T-3 repeats type 31 held by T-1, and T-6
        // repeats type 32, which T-4 takes in the same batch. Only T-4 and T-5 save.
        OperationResult result = run("hcsi_sinsurtask", "save", "[{'number': 'T-2', 'welfaretype': []},"
                + "{'number': 'T-3', " + P11 + ", 'welfaretype': [" + type(31) + "," + type(32) + "]},"
                + "{'number': 'T-4', " + P11 + ", 'welfaretype': [" + type(32) + "]},"
                + "{'number': 'T-6', " + P11 + ", 'welfaretype': [" + type(32) + "]},"
                + "{'number': 'T-5', 'sinsurperiod': 12, 'welfarepayer': 21, 'welfaretype': []}]");
        // One error per refused row, in submission order. T-3's message names only 养老保险, though
        // T-3 also carries 医疗保险.
        assertEquals(Arrays.asList("null: sinsurperiod、welfarepayer字段为空。",
                "null: 社保期间“2026-01”、缴纳单位“甲公司”下已存在包含福利类型“养老保险”的社保计算任务。",
                "null: 社保期间“2026-01”、缴纳单位“甲公司”下已存在包含福利类型“医疗保险”的社保计算任务。"), errors(result));
        assertNull(task("T-2"));
        assertNull(task("T-3"));
        assertNull(task("T-6"));
        assertEquals(Collections.singletonList(32L), typeIds(task("T-4")));
        // T-5 was sent with no types and is stored with 31, 32 and 33; type 34, the only country-2
        // type, is not added.
        assertEquals(Arrays.asList(31L, 32L, 33L), typeIds(task("T-5")));
        // T-7 asks only for type 33 in period 12. T-5 holds that type only through its filled-in
        // list, so filled types take part in the overlap check.
        assertEquals(Collections.singletonList("null: 社保期间“2026-02”、缴纳单位“甲公司”下已存在包含福利类型“工伤保险”的社保计算任务。"),
                errors(run("hcsi_sinsurtask", "save", "[{'number': 'T-7', 'sinsurperiod': 12, 'welfarepayer': 21, 'welfaretype': [" + type(33) + "]}]")));

        // With skipchecktaskrepeated set to "1" and passed Base64-serialized under
        // SaveTaskExtendParams, neither the empty-field error nor the overlap error is reported.
        Map<String, Object> params = new HashMap<>();
        params.put("skipchecktaskrepeated", "1");
        result = run("hcsi_sinsurtask", "save", "[{'number': 'T-2', 'welfaretype': []}, {'number': 'T-3', " + P11
                + ", 'welfaretype': [" + type(31) + "]}]", "SaveTaskExtendParams=" + SerializationUtils.serializeToBase64(params));
        assertTrue(errors(result).isEmpty());
        // With the flag set, T-3 keeps exactly the one type it was sent, and T-2's empty list is
        // not filled in, unlike T-5's above.
        assertEquals(Collections.singletonList(31L), typeIds(task("T-3")));
        assertTrue(typeIds(task("T-2")).isEmpty());
    }

    @Test
    public void deleteTaskRefusesTaskWithDetailsAndRemovesDependents() {
        // T-1 has details (personcount 2) and T-2 has none. Each task owns one adjustment row and
        // one generation record, and T-2's record 702 owns two generation details.
        store("{'hcsi_sinsurtask': [{'id': 501, 'number': 'T-1', 'personcount': 2}, {'id': 502, 'number': 'T-2', 'personcount': 0}],"
                + "'hcsi_sinsuradjdata': [{'id': 601, 'sinsurtask': 501}, {'id': 602, 'sinsurtask': 502}],"
                + "'hcsi_sinsurgenrecord': [{'id': 701, 'sinsurtask': 501}, {'id': 702, 'sinsurtask': 502}],"
                + "'hcsi_sinsurgendetail': [{'id': 801, 'sinsurgenrecord': 701}, {'id': 802, 'sinsurgenrecord': 702}, {'id': 803, 'sinsurgenrecord': 702}]}");
        OperationResult result = run("hcsi_sinsurtask", "delete", "501,502");
        assertEquals(Collections.singletonList("501: 计算任务“T-1”已有核算明细，不能删除。"), errors(result));
        assertEquals(1, count("hcsi_sinsurtask"));
        // T-2's dependents 602, 702, 802 and 803 go with it, including the details reached only
        // through record 702; T-1's rows 601, 701 and 801 remain.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(count("hcsi_sinsuradjdata"), count("hcsi_sinsurgenrecord"), count("hcsi_sinsurgendetail")));
        assertTrue(row("hcsi_sinsuradjdata", 601) != null && row("hcsi_sinsurgenrecord", 701) != null && row("hcsi_sinsurgendetail", 801) != null);
        // The freed number T-2 is written to the code-rule recycle table under the task entity.
        assertEquals("T-2", Store.rows("bos_coderule_recycle").get(0).getString("number"));
        assertEquals("hcsi_sinsurtask", Store.rows("bos_coderule_recycle").get(0).getString("bizobject"));
    }

    @Test
    public void closeNeedsAuditedDetailsAndCancelNeedsClosedTask() {
        // Task 501 has two audited details, 502 has one audited and one not, 503 has none, and 504
        // is already closed (taskstatus "1").
        store("{'hcsi_sinsurtask': [{'id': 501, 'taskstatus': '0'}, {'id': 502, 'taskstatus': '0'}, {'id': 503, 'taskstatus': '0'},"
                + "{'id': 504, 'taskstatus': '1'}],"
                + "'hcsi_calperson': [{'id': 901, 'sinsurtask': 501, 'calstatus': '2'}, {'id': 902, 'sinsurtask': 501, 'calstatus': '2'},"
                + "{'id': 903, 'sinsurtask': 502, 'calstatus': '2'}, {'id': 904, 'sinsurtask': 502, 'calstatus': '0'}]}");
        OperationResult result = run("hcsi_sinsurtask", "donothing_close", "501,502,503,504");
        // Tasks 502, 503 and 504 are each refused for a different reason. The list is compared in
        // this order, which is not id order.
        assertEquals(Arrays.asList("504: 社保任务已关闭。", "502: 社保任务中存在状态不为“已审核”的社保明细，不可执行“关闭”操作。",
                "503: 社保明细数据为空不允许关闭。"), errors(result));
        // Closing moves 501 from "0" to "1"; the refused 502 stays at "0".
        assertEquals("1", row("hcsi_sinsurtask", 501).getString("taskstatus"));
        assertEquals("0", row("hcsi_sinsurtask", 502).getString("taskstatus"));
        // Cancelling needs taskstatus "1". Task 501 passes and moves to "2", not back to "0"; 503,
        // which was never closed, is refused.
        result = run("hcsi_sinsurtask", "donothing_cancel", "501,503");
        assertEquals(Collections.singletonList("503: 计算状态必须为已关闭才能撤销关闭。"), errors(result));
        assertEquals("2", row("hcsi_sinsurtask", 501).getString("taskstatus"));
        assertEquals("0", row("hcsi_sinsurtask", 503).getString("taskstatus"));
    }

    @Test
    public void auditAndUnauditDetailsRefreshTaskStatus() {
        // Task 502 is closed. Detail 901 is unaudited and unpushed, 902 is audited and pushed, and
        // 903 belongs to the closed task.
        store("{'hcsi_sinsurtask': [{'id': 501, 'taskstatus': '0', 'calstatus': '0'}, {'id': 502, 'taskstatus': '1'}],"
                + "'hcsi_calperson': [{'id': 901, 'sinsurtask': 501, 'calstatus': '0', 'pushstatus': 'notpush'},"
                + "{'id': 902, 'sinsurtask': 501, 'calstatus': '2', 'pushstatus': 'pushed'}, {'id': 903, 'sinsurtask': 502, 'calstatus': '0'}]}");
        // Auditing needs calstatus "0". Detail 901 moves to "2" and 902 is refused; with both
        // details now at "2", the task's calstatus reads "2".
        OperationResult result = run("hcsi_calperson", "donothing_audit", "901,902");
        assertEquals(Collections.singletonList("902: 只有“未审核”状态的社保明细才能审核。"), errors(result));
        assertEquals("2", row("hcsi_calperson", 901).getString("calstatus"));
        assertEquals("2", row("hcsi_sinsurtask", 501).getString("calstatus"));
        // Unauditing needs an audited, unpushed detail. Detail 901 goes back to "0", 902 is
        // refused because it was pushed, and the task's calstatus drops back to "0".
        result = run("hcsi_calperson", "donothing_unaudit", "901,902");
        assertEquals(Collections.singletonList("902: 只有“已审核”且未推送的社保明细才能反审核。"), errors(result));
        assertEquals("0", row("hcsi_calperson", 901).getString("calstatus"));
        assertEquals("2", row("hcsi_calperson", 902).getString("calstatus"));
        assertEquals("0", row("hcsi_sinsurtask", 501).getString("calstatus"));
        // A detail of a closed task cannot be audited, even while the detail itself is unaudited.
        assertEquals(Collections.singletonList("903: 社保计算任务已关闭，不能执行“审核”操作。"),
                errors(run("hcsi_calperson", "donothing_audit", "903")));
        assertEquals("0", row("hcsi_calperson", 903).getString("calstatus"));
    }

    @Test
    public void deleteDetailsCleansTaskAdjustmentsAndRepays() {
        // Dependents are matched on the file's boid (1001 to 1004), not the version id (3001 to
        // 3004), together with the task. Rows 602 and 402 belong to task 502.
        store("{'hcsi_sinsurtask': [{'id': 501, 'personcount': 4, 'calstatus': '0'}],"
                + "'hcsi_calperson': [{'id': 901, 'sinsurtask': 501, 'calstatus': '0', 'sinsurfilev': {'id': 3001, 'boid': 1001}},"
                + "{'id': 902, 'sinsurtask': 501, 'calstatus': '2', 'sinsurfilev': {'id': 3002, 'boid': 1002, 'number': 'F-2'}},"
                + "{'id': 903, 'sinsurtask': 501, 'calstatus': '1', 'sinsurfilev': {'id': 3003, 'boid': 1003}},"
                + "{'id': 904, 'sinsurtask': 501, 'calstatus': '0', 'sinsurfilev': {'id': 3004, 'boid': 1004}}],"
                + "'hcsi_sinsuradjdata': [{'id': 601, 'sinsurfile': 1001, 'sinsurtask': 501}, {'id': 602, 'sinsurfile': 1001, 'sinsurtask': 502},"
                + "{'id': 603, 'sinsurfile': 1002, 'sinsurtask': 501}],"
                + "'hcsi_sinsuradjrec': [{'id': 651, 'sinsurfile': 1003, 'sinsurtask': 501}, {'id': 652, 'sinsurfile': 1004, 'sinsurtask': 501}],"
                + "'hcsi_sinsurrepaydet': [{'id': 401, 'sinsurfile': 1001, 'sinsurtask': 501, 'repaystatus': 'repaid'},"
                + "{'id': 402, 'sinsurfile': 1001, 'sinsurtask': 502, 'repaystatus': 'repaid'},"
                + "{'id': 403, 'sinsurfile': 1002, 'sinsurtask': 501, 'repaystatus': 'repaid'}]}");
        OperationResult result = run("hcsi_calperson", "delete", "901,902,903");
        assertEquals(Collections.singletonList("902: 档案“F-2”的核算明细已审核，不能删除。"), errors(result));
        assertEquals(2, count("hcsi_calperson"));
        // personcount drops by the two deleted details: 4 - 2 = 2.
        assertEquals(2, row("hcsi_sinsurtask", 501).getInt("personcount"));
        // An adjustment goes only when it matches both a deleted file and task 501. Row 601 does;
        // 602 belongs to another task, and 603 is for file 1002, whose detail was kept.
        assertNull(row("hcsi_sinsuradjdata", 601));
        assertEquals(2, count("hcsi_sinsuradjdata"));
        // Record 651 (file 1003, deleted) goes; 652 belongs to 904, which is still present.
        assertNull(row("hcsi_sinsuradjrec", 651));
        assertEquals(1, count("hcsi_sinsuradjrec"));
        // Repay 401 is reopened as undopay and its task link is cleared to 0. Row 402, of another
        // task, and row 403, of kept file 1002, stay repaid.
        assertEquals("undopay", row("hcsi_sinsurrepaydet", 401).getString("repaystatus"));
        assertEquals(0L, row("hcsi_sinsurrepaydet", 401).getLong("sinsurtask"));
        assertEquals("repaid", row("hcsi_sinsurrepaydet", 402).getString("repaystatus"));
        assertEquals("repaid", row("hcsi_sinsurrepaydet", 403).getString("repaystatus"));

        // With isRecalculate=true the delete succeeds but leaves personcount at 2 and adjustment
        // record 652 in place.
        assertFalse(run("hcsi_calperson", "delete", "904", "isRecalculate=true").getAllErrorOrValidateInfo().iterator().hasNext());
        assertNull(row("hcsi_calperson", 904));
        assertEquals(2, row("hcsi_sinsurtask", 501).getInt("personcount"));
        assertEquals(1, count("hcsi_sinsuradjrec"));
    }

    @Test
    public void saveRecalculatedDetailsAddsRepaysAndSumItems() {
        // Sum item 81 lists items 71 and 72 in its entries under item 79, and the results below
        // show 79 receiving their total. Both details are in period 11; 901 uses file boid 1001
        // and 902 uses boid 1002.
        store("{'hcsi_sinsurfile': [{'id': 3001, 'boid': 1001, 'iscurrentversion': true}, {'id': 3002, 'boid': 1002, 'iscurrentversion': true}],"
                + "'sitbs_sumitem': [{'id': 81, 'bizapp': '2AXKDRPJUQ77', 'insuranceitem': 79,"
                + "'entryentity': [{'id': 811, 'insuranceitem': 71}, {'id': 812, 'insuranceitem': 72}]}],"
                + "'hcsi_calperson': [{'id': 901, 'sinsurtask': 501, 'sinsurperiod': 11, 'sinsurfilev': 3001,"
                + "'entryentity': [{'id': 9011, 'insuranceitem': 71, 'amountvalue': 100, 'isnull': false},"
                + "{'id': 9012, 'insuranceitem': 72, 'isnull': true}, {'id': 9013, 'insuranceitem': 79, 'amountvalue': 0}]},"
                + "{'id': 902, 'sinsurtask': 501, 'sinsurperiod': 11, 'sinsurfilev': 3002,"
                + "'entryentity': [{'id': 9021, 'insuranceitem': 71, 'amountvalue': 50}]}],"
                + "'hcsi_sinsurrepaydet': [{'id': 401, 'sinsurfile': 1001, 'insuranceitem': 71, 'payperiod': 11, 'repaystatus': 'undopay', 'repayamount': 20},"
                + "{'id': 402, 'sinsurfile': 1001, 'insuranceitem': 72, 'payperiod': 11, 'repaystatus': 'undopay', 'repayamount': 30},"
                + "{'id': 403, 'sinsurfile': 1001, 'insuranceitem': 72, 'payperiod': 11, 'repaystatus': 'undopay', 'repayamount': 5},"
                + "{'id': 404, 'sinsurfile': 1002, 'insuranceitem': 71, 'payperiod': 12, 'repaystatus': 'undopay', 'repayamount': 40},"
                + "{'id': 405, 'sinsurfile': 1001, 'insuranceitem': 71, 'payperiod': 11, 'repaystatus': 'repaid', 'repayamount': 70}]}");
        assertTrue(run("hcsi_calperson", "save", "901,902").isSuccess());
        List<DynamicObject> lines = row("hcsi_calperson", 901).getDynamicObjectCollection("entryentity");
        // Item 71 is 100 + 20 from repay 401 = 120. Repay 405 is already repaid, so its 70 is not
        // added.
        assertEquals(0, new BigDecimal("120").compareTo(lines.get(0).getBigDecimal("amountvalue")));
        // Item 72 was flagged isnull. Repays 402 and 403 give 30 + 5 = 35, and the flag is
        // cleared.
        assertEquals(0, new BigDecimal("35").compareTo(lines.get(1).getBigDecimal("amountvalue")));
        assertFalse(lines.get(1).getBoolean("isnull"));
        // Item 79 is recomputed from its parts, 120 + 35 = 155, replacing the stored 0.
        assertEquals(0, new BigDecimal("155").compareTo(lines.get(2).getBigDecimal("amountvalue")));
        lines = row("hcsi_calperson", 902).getDynamicObjectCollection("entryentity");
        // Detail 902 keeps 50 on item 71 because repay 404 is for period 12, not 11.
        assertEquals(0, new BigDecimal("50").compareTo(lines.get(0).getBigDecimal("amountvalue")));
        // Detail 902 had no line for item 79, so one is appended after its existing line, holding
        // 50 from item 71 alone.
        assertEquals(79L, lines.get(1).getLong("insuranceitem.id"));
        assertEquals(0, new BigDecimal("50").compareTo(lines.get(1).getBigDecimal("amountvalue")));
        // The applied repays are marked repaid and linked to the detail's task, 501.
        for (long id : new long[]{401, 402, 403}) {
            assertEquals("repaid", row("hcsi_sinsurrepaydet", id).getString("repaystatus"));
            assertEquals(501L, row("hcsi_sinsurrepaydet", id).getLong("sinsurtask.id"));
        }
        assertEquals("undopay", row("hcsi_sinsurrepaydet", 404).getString("repaystatus"));
        // Repay 405 was already repaid before the save and is not linked to the task, so its task
        // id stays 0.
        assertEquals(0L, row("hcsi_sinsurrepaydet", 405).getLong("sinsurtask.id"));

        // A repay without amount fails after another was added: neither the detail nor the repays change.
        Store.save("hcsi_sinsurrepaydet", Runner.submitted("hcsi_sinsurrepaydet", ("[{'id': 406, 'sinsurfile': 1002, 'insuranceitem': 71,"
                + " 'payperiod': 11, 'repaystatus': 'undopay', 'repayamount': 5}, {'id': 407, 'sinsurfile': 1002, 'insuranceitem': 79,"
                + " 'payperiod': 11, 'repaystatus': 'undopay'}]").replace('\'', '"')));
        assertFalse(run("hcsi_calperson", "save", "902").isSuccess());
        // Had repay 406 been applied, item 71 would read 50 + 5 = 55; the assertions show it still
        // at 50 and 406 still undopay.
        lines = row("hcsi_calperson", 902).getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal("50").compareTo(lines.get(0).getBigDecimal("amountvalue")));
        assertEquals("undopay", row("hcsi_sinsurrepaydet", 406).getString("repaystatus"));
    }
}
