/*
 * Tests the social-insurance file operations save, confirmchange, saveafteraudit, submit, audit,
 * delete and the insurance-status change confirm against an in-memory store. Each test calls
 * data() with its own files, pension bases and extra entities. Every call also seeds employees
 * 11..17 with their employment relations and assignments, two payers, one welfare type, an enabled
 * code rule for the file entity and permission on group 901. file() builds a file that passes
 * every check unless overridden, base() builds a pension base, and fresh() turns a file into a new
 * submission. assertErrors compares error sets without regard to order.
 */
package kd.sit.hcsi.opplugin.web.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.hcsi.opplugin.JobTestSupport;

public class FileJobsTest extends JobTestSupport {

    private static final String F = "hcsi_sinsurfile";
    /**
     * Payer 201 allows standards 501, 502 and 504 and has place of welfare 601. Payer 202 allows
     * no standard. Both use org 301 and country 401, which file() copies into org and
     * manageregion.
     */
    private static final String P201 = "{'id':201,'name':'甲公司','org':301,'country':401,'placeofwelfare':601,'sinsurstdcontrol':'same',"
            + "'mulsinsurstd':[{'fbasedataid_id':501},{'fbasedataid_id':502},{'fbasedataid_id':504}]}";
    private static final String P202 = "{'id':202,'name':'乙公司','org':301,'country':401,'mulsinsurstd':[]}";
    /**
     * This is the message expected when a file's pension base overlaps base 3001 of SF-1001 (from
     * 2024-01-01, open-ended) under another file of employee 12.
     */
    private static final String CONFLICT = "该人员在2025-01-01~2999-12-31时间段内，养老保险在档案SF-1001中已参保，"
            + "同一险种在相同时间段内只能在一份正常缴纳的档案中参保，请调整后再试。";

    /** Employees 11..17 (13 withdrawn, 14 without employment relation, 16 employed from 2025-06-01), their on-duty assignments 8xx. */
    private static void data(String files, String bases, String more) {
        StringBuilder emps = new StringBuilder();
        StringBuilder rels = new StringBuilder();
        // Assignment 819 belongs to employee 11 with poststatecls '2' and number P11-X, for the
        // deleted-or-not-on-duty case. Because it opens the list, each loop append can start with
        // a comma.
        StringBuilder posts = new StringBuilder("{'id':819,'employee':11,'number':'P11-X','isdeleted':'0','poststatecls':'2'}");
        for (int e = 11; e <= 17; e++) {
            // Employee 13 has isdeleted '1'. Relation 714 has employee 0, so employee 14 has no
            // employment relation. Employee 16 starts on 2025-06-01 and everyone else on
            // 2020-01-01.
            emps.append(e == 11 ? "" : ",").append("{'id':").append(e).append(",'name':'N").append(e).append("','empnumber':'E").append(e)
                    .append("','isdeleted':'").append(e == 13 ? 1 : 0).append("'}");
            rels.append(e == 11 ? "" : ",").append("{'id':7").append(e).append(",'employee':").append(e == 14 ? 0 : e)
                    .append(",'startdate':'").append(e == 16 ? "2025-06-01" : "2020-01-01").append("'}");
            posts.append(",{'id':8").append(e).append(",'employee':").append(e).append(",'number':'P").append(e).append("','isdeleted':'0','poststatecls':'1'}");
        }
        // Group 901 is the only permitted group, so a file with 902 is refused. Clearing
        // bos_coderule later removes the only code rule.
        store("{'perm_empgroup':[{'id':1,'app':'hcsi','user':1,'empgroup':901}],"
                + "'bos_coderule':[{'id':2,'bizobject':'hcsi_sinsurfile','enable':'1'}],"
                + "'sitbs_welfarepayer':[" + P201 + "," + P202 + "],'sitbs_welfaretype':[{'id':701,'name':'养老保险','multiarea':false}],"
                + "'hsbs_employee':[" + emps + "],'hsbs_empentrel':[" + rels + "],'hsbs_empposorgrel':[" + posts + "],"
                + "'hcsi_sinsurfile':[" + files + "],'hcsi_sibase':[" + bases + "]" + more + "}");
    }

