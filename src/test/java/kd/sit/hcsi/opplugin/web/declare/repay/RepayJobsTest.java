/*
 * Tests the repay-detail operations save, delete and batchcal, each run through the inherited run
 * helper against the in-memory Store that data() fills before every test. The seeded periods,
 * welfare types, items, standard rates, files, pay bases, calculation persons and two existing
 * details are chosen so that each submitted detail trips one rule. det() builds a detail the way
 * the host loads it, with nested references, and details() stores such rows directly without the
 * save checks. After a batch run, report() reads the per-record report rows and counts() reads the
 * cached success, fail and no-need counters. Assertions compare error lists in order and the rows
 * left in the store.
 */
package kd.sit.hcsi.opplugin.web.declare.repay;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.hcsi.opplugin.JobTestSupport;

public class RepayJobsTest extends JobTestSupport {

    private static final String D = "hcsi_sinsurrepaydet";

    @Before
    public void data() {
        // Welfare type 32 has attribute 1020 disabled, item 46 carries attribute 1030 that no type
        // entry lists, and file 502 is sealed. Neither base row belongs to file 503, and base 602
        // for type 32 is not insured. Person 702 has calstatus '1' while 701 has '2'. Detail 901
        // is repaid with 100 and 902 is undopay with 5.
        store("{'sitbs_sinsurperiod': [{'id': 201, 'name': 'P201', 'enddate': '2026-01-31'}, {'id': 203, 'name': 'P203', 'enddate': '2024-12-31'},"
                + " {'id': 204, 'name': 'P204', 'enddate': '2026-02-28'}],"
                + "'sitbs_insurtypeattr': [{'id': 1010}, {'id': 1020}],"
                + "'sitbs_welfaretype': [{'id': 31, 'name': 'T31', 'entryentity': [{'insurancetypeattr': 1010, 'enable': true},"
                + " {'insurancetypeattr': 1020, 'enable': true}]}, {'id': 32, 'name': 'T32', 'entryentity': [{'insurancetypeattr': 1010,"
                + " 'enable': true}, {'insurancetypeattr': 1020, 'enable': false}]}],"
                + "'sitbs_insuranceitem': [{'id': 41, 'name': 'I41', 'group': 31, 'insurancetypeattr': 1010},"
                + " {'id': 42, 'name': 'I42', 'group': 31, 'insurancetypeattr': 1020}, {'id': 44, 'name': 'I44', 'group': 32,"
                + " 'insurancetypeattr': 1010}, {'id': 46, 'name': 'I46', 'group': 31, 'insurancetypeattr': 1030}],"
                + "'sitbs_sinsurstd': [{'id': 61, 'boid': 61, 'bsed': '2025-01-01', 'entryentity': [{'insuranceitem': 41,"
                + " 'rate': 0.08}, {'insuranceitem': 42, 'rate': 0.16}, {'insuranceitem': 44, 'rate': 0.02}]}],"
                + "'hcsi_sinsurfile': [" + file(501, "normal") + "," + file(502, "seal")
                + "," + file(503, "normal") + "],"
                + "'hcsi_sibase': [{'id': 601, 'sinsurfile': 501, 'welfaretype': 31, 'insured': true, 'startdate': '2025-01-01',"
                + " 'enddate': '2999-12-31', 'paybaseofemployee': 10000}, {'id': 602, 'sinsurfile': 501, 'welfaretype': 32,"
                + " 'insured': false, 'startdate': '2025-01-01', 'enddate': '2999-12-31', 'paybaseofemployee': 10000}],"
                + "'hcsi_calperson': [{'id': 701, 'sinsurfilev': {'id': 501, 'boid': 501}, 'sinsurperiod': 201,"
                + " 'welfarepayer': 71, 'calstatus': '2', 'entryentity': [{'insuranceitem': 41, 'amountvalue': 640},"
                + " {'insuranceitem': 42, 'amountvalue': 1600}]}, {'id': 702, 'sinsurfilev': {'id': 501, 'boid': 501},"
                + " 'sinsurperiod': 201, 'welfarepayer': 71, 'calstatus': '1', 'entryentity': [{'insuranceitem': 41, 'amountvalue': 9}]}],"
                + "'" + D + "': [" + det(901, 501, 41, 201, 202, "100", "repaid") + "," + det(902, 501, 42, 201, 202, "5", "undopay")
                + "]}");
    }

