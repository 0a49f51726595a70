/*
 * Tests save and delete on pay bases (hcsi_sibase) and save, recalculate and write on
 * base-calculation details (hcsi_basecaldet). Before each test, data() seeds three welfare types,
 * two insurance items with scale and rounding, standard 51 with a truncation setting for type 31,
 * four files and seven bases. It also seeds a calculation rule for payer 301, calculation record
 * 501 and nine details, most of them set up for one refusal. Files F101 and F102 share employee
 * 201, so their bases count against each other as duplicates, while type 33 is multi-area and
 * unaudited. The helpers build JSON rows, and stored() finds a saved base by file, type and start
 * date.
 */
package kd.sit.hcsi.opplugin.web.file.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.hcsi.opplugin.JobTestSupport;

public class BaseJobsTest extends JobTestSupport {

    /**
     * The string contains a single closing brace, which lets data() add boid and sinsurstatus by
     * replacing "}".
     */
    private static String file(int id, String status, int employee, int payer) {
        return "{'id': " + id + ", 'number': 'F-" + id + "', 'status': '" + status + "', 'employee': " + employee
                + ", 'welfarepayer': " + payer + ", 'sinsurstd': 51}";
    }

    private static final String F101 = file(101, "C", 201, 301);
    private static final String F102 = file(102, "C", 201, 302);
    /**
     * F103 is the only file in status B.
     */
    private static final String F103 = file(103, "B", 202, 301);
    private static final String F104 = file(104, "C", 203, 301);
    private static final String T31 = "{'id': 31, 'name': '养老保险', 'status': 'C'}";
    private static final String T32 = "{'id': 32, 'name': '医疗保险', 'status': 'C'}";

    private static String base(int id, String file, String type, boolean insured, String start, String end) {
        // The employee is cut from the file string between "'employee': " (12 characters) and ",
        // 'welfarepayer", so this depends on the field order in file(). For F101 it yields 201.
        return "{'id': " + id + ", 'sinsurfile': " + file + ", 'employee': " + file.substring(file.indexOf("'employee': ") + 12, file.indexOf(", 'welfarepayer")) + ", 'welfaretype': " + type + ", 'insured': " + insured
                + ", 'paybaseofemployee': 7000, 'paybaseofcompany': 7500, 'startdate': '" + start + "', 'enddate': '" + end + "'}";
    }

    private static String det(int id, String rec, String file, String calc, String write, String entries) {
        // A null rec or file leaves basecalrec or sinsurfile out. Detail 604 uses this to have no
        // record and 605 to have no file.
        return "{'id': " + id + ", 'number': 'D-" + id + "', 'startdate': '2026-01-01', 'calculstatus': '" + calc
                + "', 'writestatus': '" + write + "', 'welfarepayer': 301" + (rec == null ? "" : ", 'basecalrec': " + rec)
                + (file == null ? "" : ", 'sinsurfile': " + file) + ", 'entryentity': " + entries + "}";
    }

    private static String entry(int id, String type, int employee, int company) {
        return "{'id': " + id + ", 'welfaretype': " + type + ", 'paybaseofemployee': " + employee + ", 'paybaseofcompany': " + company + "}";
    }