    /** A file of employee e under payer p (201 or 202) that passes every check; later keys in more override. */
    private static String file(long id, int e, int p, String more) {
        // The assignment is 9 followed by the employee number and the assignment relation is 8
        // followed by it, which matches the relation ids built in data(). For example, employee 11
        // gets 911 and 811.
        return "{'id':" + id + ",'boid':" + id + ",'number':'SF-" + id + "','employee':" + e + ",'welfarepayer':" + p
                + ",'welfarepayertheory':" + p + ",'isescrowstaff':false,'org':301,'manageregion':401,'bsed':'2025-01-01','assignment':9" + e
                + ",'empposorgrel':8" + e + ","
                + "'sinsurstd':{'id':501,'insurarea':601,'firstbsed':'2020-01-01'},'empgroup':901,'status':'A',"
                + "'iscurrentversion':true,'sinsurstatus':'normal','enable':'1'" + more + "}";
    }

    /** An insured pension base of the file (boid) from start, open-ended when end is null. */
    private static String base(long id, long file, String start, String end) {
        return "{'id':" + id + ",'sinsurfile':" + file + ",'welfaretype':{'id':701,'name':'养老保险'},'insured':true,'startdate':'"
                + start + "','enddate':" + (end == null ? "null" : "'" + end + "'") + ",'status':'A'}";
    }

    /** A new file as a user submits it: no id, boid or current-version flag. */
    private static String fresh(String file) {
        // This only strips the id and boid keys when their value is 0, which is what file(0, ...)
        // produces.
        return file.replaceAll("'(id|boid)':0,", "").replace("'iscurrentversion':true,", "");
    }

    private static void assertErrors(OperationResult result, String... expected) {
        // Comparing TreeSets ignores the order of errors and merges duplicate messages.
        assertEquals(new TreeSet<>(Arrays.asList(expected)), new TreeSet<>(errors(result)));
    }

