/*
 * Detects conflicting insured bases. A base conflicts when, for the same employee and welfare
 * type, a base on a file with a different boid has a period that overlaps it. Types that allow
 * multiple areas are excluded. queryEmployeeSinSurBases collects each employee's current normal
 * files and their insured bases for the requested types. findConflict scans that collection for a
 * same-type base of another file whose period overlaps, and otherFile resolves that base's file.
 * The list overload checks a batch of files against their own bases; the single-file overload
 * checks one proposed period. Separate methods read truncation codes and per-type attribute
 * settings.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;

/**
 * 社保基数帮助类
 */
public final class SIBaseHelper {

    private static final String FILE = "hcsi_sinsurfile";
    private static final String SIBASE = "hcsi_sibase";

    private SIBaseHelper() {
    }

    /**
     * 各档案（按boid）的已参保基数与该人员其他档案同险种、期间重叠的已参保基数冲突：
     * {"hcsi_sibase": 冲突的基数, "hcsi_sinsurfile": 冲突的档案}；允许多地缴纳的险种不校验
     */
    public static Map<Long, Map<String, DynamicObject>> validateWelfareTypeInsuredFile(List<DynamicObject> files) {
        // The result is keyed by boid. Files without any conflict are absent from it.
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(16);
        if (files.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> fileByBoId = new HashMap<>(files.size());
        Set<Long> employeeIds = new HashSet<>(files.size());
        for (DynamicObject file : files) {
            // Files are indexed by boid, so if two versions of one file are passed, only the last
            // is kept.
            fileByBoId.put(file.getLong("boid"), file);
            employeeIds.add(file.getLong("employee.id"));
        }
        Set<Long> multiAreaTypeIds = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
        List<DynamicObject> ownBases = new ArrayList<>(16);
        Set<Long> typeIds = new HashSet<>(16);
        // Only the insured bases of the given files are checked. Bases of multi-area types are
        // dropped here, so their types are never queried.
        for (DynamicObject base : new HRBaseServiceHelper(SIBASE).load("id,sinsurfile,welfaretype,insured,startdate,enddate",
                new QFilter("sinsurfile", "in", fileByBoId.keySet()).and("insured", "=", Boolean.TRUE).toArray())) {
            if (!multiAreaTypeIds.contains(base.getLong("welfaretype.id"))) {
                ownBases.add(base);
                typeIds.add(base.getLong("welfaretype.id"));
            }
        }
        // A single query, built before the loop, covers every employee and type involved.
        Map<Long, Map<String, List<DynamicObject>>> employeeBases = queryEmployeeSinSurBases(employeeIds, typeIds);
        for (DynamicObject base : ownBases) {
            long boId = base.getLong("sinsurfile.id");
            DynamicObject file = fileByBoId.get(boId);
            // Only the first conflict per file is reported. Later bases of the same file are
            // skipped.
            if (result.containsKey(boId)) {
                continue;
            }
            DynamicObject other = findConflict(boId, file.getLong("employee.id"), base.getLong("welfaretype.id"),
                    base.getDate("startdate"), base.getDate("enddate"), employeeBases);
            if (other != null) {
                Map<String, DynamicObject> conflict = new HashMap<>(4);
                conflict.put(SIBASE, other);
                // The conflicting file is looked up among the employee's loaded files. If it is
                // not there, the base's own file reference is used.
                conflict.put(FILE, otherFile(other, employeeBases.get(file.getLong("employee.id"))));
                result.put(boId, conflict);
            }
        }
        return result;
    }

    /**
     * 该人员其他档案（不同boid）中同险种、期间与start~end重叠的已参保基数所在档案，没有则为null
     */
    public static DynamicObject validateWelfareTypeInsuredFile(DynamicObject file, long welfareTypeId, Date start, Date end,
                                                               Map<Long, Map<String, List<DynamicObject>>> employeeBases) {
        long employeeId = file.getLong("employee.id");
        // The value excluded as the own file is the passed file's id, compared with each base's
        // sinsurfile id.
        DynamicObject other = findConflict(file.getLong("id"), employeeId, welfareTypeId, start, end, employeeBases);
        return other == null ? null : otherFile(other, employeeBases.get(employeeId));
    }

    private static DynamicObject findConflict(long boId, long employeeId, long welfareTypeId, Date start, Date end,
                                              Map<Long, Map<String, List<DynamicObject>>> employeeBases) {
        Map<String, List<DynamicObject>> bases = employeeBases.get(employeeId);
        if (bases == null || bases.get(SIBASE) == null) {
            return null;
        }
        for (DynamicObject base : bases.get(SIBASE)) {
            Date baseStart = base.getDate("startdate");
            Date baseEnd = base.getDate("enddate");
            // Two periods overlap when the other base starts no later than end and start is no
            // later than the other base's end. A null end on either side counts as open-ended, and
            // bases without a start are skipped. start must be non-null whenever the other base
            // has an end date. Example: existing months 1 to 6 and new months 6 to 12 overlap,
            // because both ends are inclusive.
            if (base.getLong("sinsurfile.id") != boId && base.getLong("welfaretype.id") == welfareTypeId
                    && base.getBoolean("insured") && baseStart != null
                    && (end == null || !baseStart.after(end)) && (baseEnd == null || !start.after(baseEnd))) {
                return base;
            }
        }
        return null;
    }

    private static DynamicObject otherFile(DynamicObject base, Map<String, List<DynamicObject>> bases) {
        List<DynamicObject> files = bases.get(FILE);
        if (files != null) {
            for (DynamicObject file : files) {
                // Files are matched on boid, which is the key that bases use for their file.
                if (file.getLong("boid") == base.getLong("sinsurfile.id")) {
                    return file;
                }
            }
        }
        return base.getDynamicObject("sinsurfile");
    }

    /**
     * 失效日期默认值：系统最大日期
     */
    public static Date generateBsledDate() {
        // Returns the same value that SinsurFileServiceHelper.setSinSurFileDefaultValue writes for
        // an empty end date.
        return HRDateTimeUtils.getSysMaxDate();
    }

    /**
     * 人员 -> {"hcsi_sibase": 未废弃且正常缴纳档案中这些险种的已参保基数, "hcsi_sinsurfile": 这些档案}
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryEmployeeSinSurBases(Set<Long> employeeIds, Set<Long> welfareTypeIds) {
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        Map<Long, DynamicObject> fileByBoId = new HashMap<>(16);
        // 每个档案取当前版本（无当前版本标识时取生效日期最晚的版本）
        for (DynamicObject file : new HRBaseServiceHelper(FILE).load("id,boid,number,employee,sinsurstatus,iscurrentversion",
                new QFilter("employee", "in", employeeIds).and("status", "!=", "E").toArray(), "bsed asc")) {
            DynamicObject kept = fileByBoId.get(file.getLong("boid"));
            // A version flagged as current is never replaced by a later row. Example: for versions
            // A (not current), B (current) and C of one boid, B is kept.
            if (kept == null || !kept.getBoolean("iscurrentversion")) {
                fileByBoId.put(file.getLong("boid"), file);
            }
        }
        // The normal status filter runs after a version is chosen. A file whose chosen version is
        // not normal is therefore dropped, even if an older version was normal.
        fileByBoId.values().removeIf(file -> !"normal".equals(file.getString("sinsurstatus")));
        for (DynamicObject file : fileByBoId.values()) {
            // An employee appears in the result only with at least one kept file. Each employee
            // entry gets both lists from newBases.
            result.computeIfAbsent(file.getLong("employee.id"), k -> newBases()).get(FILE).add(file);
        }
        QFilter baseFilter = new QFilter("sinsurfile", "in", fileByBoId.keySet()).and("welfaretype", "in", welfareTypeIds)
                .and("insured", "=", Boolean.TRUE);
        for (DynamicObject base : new HRBaseServiceHelper(SIBASE).load("id,sinsurfile,welfaretype,insured,startdate,enddate",
                baseFilter.toArray())) {
            DynamicObject file = fileByBoId.get(base.getLong("sinsurfile.id"));
            // Bases are filtered to the kept files' boids, so these lookups find the file and the
            // employee entry created above.
            result.get(file.getLong("employee.id")).get(SIBASE).add(base);
        }
        return result;
    }

    private static Map<String, List<DynamicObject>> newBases() {
        Map<String, List<DynamicObject>> bases = new HashMap<>(4);
        bases.put(SIBASE, new ArrayList<>(10));
        bases.put(FILE, new ArrayList<>(4));
        return bases;
    }

    /**
     * 档案所属社保标准中该福利类型、险种属性的截位方式编码，没有则为null
     */
    public static String getTruncationCode(long welfareTypeId, Long attrId, long stdId, Map<Long, StdResultInfoDTO> stdInfo) {
        // Returns null when the standard is unknown or has no entries. Otherwise the first entry
        // whose welfare type and attribute both match, compared with QFilter.same, decides the
        // result.
        StdResultInfoDTO info = stdInfo.get(stdId);
        if (info == null || info.getEntries() == null) {
            return null;
        }
        for (Map<String, Object> entry : info.getEntries()) {
            if (QFilter.same(entry.get("welfaretype"), welfareTypeId) && QFilter.same(entry.get("insurancetypeattr"), attrId)) {
                Object truncation = entry.get("truncation");
                // The code is the string form of the entry value. A matching entry with no
                // truncation returns null without checking further entries.
                return truncation == null ? null : truncation.toString();
            }
        }
        return null;
    }

    /**
     * 福利类型 -> (险种属性 -> 是否在福利类型的险种参数设置中启用)，每个传入的键都有值
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Set<Long> welfareTypeIds, Collection<Long> attrIds) {
        // Every requested type starts with every attribute set to false. Types missing from the
        // database still appear in the result with all false.
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(welfareTypeIds.size());
        for (Long typeId : welfareTypeIds) {
            Map<Long, Boolean> enabled = new HashMap<>(attrIds.size());
            for (Long attrId : attrIds) {
                enabled.put(attrId, Boolean.FALSE);
            }
            result.put(typeId, enabled);
        }
        for (DynamicObject type : new HRBaseServiceHelper("sitbs_welfaretype").load("id,entryentity",
                new QFilter("id", "in", welfareTypeIds).toArray())) {
            Map<Long, Boolean> enabled = result.get(type.getLong("id"));
            for (DynamicObject entry : type.getDynamicObjectCollection("entryentity")) {
                long attrId = entry.getLong("insurancetypeattr.id");
                // Attributes that were not requested are ignored. An attribute that appears on
                // several rows is true if any of those rows is enabled.
                if (enabled.containsKey(attrId) && entry.getBoolean("enable")) {
                    enabled.put(attrId, Boolean.TRUE);
                }
            }
        }
        return result;
    }
}
