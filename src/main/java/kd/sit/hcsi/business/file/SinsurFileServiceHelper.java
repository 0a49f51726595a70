/*
 * Helpers for social insurance file operations on the file entity and its base records, which are
 * linked through the file's boid. They collect base ids for selected files, mark related rows
 * audited, fill defaults, delete or discard files, and find files already used by details or
 * declaration persons. They also read employee relations and file fields. Several methods first
 * map version ids to boids with getBoIds, because bases, details and declaration rows are filtered
 * by boid. Each method uses its own HRBaseServiceHelper and keeps no state.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 社保档案服务帮助类
 */
public final class SinsurFileServiceHelper {

    private static final String FILE = "hcsi_sinsurfile";
    private static final String SIBASE = "hcsi_sibase";

    private SinsurFileServiceHelper() {
    }

    /**
     * 所选档案的关联数据主键，按实体分组（目前为社保基数），只含非空列表
     */
    public static Map<String, List<Long>> getFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        Set<Long> boIds = new HashSet<>(16);
        // Only the boids of the operated files are used, so the bases of every version of those
        // files are returned.
        for (DynamicObject file : args.getDataEntities()) {
            boIds.add(file.getLong("boid"));
        }
        List<Long> baseIds = new ArrayList<>(16);
        for (DynamicObject base : new HRBaseServiceHelper(SIBASE).query("id", new QFilter("sinsurfile", "in", boIds).toArray())) {
            baseIds.add(base.getLong("id"));
        }
        Map<String, List<Long>> pkIds = new HashMap<>(4);
        // An entity is added only when it has rows, so callers never receive an empty list.
        if (!baseIds.isEmpty()) {
            pkIds.put(SIBASE, baseIds);
        }
        return pkIds;
    }

    /**
     * 审核关联数据
     */
    public static void auditFileRelatedData(String entity, List<Long> pkIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] rows = helper.load("id,status", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject row : rows) {
            // Status "C" is written to every loaded row. Ids that are not found are skipped.
            row.set("status", "C");
        }
        helper.save(rows);
    }

    /**
     * 档案默认值
     */
    public static void setSinSurFileDefaultValue(DynamicObject[] files) {
        for (DynamicObject file : files) {
            // Only blank fields are filled: an empty end date becomes the system maximum date, an
            // empty insured status becomes normal, and an empty enable becomes 1. Values already
            // set are kept.
            if (file.getDate("bsled") == null) {
                file.set("bsled", HRDateTimeUtils.getSysMaxDate());
            }
            if (isEmpty(file.getString("sinsurstatus"))) {
                file.set("sinsurstatus", "normal");
            }
            if (isEmpty(file.getString("enable"))) {
                file.set("enable", "1");
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * 删除档案及其社保基数
     */
    public static void deleteFileAll(ArrayList<Long> fileIds) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(FILE);
        // Bases are deleted by the boids of the given ids before the file rows. The boids are read
        // while the files still exist.
        new HRBaseServiceHelper(SIBASE).deleteByFilter(new QFilter("sinsurfile", "in", getBoIds(fileHelper, fileIds).values()).toArray());
        fileHelper.delete(fileIds.toArray());
    }

    /**
     * 废弃档案
     */
    public static void abandonFile(ArrayList<Long> fileIds) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(FILE);
        // Discarding sets status E and enable 0 without deleting anything.
        // SIBaseHelper.queryEmployeeSinSurBases leaves out files with status E.
        DynamicObject[] files = fileHelper.load("id,status,enable", new QFilter("id", "in", fileIds).toArray());
        for (DynamicObject file : files) {
            file.set("status", "E");
            file.set("enable", "0");
        }
        fileHelper.save(files);
    }

    /**
     * 已有社保明细的档案ID
     */
    public static Set<Long> getAlreadyCalFileIds(List<Long> fileIds) {
        return getReferencedFileIds(fileIds, "hcsi_calperson", "sinsurfilev.boid");
    }

    /**
     * 已有申报名单的档案ID
     */
    public static Set<Long> getAlreadyDclFileIds(List<Long> fileIds) {
        return getReferencedFileIds(fileIds, "hcsi_dclperson", "sinsurfile");
    }

    private static Set<Long> getReferencedFileIds(List<Long> fileIds, String entity, String fileField) {
        // Example: ids 1 and 2 both have boid 9, and one row references 9. The result is {1, 2},
        // because every given version of a used file is reported.
        Map<Long, Long> boIdById = getBoIds(new HRBaseServiceHelper(FILE), fileIds);
        Set<Long> usedBoIds = new HashSet<>(16);
        for (DynamicObject row : new HRBaseServiceHelper(entity).query(fileField,
                new QFilter(fileField, "in", boIdById.values()).toArray())) {
            usedBoIds.add(row.getLong(fileField));
        }
        Set<Long> result = new HashSet<>(16);
        // The result holds version ids, not boids.
        boIdById.forEach((id, boId) -> {
            if (usedBoIds.contains(boId)) {
                result.add(id);
            }
        });
        return result;
    }

    private static Map<Long, Long> getBoIds(HRBaseServiceHelper fileHelper, List<Long> fileIds) {
        Map<Long, Long> boIdById = new HashMap<>(fileIds.size());
        for (DynamicObject file : fileHelper.query("id,boid", new QFilter("id", "in", fileIds).toArray())) {
            boIdById.put(file.getLong("id"), file.getLong("boid"));
        }
        return boIdById;
    }

    /**
     * 人员的雇佣信息，按开始日期升序
     */
    public static Map<Long, List<DynamicObject>> queryEmpEntRel(List<Long> employeeIds) {
        Map<Long, List<DynamicObject>> relsByEmployee = new LinkedHashMap<>(employeeIds.size());
        // The LinkedHashMap keeps employees in the order their first relation appears in the start
        // date sorted result. Each employee's list is in ascending start date order.
        for (DynamicObject rel : new HRBaseServiceHelper("hsbs_empentrel").load("id,employee,startdate",
                new QFilter("employee", "in", employeeIds).toArray(), "startdate asc")) {
            relsByEmployee.computeIfAbsent(rel.getLong("employee.id"), k -> new ArrayList<>(4)).add(rel);
        }
        return relsByEmployee;
    }

    /**
     * 按ID查询档案
     */
    public static DynamicObject[] queryFile(List<Long> fileIds) {
        return new HRBaseServiceHelper(FILE).load("id,boid,number,status,sinsurstatus", new QFilter("id", "in", fileIds).toArray());
    }

    /**
     * 基数的缴纳单位、员工为空时取档案上的值
     */
    public static void updateWelfarePayerAndEmployee(List<DynamicObject> bases) {
        for (DynamicObject base : bases) {
            // An id of 0 means the reference is empty. The value is then copied from the linked
            // file, which may itself be empty.
            if (base.getLong("welfarepayer.id") == 0L) {
                base.set("welfarepayer", base.getDynamicObject("sinsurfile.welfarepayer"));
            }
            if (base.getLong("employee.id") == 0L) {
                base.set("employee", base.getDynamicObject("sinsurfile.employee"));
            }
        }
    }
}