    private static String file(long id, String status) {
        return "{'id': " + id + ", 'boid': " + id + ", 'number': 'F-" + id + "', 'bsed': '2025-01-01', 'sinsurstatus': '"
                + status + "', 'welfarepayer': 71, 'sinsurstd': 61, 'employee': 81, 'iscurrentversion': true}";
    }

    /** A detail as the host loads it (references nested); a 0 or null argument leaves its field out. */
    private static String det(long id, long file, long item, long repay, long pay, String amount, String status) {
        // The group and attribute come from the item number. Items 43 and 44 go to type 32 and the
        // rest to 31. Items 42 and 43 get attribute 1020, item 46 gets 1030 and the rest get 1010.
        // For example, item 43 becomes group 32 with attribute 1020, which type 32 has disabled,
        // and this is what the save test expects to be refused as unconfigured.
        long group = item == 43 || item == 44 ? 32 : 31;
        StringBuilder s = new StringBuilder("{");
        // The id, file, item and period arguments drop their field when they are 0, and amount and
        // status drop theirs when null, so one call can leave out exactly one required field.
        s.append(id == 0 ? "" : "'id': " + id + ", ");
        s.append(file == 0 ? "" : "'sinsurfile': {'id': " + file + ", 'employee': 81, 'welfarepayer': 71}, ");
        s.append(item == 0 ? "" : "'insuranceitem': {'id': " + item + ", 'name': 'I" + item + "', 'group': {'id': "
                + group + ", 'name': 'T" + group + "'}, 'insurancetypeattr': "
                + (item == 42 || item == 43 ? 1020 : item == 46 ? 1030 : 1010) + "}, ");
        s.append(repay == 0 ? "" : "'repayperiod': {'id': " + repay + ", 'name': 'P" + repay + "'}, ");
        s.append(pay == 0 ? "" : "'payperiod': {'id': " + pay + ", 'name': 'P" + pay + "'}, ");
        s.append(amount == null ? "" : "'repayamount': " + amount + ", ");
        s.append(status == null ? "" : "'repaystatus': '" + status + "', ");
        // The fixed task reference comes last and closes the object, because every earlier append
        // ends with ", ".
        return s.append("'sinsurtask': 91}").toString();
    }