    @Before
    public void data() {
        // The single pension entry is shared by 602 and 603, and 603 renames entry 6021 to 6031 so
        // the entry ids stay distinct.
        String one = "[" + entry(6021, T31, 5000, 5000) + "]";
        // Base 1002 of F101 for 2025 is not insured, while 1003 of F102 is insured for
        // 2025-03-01..2025-12-31. Bases 1009 and 1010 start F101's pension and medical from
        // 2026-01-01. Base 1010 is changed to employee 6000 and company 0. Among the details, 602
        // is on F102, which has no base on 2026-01-01, 603 is already written, 606 failed
        // calculation, 607 is on submitted F103, 608 uses unaudited type 33, and 609 is on F104,
        // which has no bases.
        store("{'sitbs_welfaretype': ["
                + "{'id': 31, 'name': '养老保险', 'status': 'C', 'multiarea': false, 'entryentity': [{'insurancetypeattr': 1010, 'enable': true}, {'insurancetypeattr': 1020, 'enable': true}]},"
                + "{'id': 32, 'name': '医疗保险', 'status': 'C', 'multiarea': false, 'entryentity': [{'insurancetypeattr': 1010, 'enable': true}, {'insurancetypeattr': 1020, 'enable': false}]},"
                + "{'id': 33, 'name': '补充医疗', 'status': 'A', 'multiarea': true, 'entryentity': [{'insurancetypeattr': 1010, 'enable': true}]}],"
                + "'sitbs_insuranceitem': [{'id': 41, 'group': 31, 'scale': 2, 'dataround': 4}, {'id': 42, 'group': 32, 'scale': 0, 'dataround': 1}],"
                + "'sitbs_sinsurstd': [{'id': 51, 'boid': 51, 'entryentity': [{'welfaretype': 31, 'insurancetypeattr': 1010, 'truncation': '3'}]}],"
                + "'hcsi_sinsurfile': [" + F101.replace("}", ", 'boid': 101, 'sinsurstatus': 'normal'}") + ","
                + F102.replace("}", ", 'boid': 102, 'sinsurstatus': 'normal'}") + ","
                + F103.replace("}", ", 'boid': 103, 'sinsurstatus': 'normal'}") + ","
                + F104.replace("}", ", 'boid': 104, 'sinsurstatus': 'normal'}") + "],"
                + "'hcsi_sibase': [" + base(1001, F101, T31, true, "2024-01-01", "2024-12-31") + ","
                + base(1002, F101, T31, false, "2025-01-01", "2025-12-31") + ","
                + base(1003, F102, T31, true, "2025-03-01", "2025-12-31") + ","
                + base(1007, F103, T31, true, "2024-01-01", "2024-12-31") + ","
                + base(1008, F103, T31, true, "2025-01-01", "2025-12-31") + ","
                + base(1009, F101, T31, true, "2026-01-01", "2999-12-31") + ","
                + base(1010, F101, T32, true, "2026-01-01", "2999-12-31").replace("7500", "0").replace("7000", "6000") + "],"
                + "'hcsi_basecalrule': [{'id': 701, 'welfarepayer': 301}],"
                + "'hcsi_basecalrec': [{'id': 501, 'caltotal': 0, 'writetotal': 0, 'startdate': '2026-01-01',"
                + " 'sinsurtypes': [{'fbasedataid': {'id': 31}, 'fbasedataid_id': 31}, {'fbasedataid': {'id': 32}, 'fbasedataid_id': 32}]}],"
                + "'hcsi_basecaldet': [" + det(601, "501", F101, "0", "0", "[" + entry(6011, T31, 5000, 5000) + "," + entry(6012, T32, 4000, 0) + "]") + ","
                + det(602, "501", F102, "0", "0", one) + "," + det(603, "501", F101, "2", "1", one.replace("6021", "6031")) + ","
                + det(604, null, F101, "0", "0", "[]") + "," + det(605, "501", null, "0", "0", "[]") + ","
                + det(606, "501", F101, "1", "0", "[]") + "," + det(607, "501", F103, "0", "0", "[]") + ","
                + det(608, "501", F101, "0", "0", "[" + entry(6081, "{'id': 33, 'status': 'A'}", 100, 100) + "]") + ","
                + det(609, "501", F104, "0", "0", "[]") + "]}");
    }

