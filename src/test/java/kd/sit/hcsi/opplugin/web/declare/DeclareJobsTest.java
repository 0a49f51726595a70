/*
 * Drives the declaration person and record operations through run against one fixture, which
 * @Before reloads for every test, then checks the errors and the stored status values. DR-01 is
 * open, DR-02 is locked and DR-03 is discarded. Persons 11 and 13 of DR-01 are undeclared ("C")
 * and person 12 is declared ("A"). The last test submits rules instead of selecting stored rows.
 */
package kd.sit.hcsi.opplugin.web.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.hcsi.opplugin.JobTestSupport;

public class DeclareJobsTest extends JobTestSupport {

    @Before
    public void data() {
        store("{'hcsi_dclrecord': ["
                + "{'id': 1, 'number': 'DR-01', 'name': '一月申报', 'lockstatus': '0', 'dclstatus': 'C'},"
                + "{'id': 2, 'number': 'DR-02', 'name': '二月申报', 'lockstatus': '1', 'dclstatus': 'C'},"
                + "{'id': 3, 'number': 'DR-03', 'name': '三月申报', 'lockstatus': '0', 'dclstatus': 'D'}],"
                + "'hcsi_dclperson': ["
                + "{'id': 11, 'dclrecord': 1, 'dclstatus': 'C', 'sinsurfilev': {'id': 21, 'number': 'F-01'}},"
                + "{'id': 12, 'dclrecord': 1, 'dclstatus': 'A', 'sinsurfilev': {'id': 22, 'number': 'F-02'}},"
                + "{'id': 13, 'dclrecord': 1, 'dclstatus': 'C', 'sinsurfilev': {'id': 23, 'number': 'F-03'}}]}");
    }

    @Test
    public void markDeclaredSavesPersonsAndWritesBackTheRecord() {
        // dclRecordId=1 names the record to write back to. Person 12 is refused and person 11
        // becomes "A".
        OperationResult result = run("hcsi_dclperson", "donothing_mark_declare", "11,12", "dclRecordId=1");
        assertEquals(Collections.singletonList("12: 档案“F-02”已申报，不能标识申报。"), errors(result));
        assertEquals("A", row("hcsi_dclperson", 11).getString("dclstatus"));
        // DR-01 stays "C" while 13 is still "C". It turns "A" only after 13 is marked too, when
        // all three persons are "A".
        assertEquals("C", row("hcsi_dclrecord", 1).getString("dclstatus"));
        run("hcsi_dclperson", "donothing_mark_declare", "13", "dclRecordId=1");
        assertEquals("A", row("hcsi_dclrecord", 1).getString("dclstatus"));
    }

    @Test
    public void cancelDeclaredSavesPersonsAmongPersons() {
        // Only 12 is declared, so 11 is refused and 12 goes back to "C". DR-01, already "C", stays
        // "C".
        OperationResult result = run("hcsi_dclperson", "donothing_undeclare", "11,12", "dclRecordId=1");
        assertEquals(Collections.singletonList("11: 档案“F-01”未申报，不能取消申报。"), errors(result));
        assertEquals("C", row("hcsi_dclperson", 12).getString("dclstatus"));
        // Cancelling leaves all three records in place.
        assertEquals(3, count("hcsi_dclrecord"));
        assertEquals("C", row("hcsi_dclrecord", 1).getString("dclstatus"));
    }

    @Test
    public void lockRefusesLockedAndDiscardedRecords() {
        // Each record fails at most one check, and errors are reported in id order; only DR-01
        // becomes locked.
        OperationResult result = run("hcsi_dclrecord", "donothing_lock", "1,2,3");
        assertEquals(Arrays.asList("2: 申报记录“DR-02”已锁定，不能重复锁定。", "3: 申报记录“DR-03”已废弃，不能锁定。"), errors(result));
        assertEquals("1", row("hcsi_dclrecord", 1).getString("lockstatus"));
        assertEquals("0", row("hcsi_dclrecord", 3).getString("lockstatus"));
    }

    @Test
    public void unlockRefusesAnUnlockedRecord() {
        // DR-01 is refused because it is unlocked, and DR-02's lockstatus drops to "0".
        OperationResult result = run("hcsi_dclrecord", "donothing_unlock", "1,2");
        assertEquals(Collections.singletonList("1: 申报记录“DR-01”未锁定，不能解锁。"), errors(result));
        assertEquals("0", row("hcsi_dclrecord", 2).getString("lockstatus"));
    }

    @Test
    public void discardRenamesTheRecordAndRefusesLockedOrDiscardedOnes() {
        // Only DR-01 is discarded: its status turns "D" and its name gets the suffix （已废弃）, while
        // the refused DR-02 keeps its name.
        OperationResult result = run("hcsi_dclrecord", "donothing_discard", "1,2,3");
        assertEquals(Arrays.asList("2: 申报记录“DR-02”已锁定，不能废弃。", "3: 申报记录“DR-03”已废弃，不能重复废弃。"), errors(result));
        assertEquals("D", row("hcsi_dclrecord", 1).getString("dclstatus"));
        assertEquals("一月申报（已废弃）", row("hcsi_dclrecord", 1).getString("name"));
        assertEquals("二月申报", row("hcsi_dclrecord", 2).getString("name"));
    }

    @Test
    public void saveRuleChecksWelfareTypesAndRepeatedBusinessNames() {
        // R-01 is valid: its welfare-type row has a type and its two names differ. R-02 ticks
        // haswelfaretype on row 1 without any types, and R-03 repeats 增员.
        OperationResult result = run("hcsi_dclrule", "save", "["
                + "{'number': 'R-01', 'entryentity': [{'dclbusinessname': '增员', 'haswelfaretype': true,"
                + " 'welfaretypemul': [{'fbasedataid': {'id': 31}, 'fbasedataid_id': 31}]}, {'dclbusinessname': '减员'}]},"
                + "{'number': 'R-02', 'entryentity': [{'dclbusinessname': '增员', 'haswelfaretype': true}]},"
                + "{'number': 'R-03', 'entryentity': [{'dclbusinessname': '增员'}, {'dclbusinessname': '增员'}]}]");
        assertEquals(Arrays.asList("null: 分录第1行已勾选“含险种”，请填写险种。", "null: 申报业务名称“增员”重复，只能出现在一行分录中。"),
                errors(result));
        // The result reports failure even though R-01 was saved, as the single stored rule shows.
        assertFalse(result.isSuccess());
        assertEquals(1, count("hcsi_dclrule"));
        assertEquals("R-01", Store.rows("hcsi_dclrule").get(0).getString("number"));
    }
}