    /**
     * Builds "file/item/failtype: message" strings from hcsi_repaycalrptdet rows of one
     * calculation record, in store order. The expected lists show failtype 0 for failures and 1
     * for details that need no repayment.
     */
    private static List<String> report(long recordId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Store.rows("hcsi_repaycalrptdet")) {
            if (row.getLong("repaycalrecord") == recordId) {
                rows.add(row.getLong("sinsurfile") + "/" + row.getLong("insuranceitem") + "/" + row.getString("failtype")
                        + ": " + row.getString("message"));
            }
        }
        return rows;
    }

    private static List<Object> counts(String recordId) {
        // The record id is the cache key. If HRAppCache holds no map for it, the next line fails
        // with a NullPointerException.
        Map<String, Object> cache = HRAppCache.all().get(recordId);
        return Arrays.asList(cache.get("batchSuccessCount"), cache.get("batchFailCount"), cache.get("batchNoNeedRepayCount"));
    }

    private static void minusDealOn() {
        DynamicObject param = new DynamicObject("hcsi_appparam");
        param.set("key", "minusdeal");
        param.set("value", "true");
        // Turns on the minusdeal app parameter. The tests below use it to show how negative
        // results are treated.
        Store.save("hcsi_appparam", new DynamicObject[]{param});
    }

    /**
     * Nine details are sent. Only the first is valid and is stored with 60. Each of the other
     * eight gets one message, in input order: no file, repay period equals pay period, period 203
     * ends before any file version, sealed file 502, item 43 not configured in T32, uninsured base
     * for I44, no base for file 503, and a zero amount of 0.00. Details 2 to 8 also carry amount
     * 0, but they get no zero-amount message, which shows that only the first failing rule is
     * reported.
     */
    @Test
    public void saveKeepsAGoodDetailAndGivesEachOtherOnlyItsFirstFailingRule() {
        OperationResult result = run(D, "save", "[" + det(0, 501, 41, 201, 202, "60", "undopay") + ","
                + det(0, 0, 41, 201, 201, "0", "undopay") + "," + det(0, 501, 41, 201, 201, "0", "undopay") + ","
                + det(0, 501, 41, 203, 202, "0", "undopay") + "," + det(0, 502, 41, 201, 202, "0", "undopay") + ","
                + det(0, 501, 43, 201, 202, "0", "undopay") + "," + det(0, 501, 44, 201, 202, "0", "undopay") + ","
                + det(0, 503, 41, 201, 202, "0", "undopay") + "," + det(0, 501, 42, 201, 202, "0.00", "undopay") + "]",
                "checkZeroAmount=true");
        assertEquals(Arrays.asList("null: 社保档案不能为空。", "null: \"实际缴纳期间\"不能是需补缴的期间，请检查后重试。",
                "null: 在当前补缴期间”P203”内无档案版本。", "null: 档案的“I41”在补缴期间“P201”未参保，无法创建补缴明细。",
                "null: T32的“险种参数设置”中，未配置险种项目“I43”，无法保存补缴明细。",
                "null: 档案的“I44”在补缴期间“P201”基数未参保，无法创建补缴明细。",
                "null: 对应的险种项目”I41”在补缴期间”P201”内无社保基数设置。", "null: 补缴金额为0，无需补缴。"), errors(result));
        // Three rows are the seeded 901 and 902 plus the one good detail, and that detail is
        // appended at index 2.
        assertEquals(3, count(D));
        assertEquals(new BigDecimal("60"), Store.rows(D).get(2).getBigDecimal("repayamount"));
    }

    /**
     * The first five details each miss one field and get one message each. The sixth, -5 undopay,
     * is stored without error while minusdeal is off, which gives a count of 3.
     */
    @Test
    public void saveChecksEachRequiredFieldAndZeroOrNegativeAmountsOnlyUnderTheirSettings() {
        OperationResult result = run(D, "save", "[" + det(0, 501, 0, 201, 201, "-5", null) + ","
                + det(0, 501, 41, 0, 202, "-5", null) + "," + det(0, 501, 41, 201, 0, "-5", null) + ","
                + det(0, 501, 41, 201, 202, null, null) + "," + det(0, 501, 41, 201, 202, "-5", null) + ","
                + det(0, 501, 41, 201, 202, "-5", "undopay") + "]", "checkZeroAmount=true");
        assertEquals(Arrays.asList("null: 险种项目不能为空。", "null: 补缴期间不能为空。", "null: 实际缴纳期间不能为空。",
                "null: 补缴金额不能为空。", "null: 补缴状态不能为空。"), errors(result));
        assertEquals(3, count(D));
        minusDealOn();
        // With minusdeal on, the same -5 detail is refused with the zero-amount message. An amount
        // of 0 passes once checkZeroAmount=false, which brings the count to 4.
        result = run(D, "save", "[" + det(0, 501, 41, 201, 202, "-5", "undopay") + "]", "checkZeroAmount=true");
        assertEquals(Collections.singletonList("null: 补缴金额为0，无需补缴。"), errors(result));
        result = run(D, "save", "[" + det(0, 501, 41, 201, 202, "0", "undopay") + "]", "checkZeroAmount=false");
        assertEquals(Collections.emptyList(), errors(result));
        assertEquals(4, count(D));
    }

    /**
     * Detail 901 is repaid and is refused with its id in the message. Detail 902 is deleted, so
     * 901 is the only row left.
     */
    @Test
    public void deleteRefusesARepaidDetailAndDeletesTheOthers() {
        OperationResult result = run(D, "delete", "901,902");
        assertEquals(Collections.singletonList("901: 补缴状态为\"已补缴\"，不可操作\"删除\"。"), errors(result));
        assertEquals(1, count(D));
        assertEquals(901L, Store.rows(D).get(0).getLong("id"));
    }

    private static void details(String... rows) {
        for (String row : rows) {
            // Single quotes become double quotes for Runner.submitted, and the rows go straight to
            // Store.save. Batch tests can therefore seed details, such as duplicates, that save
            // would refuse.
            Store.save(D, Runner.submitted(D, "[" + row.replace('\'', '"') + "]"));
        }
    }

    @Test
    public void batchCalculationSavesNonZeroAmountsAndReportsEveryLeftOutDetail() {
        details(det(911, 501, 41, 201, 202, "0", "undopay"), det(912, 501, 42, 201, 202, "0", "undopay"),
                det(913, 502, 41, 201, 202, "0", "undopay"), det(914, 501, 41, 201, 202, "0", "undopay"),
                det(915, 501, 47, 201, 202, "0", "undopay"), det(916, 501, 46, 201, 202, "0", "undopay"),
                det(917, 501, 41, 203, 202, "0", "undopay"), det(918, 503, 41, 204, 202, "0", "undopay"));
        // Of the eight details, 911 succeeds. 914 duplicates 911, item 47 is not seeded so it has
        // no attribute, item 46's attribute 1030 has no rule, 917 uses period 203 with no file
        // version, 913 is on sealed file 502, and 918 is on file 503, for which calculation
        // returns nothing. For 912, item 42 at rate 0.16 on 10000 gives 1600, which equals the old
        // 1600, so it needs no repayment.
        OperationResult result = run(D, "batchcal", "911,912,913,914,915,916,917,918", "recordId=4101", "taskId=1001");
        assertEquals(Collections.emptyList(), errors(result));
        // new 10000 x 0.08 = 800, old 640 (702 is not audited), repaid 100 (902 is not repaid)
        assertEquals(0, new BigDecimal("60").compareTo(row(D, 911).getBigDecimal("repayamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row(D, 912).getBigDecimal("repayamount")));
        assertEquals(Arrays.asList("501/41/0: 未匹配到档案版本。", "502/41/0: 档案版本为停止缴纳状态，不参与补缴计算。",
                "501/41/0: 重复的补缴明细。", "501/47/0: 险种项目未关联险种属性。", "501/46/0: 险种属性无对应补缴计算规则。",
                "503/41/0: 社保计算未返回该档案的结果。", "501/42/1: 补缴金额为0，无需补缴。"), report(4101));
        // The counters are success, fail and no-need: 1 + 6 + 1 covers all eight details.
        assertEquals(Arrays.<Object>asList(1, 6, 1), counts("4101"));
    }

    @Test
    public void batchCalculationTakesGivenRulesNegativeSettingCalculationFailuresAndExceptions() {
        minusDealOn();
        details(det(921, 501, 41, 201, 202, "0", "undopay"), det(922, 501, 42, 201, 202, "0", "undopay"),
                det(923, 503, 41, 201, 202, "0", "undopay"));
        // Only attribute 1010 has a rule, so 922 with attribute 1020 fails. For 921 the rule gives
        // 800 - 640 - 100 × 3 = -140, and with minusdeal on this is reported as needing no
        // repayment (failtype 1). 923 fails because file 503 has no base.
        run(D, "batchcal", "921,922,923", "recordId=4102", "taskId=1002",
                "repayCalRules=[{'targetAttrId': 1010, 'expression': 'new(1010) - old(1010) - repaid(1010) * 3'}]");
        assertEquals(Arrays.asList("501/42/0: 险种属性无对应补缴计算规则。", "503/41/0: 社保档案“F-503”在期间结束日没有T31的个人缴费基数。",
                "501/41/1: 补缴金额为0，无需补缴。"), report(4102));
        assertEquals(Arrays.<Object>asList(0, 2, 1), counts("4102"));
        // A malformed expression is reported as a calculation exception naming the expression and
        // a position. Detail 921 keeps repayamount 0 afterwards.
        run(D, "batchcal", "921", "recordId=4103", "taskId=1002", "repayCalRules=[{'targetAttrId': 1010, 'expression': 'new(1010) -* 2'}]");
        assertEquals(Collections.singletonList("501/41/0: 补缴计算过程异常：补缴计算规则表达式“new(1010) -* 2”有误，位置：12。。"),
                report(4103));
        assertEquals(0, BigDecimal.ZERO.compareTo(row(D, 921).getBigDecimal("repayamount")));
    }
}