    /** The stored base of that file, welfare type and start date, else null. */
    private static DynamicObject stored(long file, long type, String start) {
        for (DynamicObject row : Store.rows("hcsi_sibase")) {
            if (row.getLong("sinsurfile.id") == file && row.getLong("welfaretype.id") == type
                    && start.equals(new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("startdate")))) {
                return row;
            }
        }
        // This returns null when no base matches, so a caller's next read fails on a row that was
        // not saved.
        return null;
    }

    private static String newBase(String file, String type, String bases, String start, String end) {
        // The bases argument must end with ", ", because startdate follows it directly.
        return "{'sinsurfile': " + file + ", 'welfaretype': " + type + ", 'insured': true, " + bases
                + "'startdate': '" + start + "', 'enddate': " + (end == null ? "null" : "'" + end + "'") + "}";
    }

    /**
     * Of seven new bases, four are refused. The medical base without an employee base is refused
     * as required, F103 is refused because it is submitted, and F101's pension from 2025-06-01
     * overlaps F102's insured 1003. F102's medical for mid-2023 overlaps F101's medical for 2023,
     * which is saved earlier in the same request.
     */
    @Test
    public void saveBasesChecksRequiredSubmittedAndDuplicatesThenTruncates() {
        OperationResult result = run("hcsi_sibase", "save", "["
                + newBase(F101, T31, "'paybaseofemployee': 5000.4, 'paybaseofcompany': 6000.456, ", "2023-01-01", "2023-12-31") + ","
                + newBase(F101, T32, "'paybaseofcompany': 4000, ", "2022-01-01", "2022-12-31") + ","
                + newBase(F101, T32, "'paybaseofemployee': 3000.9, 'paybaseofcompany': 4000, ", "2023-01-01", "2023-12-31") + ","
                + newBase(F101, "{'id': 33}", "'paybaseofemployee': 100, 'paybaseofcompany': 100, ", "2023-01-01", "2023-12-31").replace("true", "false") + ","
                + newBase(F103, T31, "'paybaseofemployee': 5000, 'paybaseofcompany': 5000, ", "2023-01-01", "2023-12-31") + ","
                + newBase(F101, T31, "'paybaseofemployee': 5000, 'paybaseofcompany': 5000, ", "2025-06-01", "2025-12-31") + ","
                + newBase(F102, T32, "'paybaseofemployee': 3000, ", "2023-06-01", "2023-12-31") + "]");
        assertEquals(Arrays.asList("null: 医疗保险参保时个人缴费基数必填。",
                "null: 档案编号F-103：已提交状态的档案无法新增/修改社保基数设置。",
                "null: 同时间段内，“养老保险”在社保档案：“F-102”中已参保，不可重复参保。",
                "null: 同时间段内，“医疗保险”在社保档案：“F-101”中已参保，不可重复参保。"), errors(result));
        // Ten rows are the seven seeded plus the three saved bases of F101: pension, medical and
        // uninsured type 33.
        assertEquals(10, count("hcsi_sibase"));
        DynamicObject truncated = stored(101, 31, "2023-01-01");
        // For type 31 the employee base 5000.4 is stored as 5001 and the company base 6000.456 as
        // 6000.46. The payer and employee are filled from file 101.
        assertEquals(new BigDecimal("5001"), truncated.getBigDecimal("paybaseofemployee"));
        assertEquals(new BigDecimal("6000.46"), truncated.getBigDecimal("paybaseofcompany"));
        assertEquals(301L, truncated.getLong("welfarepayer.id"));
        assertEquals(201L, truncated.getLong("employee.id"));
        DynamicObject notRequired = stored(101, 32, "2023-01-01");
        // The medical employee base 3000.9 is stored as 3000, and the submitted company base 4000
        // is stored as zero.
        assertEquals(new BigDecimal("3000"), notRequired.getBigDecimal("paybaseofemployee"));
        assertEquals(0, notRequired.getBigDecimal("paybaseofcompany").signum());
        DynamicObject notInsured = stored(101, 33, "2023-01-01");
        // An uninsured base keeps zero for both amounts, even though 100 was sent.
        assertEquals(0, notInsured.getBigDecimal("paybaseofemployee").signum());
        assertEquals(0, notInsured.getBigDecimal("paybaseofcompany").signum());
        // Both new bases are refused: the medical base again lacks an employee base, and the
        // open-ended pension from 2025-07-01 overlaps F102's 1003. The count stays 10.
        result = run("hcsi_sibase", "save", "[" + newBase(F101, T32, "'paybaseofcompany': 4000, ", "2021-01-01", null) + ","
                + newBase(F101, T31, "'paybaseofemployee': 5000, 'paybaseofcompany': 5000, ", "2025-07-01", null) + "]");
        assertEquals(Arrays.asList("null: 医疗保险参保时个人缴费基数必填。",
                "null: 同时间段内，“养老保险”在社保档案：“F-102”中已参保，不可重复参保。"), errors(result));
        assertEquals(10, count("hcsi_sibase"));
    }

    @Test
    public void deleteBasesRefusesAnOverlapAfterwardsAndRollsTheSimulationBack() {
        // A validate-only delete removes nothing, so seven rows remain.
        run("hcsi_sibase", "delete", "1010", "onlyvalidate=true");
        assertEquals(7, count("hcsi_sibase"));
        // Deleting the uninsured 1002 is refused because it would create an overlap with F-102,
        // while 1008 is deleted, which leaves six rows.
        OperationResult result = run("hcsi_sibase", "delete", "1002,1008");
        assertEquals(Collections.singletonList(
                "1002: 删除档案“F-101”的“养老保险”基数后，会与档案“F-102”形成重复参保记录，删除失败。"), errors(result));
        assertEquals(6, count("hcsi_sibase"));
        assertNull(row("hcsi_sibase", 1008));
        // The bases before the deleted ranges keep their 2024-12-31 end dates.
        assertEquals("2024-12-31", new SimpleDateFormat("yyyy-MM-dd").format(row("hcsi_sibase", 1001).getDate("enddate")));
        assertEquals("2024-12-31", new SimpleDateFormat("yyyy-MM-dd").format(row("hcsi_sibase", 1007).getDate("enddate")));
    }

    @Test
    public void saveDetailsMarksChangedOnesAndRefusesWrittenOrRecordless() {
        // Details 601 and 606 arrive with different entry values and are marked calculstatus "4",
        // and 601's failreason is cleared. Detail 602 sends no entries, so it keeps status "0" and
        // stores the sent failreason. Detail 603 is already written and 604 has no record.
        OperationResult result = run("hcsi_basecaldet", "save", "["
                + "{'id': 601, 'failreason': 'x', 'entryentity': [" + entry(6011, T31, 5200, 5000) + "," + entry(6012, T32, 4000, 0) + "]},"
                + "{'id': 602, 'failreason': 'x'},"
                + "{'id': 606, 'failreason': 'x', 'entryentity': [{'welfaretype': " + T32 + ", 'paybaseofemployee': 3000}]},"
                + "{'id': 603}, {'id': 604}]");
        assertEquals(Arrays.asList("603: 已写入成功的数据不能保存。", "604: 基数计算记录不存在，不能保存。"), errors(result));
        assertEquals("4", row("hcsi_basecaldet", 601).getString("calculstatus"));
        assertNull(row("hcsi_basecaldet", 601).get("failreason"));
        assertEquals("0", row("hcsi_basecaldet", 602).getString("calculstatus"));
        assertEquals("x", row("hcsi_basecaldet", 602).getString("failreason"));
        assertEquals("4", row("hcsi_basecaldet", 606).getString("calculstatus"));
    }

    @Test
    public void recalculateTakesServiceBasesAndReportsFailures() {
        // The checks on written and file-less details come first, then the calculation failure for
        // 602 with its detail number in front.
        OperationResult result = run("hcsi_basecaldet", "recalculate", "601,602,603,605");
        assertEquals(Arrays.asList("603: 已写入成功的数据不能重新计算。", "605: 社保档案不存在，不能重新计算。",
                "602: D-602：社保档案在2026-01-01没有生效的参保基数。"), errors(result));
        DynamicObject ok = row("hcsi_basecaldet", 601);
        assertEquals("2", ok.getString("calculstatus"));
        assertEquals(701L, ok.getLong("basecalrule.id"));
        DynamicObject first = ok.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject second = ok.getDynamicObjectCollection("entryentity").get(1);
        // Detail 601 takes the bases in force on its start date 2026-01-01: 7000/7500 from 1009
        // and 6000/0 from 1010. It also gets rule 701 through payer 301.
        assertEquals(Arrays.asList(7000L, 7500L, 6000L, 0L), Arrays.asList(first.getLong("paybaseofemployee"),
                first.getLong("paybaseofcompany"), second.getLong("paybaseofemployee"), second.getLong("paybaseofcompany")));
        // Detail 602 is marked calculstatus "1", keeps the message without its number as
        // failreason, and has its entry base cleared to null.
        DynamicObject failed = row("hcsi_basecaldet", 602);
        assertEquals("1", failed.getString("calculstatus"));
        assertEquals("社保档案在2026-01-01没有生效的参保基数。", failed.getString("failreason"));
        assertNull(failed.getDynamicObjectCollection("entryentity").get(0).get("paybaseofemployee"));
        // The record's caltotal of 2 is the count of details 601 and 602.
        assertEquals(2, row("hcsi_basecalrec", 501).getInt("caltotal"));
    }

    @Test
    public void writeSavesEveryEntryAsABaseAndMarksFailedDetails() {
        // Detail 601 writes two bases from its entries. Detail 602's pension from 2026-01-01 on
        // F102 overlaps F101's 1009, so that detail gets writestatus "2" and the reason. Details
        // 603, 606, 607 and 608 are refused by status or type checks, and 609, which has no
        // entries, raises no error.
        OperationResult result = run("hcsi_basecaldet", "write", "601,602,603,606,607,608,609");
        assertEquals(Arrays.asList("603: 数据已写入成功，不能重复写入。", "606: 计算失败的数据不能写入。",
                "607: 社保档案不是暂存或已审核状态，不能写入。", "608: 福利类型未审核，不能写入。",
                "602: D-602:同时间段内，“养老保险”在社保档案：“F-101”中已参保，不可重复参保。"), errors(result));
        assertEquals(9, count("hcsi_sibase"));
        // Indexes 7 and 8 are the two bases appended after the seven seeded rows.
        DynamicObject pension = Store.rows("hcsi_sibase").get(7);
        DynamicObject medical = Store.rows("hcsi_sibase").get(8);
        assertEquals(Arrays.asList(101L, 31L, 101L, 32L), Arrays.asList(pension.getLong("sinsurfile.id"),
                pension.getLong("welfaretype.id"), medical.getLong("sinsurfile.id"), medical.getLong("welfaretype.id")));
        assertEquals(new BigDecimal("5000"), pension.getBigDecimal("paybaseofemployee"));
        assertEquals(0, new BigDecimal("4000").compareTo(medical.getBigDecimal("paybaseofemployee")));
        assertEquals(301L, pension.getLong("welfarepayer.id"));
        assertEquals("1", row("hcsi_basecaldet", 601).getString("writestatus"));
        assertEquals("2", row("hcsi_basecaldet", 602).getString("writestatus"));
        assertEquals("同时间段内，“养老保险”在社保档案：“F-101”中已参保，不可重复参保。", row("hcsi_basecaldet", 602).getString("failreason"));
        // Detail 607 is refused before writing, so it keeps writestatus "0".
        assertEquals("0", row("hcsi_basecaldet", 607).getString("writestatus"));
        assertEquals(3, row("hcsi_basecalrec", 501).getInt("writetotal"));
    }

    @Test
    public void multiAreaTypesSkipTheDuplicateCheckAndASingleFailureHasNoNumber() {
        String t33 = "{'id': 33, 'name': '补充医疗'}";
        // Type 33 is multi-area, so F101 and F102, which share employee 201, can both hold a base
        // for it over the same 2023 range. Both are saved, which makes nine rows.
        OperationResult saved = run("hcsi_sibase", "save", "[" + newBase(F101, t33, "'paybaseofemployee': 100, ", "2023-01-01", "2023-12-31")
                + "," + newBase(F102, t33, "'paybaseofemployee': 100, ", "2023-01-01", "2023-12-31") + "]");
        assertEquals(Collections.emptyList(), errors(saved));
        assertEquals(9, count("hcsi_sibase"));
        // When recalculate fails for one detail alone, the message has no detail-number prefix,
        // unlike the same failure for 602 in the four-detail run.
        OperationResult recalculated = run("hcsi_basecaldet", "recalculate", "602");
        assertEquals(Collections.singletonList("602: 社保档案在2026-01-01没有生效的参保基数。"), errors(recalculated));
    }
}