    private static String day(DynamicObject row, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(field));
    }

    private static List<DynamicObject> versions(long boid) {
        // Versions come back in store order. The status-change test relies on index 1 being the
        // version the operation added.
        return Store.rows(F).stream().filter(r -> r.getLong("boid") == boid).collect(Collectors.toList());
    }

    /** A new file stored under a new id and boid, with the default values filled. */
    private static void assertSavedWithDefaults(String number) {
        // get() throws if no stored row has this number, so the assertion fails on a file that was
        // not saved.
        DynamicObject saved = Store.rows(F).stream().filter(r -> number.equals(r.getString("number"))).findFirst().get();
        assertTrue(saved.getLong("id") >= 100000L);
        assertEquals(saved.getLong("id"), saved.getLong("boid"));
        assertTrue(saved.getBoolean("iscurrentversion"));
        assertEquals("2999-12-31", day(saved, "bsled"));
        assertEquals("normal", saved.getString("sinsurstatus"));
        assertEquals("1", saved.getString("enable"));
        assertEquals(201L, saved.getLong("welfarepayertheory.id"));
    }

    /**
     * Each existing-style row breaks one rule, while the fresh SF-11 and file 2019, an escrow file
     * whose theory payer 202 differs from 201, are saved. The row {'id':1004,...} tries to change
     * the number of an existing file, and {'id':1002} re-saves the file whose base 3002 overlaps
     * 3001.
     */
    @Test
    public void saveStoresAGoodFileAndRefusesEachBrokenRule() {
        data(file(1001, 12, 201, ",'status':'C'") + "," + file(1002, 12, 202, "") + "," + file(1004, 17, 201, ""),
                base(3001, 1001, "2024-01-01", null) + "," + base(3002, 1002, "2025-01-01", "2025-12-31"), "");
        OperationResult result = run(F, "save", "[" + fresh(file(0, 11, 201, ",'sinsurstatus':null,'enable':null,'number':'SF-11'")) + ","
                + file(2019, 15, 201, ",'isescrowstaff':true,'welfarepayertheory':202") + ","
                + file(2001, 11, 201, ",'number':'SF-1001'") + "," + file(2002, 12, 201, "") + ","
                + file(2003, 11, 201, ",'org':399") + "," + file(2004, 11, 201, ",'manageregion':499") + ","
                + file(2005, 11, 201, ",'isescrowstaff':true,'welfarepayertheory':null") + ","
                + file(2006, 11, 201, ",'isescrowstaff':true") + "," + file(2007, 11, 201, ",'welfarepayertheory':202") + ","
                + file(2008, 11, 201, ",'sinsurstd':{'id':502,'firstbsed':'2026-06-01'}") + ","
                + file(2009, 11, 201, ",'sinsurstd':{'id':503}") + "," + file(2010, 11, 201, ",'sinsurstd':{'id':504,'insurarea':602}") + ","
                + file(2011, 11, 201, ",'empgroup':902") + ",{'id':1004,'number':'SF-9004'},"
                + file(2012, 11, 201, ",'bsed':null") + "," + file(2013, 14, 201, "") + "," + file(2014, 16, 201, "") + ","
                + file(2015, 13, 201, "") + "," + file(2016, 11, 201, ",'assignment':null") + ","
                + file(2017, 11, 201, ",'empposorgrel':812") + ","
                + file(2018, 11, 201, ",'empposorgrel':819") + ",{'id':1002}]");
        assertErrors(result, "2001: 【SF-1001】已存在，不允许重复创建。",
                "2002: N12（E12）：员工在实际参保单位（甲公司）下已存在档案（SF-1001）。",
                "2003: 档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。",
                "2004: 档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。",
                "2005: 代管员工必须填写“理论参保单位”。", "2006: 代管员工的理论参保单位不能等于实际参保单位。",
                "2007: 非代管员工的理论参保单位应等于实际参保单位。", "2008: 档案生效日期不能早于社保标准的首次生效日期。",
                "2009: 社保标准不在缴纳单位可用的社保标准范围内。", "2010: 社保标准的参保地与缴纳单位的参保地不一致。",
                "2011: 无该档案管理组的权限。", "1004: 字段“number”不允许修改。", "2012: 生效日期不能为空。", "2013: 未查询到雇佣信息。",
                "2014: 档案基本信息的生效日期不能早于雇佣信息开始日期：2025-06-01。", "2015: N13（E13）的入职已被撤回，不允许保存档案。",
                "2016: 员工无主组织分配或无主任职，请检查员工信息。", "2017: 关联任职与员工不匹配。",
                "2018: P11-X：任职已被删除，或“任职状态分类”不是“在岗”，请检查后重试。", "1002: " + CONFLICT);
        assertSavedWithDefaults("SF-11");
        assertEquals(202L, row(F, 2019).getLong("welfarepayertheory.id"));
        // Five files are left: seeded 1001, 1002 and 1004 plus SF-11 and 2019.
        assertEquals(5, count(F));
        assertEquals("SF-1004", row(F, 1004).getString("number"));
        // SF-12 is refused because employee 11 already has SF-11 under payer 201. File 2020 under
        // payer 209 raises no error and is stored, which makes six rows.
        assertErrors(run(F, "save", "[" + fresh(file(0, 11, 201, ",'number':'SF-12'")) + "," + file(2020, 11, 209, "") + "]"),
                "null: N11（E11）：员工在实际参保单位（甲公司）下已存在档案（SF-11）。");

        // With no code rule left, the new file is refused and the count stays 6.
        Store.rows("bos_coderule").clear();
        result = run(F, "save", "[" + fresh(file(0, 15, 202, "")) + "]");
        assertErrors(result, "null: 社保档案无可用的编码规则，请检查“编码规则配置”。");
        assertEquals(6, count(F));
    }

    /**
     * Confirmchange applies the save checks. Here the new SF-11 is stored with its defaults
     * although code rules were cleared, and the only error is the theory-payer rule for 2007.
     */
    @Test
    public void confirmChangeAndSaveAfterAuditSaveWithTheSameChecks() {
        data(file(1001, 12, 201, ",'status':'C'"), base(3001, 1001, "2024-01-01", null), "");
        Store.rows("bos_coderule").clear();
        OperationResult result = run(F, "confirmchange", "[" + file(0, 11, 201, ",'id':0,'boid':0,'sinsurstatus':null,'enable':null,'number':'SF-11'")
                + "," + file(2007, 15, 201, ",'welfarepayertheory':202") + "]");
        assertErrors(result, "2007: 非代管员工的理论参保单位应等于实际参保单位。");
        assertSavedWithDefaults("SF-11");

        // Saveafteraudit updates only the sent bsed of 1001 and refuses 2015 for the withdrawn
        // employee 13, so 2015 is never stored. The success message is still set.
        result = run(F, "saveafteraudit", "[{'id':1001,'bsed':'2025-03-01'}," + file(2015, 13, 201, "") + "]");
        assertErrors(result, "2015: N13（E13）的入职已被撤回，不允许保存档案。");
        assertEquals("保存成功。", result.getMessage());
        assertEquals("2025-03-01", day(row(F, 1001), "bsed"));
        assertNull(row(F, 2015));
    }

    /**
     * Submit moves 1005 to status B, while 1003 of withdrawn employee 13 keeps A.
     */
    @Test
    public void submitSetsStatusBAndRefusesAWithdrawnEmployee() {
        data(file(1005, 15, 201, "") + "," + file(1003, 13, 201, ""), "", "");
        OperationResult result = run(F, "submit", "1005,1003");
        assertErrors(result, "1003: N13（E13）的入职已被撤回，不允许提交档案。");
        assertEquals("B", row(F, 1005).getString("status"));
        assertEquals("A", row(F, 1003).getString("status"));
    }

    /**
     * Audit sets C on file 1005 and on its base 3005. File 1002 conflicts with 1001, so it stays B
     * and its base 3002 stays A.
     */
    @Test
    public void auditSetsStatusCOnFilesAndBasesAndRefusesADoubleInsurance() {
        data(file(1001, 12, 201, ",'status':'C'") + "," + file(1002, 12, 202, ",'status':'B'") + "," + file(1005, 15, 201, ",'status':'B'"),
                base(3001, 1001, "2024-01-01", null) + "," + base(3002, 1002, "2025-01-01", "2025-12-31") + ","
                        + base(3005, 1005, "2025-01-01", null), "");
        OperationResult result = run(F, "audit", "1005,1002");
        assertErrors(result, "1002: " + CONFLICT);
        assertEquals("审核成功。", result.getMessage());
        assertEquals("C", row(F, 1005).getString("status"));
        assertEquals("C", row("hcsi_sibase", 3005).getString("status"));
        assertEquals("B", row(F, 1002).getString("status"));
        assertEquals("A", row("hcsi_sibase", 3002).getString("status"));

        // When run from the list page, the audit reports success with no message.
        result = run(F, "audit", "1005", "isListPage=true");
        assertTrue(result.isSuccess());
        assertNull(result.getMessage());
    }

    /**
     * File 1007 is referenced indirectly through calculation person 4001, which points at version
     * 1017 whose boid is 1007. File 1008 is referenced by declaration person 5001.
     */
    @Test
    public void deleteRemovesTempSavedAbandonsAuditedAndRefusesUsedFiles() {
        data(file(1006, 15, 201, "") + "," + file(1001, 12, 201, ",'status':'C'") + "," + file(1007, 17, 201, ",'status':'C'") + ","
                        + file(1008, 11, 201, ",'status':'C'") + "," + file(1017, 17, 201, ",'boid':1007,'status':'C'"),
                base(3006, 1006, "2025-01-01", null) + "," + base(3001, 1001, "2024-01-01", null),
                ",'hcsi_calperson':[{'id':4001,'sinsurfilev':1017}],'hcsi_dclperson':[{'id':5001,'sinsurfile':1008}]");
        OperationResult result = run(F, "delete", "1006,1001,1007,1008");
        assertErrors(result, "1007: SF-1007存在社保明细数据，删除失败。", "1008: SF-1008存在申报名单数据，删除失败。");
        assertEquals("删除成功。", result.getMessage());
        // The temp-saved 1006 is removed together with its base 3006. The audited 1001 is kept but
        // set to status E and enable "0".
        assertNull(row(F, 1006));
        assertNull(row("hcsi_sibase", 3006));
        assertEquals("E", row(F, 1001).getString("status"));
        assertEquals("0", row(F, 1001).getString("enable"));
        assertEquals("C", row(F, 1007).getString("status"));
        // The numbers of the removed and the abandoned file go to bos_coderule_recycle, in that
        // order.
        assertEquals(Arrays.asList("SF-1006", "SF-1001"),
                Store.rows("bos_coderule_recycle").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    /**
     * The audited file 1001 gains a new version, and the temp-saved 1006 is changed in place. File
     * 1009 with status B and file 1010, which is already seal, are refused.
     */
    @Test
    public void changeStatusVersionsAuditedUpdatesTempSavedAndRefusesBadRequests() {
        data(file(1001, 12, 201, ",'status':'C'") + "," + file(1006, 15, 201, "") + "," + file(1009, 17, 201, ",'status':'B'") + ","
                + file(1010, 11, 201, ",'status':'C','sinsurstatus':'seal'"), base(3001, 1001, "2024-01-01", null), "");
        OperationResult result = run(F, "do_changesinsurstatusconfirm", "1001,1006,1009,1010",
                "returnData={\"sinsurstatus\":\"seal\",\"bsed\":\"2025-07-01\",\"comment\":\"停保\"}");
        assertErrors(result, "1009: 只有暂存或已审核的档案才能调整参保状态。", "1010: 调整后参保状态不能等于当前参保状态【停止缴纳】。");
        List<DynamicObject> versions = versions(1001);
        assertEquals(2, versions.size());
        DynamicObject old = row(F, 1001);
        DynamicObject now = versions.get(1);
        // The old version ends the day before the new bsed, so 2025-07-01 gives 2025-06-30, and it
        // loses the current flag. The new version runs to 2999-12-31.
        assertEquals("2025-06-30", day(old, "bsled"));
        assertEquals(Arrays.asList("normal", false), Arrays.asList(old.getString("sinsurstatus"), old.getBoolean("iscurrentversion")));
        assertEquals(Arrays.asList("seal", "2025-07-01", "2999-12-31", "停保", true), Arrays.asList(now.getString("sinsurstatus"),
                day(now, "bsed"), day(now, "bsled"), now.getString("comment"), now.getBoolean("iscurrentversion")));
        DynamicObject temp = row(F, 1006);
        assertEquals(Arrays.asList("seal", "2025-07-01", "停保"), Arrays.asList(temp.getString("sinsurstatus"), day(temp, "bsed"), temp.getString("comment")));
        assertEquals("normal", row(F, 1009).getString("sinsurstatus"));
        // There are five rows: the four seeded files plus the one new version of 1001.
        assertEquals(5, count(F));

        // A slash-separated date gives the date conversion error, and 1006 keeps its seal status
        // and 2025-07-01 date.
        result = run(F, "do_changesinsurstatusconfirm", "1006", "returnData={\"sinsurstatus\":\"normal\",\"bsed\":\"2025/08/01\"}");
        assertTrue(errors(result).contains("1006: 日期转换异常。"));
        assertEquals(Arrays.asList("seal", "2025-07-01"), Arrays.asList(row(F, 1006).getString("sinsurstatus"), day(row(F, 1006), "bsed")));
    }
}
