// Stand-in for the social insurance calculation service (sitcs / SocInsuranceCalService): bases and amounts from the in-memory store.
package kd.sit.sitcs.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

public final class SocInsuranceCalService {

    private SocInsuranceCalService() {
    }

    /**
     * params: fileIds (file boids), welfarepayerId, startDate, sinsurtypeIds. Result: "data" file id →
     * welfare type id → {1010: employee base, 1020: company base} from the hcsi_sibase row effective on
     * startDate; "errMsg" JSON text (file id → message) for files with no base; "ruleId" the payer's
     * hcsi_basecalrule row id, if any.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> baseCalService(Map<String, Object> params) {
        List<Long> fileIds = (List<Long>) params.get("fileIds");
        List<Long> typeIds = (List<Long>) params.get("sinsurtypeIds");
        Date startDate = (Date) params.get("startDate");
        Map<Long, Map<Long, Map<Long, BigDecimal>>> data = new HashMap<>();
        Map<String, String> errors = new LinkedHashMap<>();
        for (Long fileId : fileIds) {
            Map<Long, Map<Long, BigDecimal>> bases = new HashMap<>();
            for (Long typeId : typeIds) {
                DynamicObject base = effectiveBase(fileId, typeId, startDate);
                if (base != null) {
                    Map<Long, BigDecimal> values = new HashMap<>();
                    values.put(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), base.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()));
                    values.put(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(), base.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()));
                    bases.put(typeId, values);
                }
            }
            if (bases.isEmpty()) {
                errors.put(String.valueOf(fileId), MessageFormat.format("社保档案在{0}没有生效的参保基数。",
                        new SimpleDateFormat("yyyy-MM-dd").format(startDate)));
            } else {
                data.put(fileId, bases);
            }
        }
        // In this stub the rule id is simply the first hcsi_basecalrule row for the payer; the
        // rule itself is never applied to the bases returned.
        DynamicObject[] rules = Store.load("hcsi_basecalrule", new QFilter("welfarepayer", "=", params.get("welfarepayerId")).toArray(), null);
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("errMsg", JSON.toJSONString(errors));
        result.put("ruleId", rules.length == 0 ? null : rules[0].getLong("id"));
        return result;
    }

    /**
     * params: recordId, batchId. Reads the batch, the pre-calculation config and the welfare type set
     * from SITAppCache.get(recordId); for each file version and each item its standard version rates
     * whose group is in the set: amount = the employee base effective at the period end × rate.
     */
    @SuppressWarnings("unchecked")
    public static List<SocialDetailDTO> calSocialInsuranceService(Map<String, Object> params) {
        ISITAppCache cache = SITAppCache.get((String) params.get("recordId"));
        CalTaskBatchDTO batch = (CalTaskBatchDTO) SerializationUtils.deSerializeFromBase64((String) cache.get((String) params.get("batchId")));
        Long taskId = batch.getSocialTaskId();
        PreCalCfgDTO cfg = (PreCalCfgDTO) SerializationUtils.deSerializeFromBase64((String) cache.get(String.valueOf(taskId)));
        Set<Long> welfareTypeIds = (Set<Long>) cache.get(MessageFormat.format("welfareTypeIdSet_{0}", taskId));
        Date periodEnd = batch.getPeriodEndDate();
        Map<Long, Long> groupByItem = new HashMap<>();
        for (DynamicObject item : Store.load("sitbs_insuranceitem", null, null)) {
            groupByItem.put(item.getLong("id"), item.getLong("group"));
        }
        List<SocialDetailDTO> results = new ArrayList<>();
        for (Map.Entry<Long, CalSocialDetailDTO> entry : batch.getInsuredFileBoIdDetailMap().entrySet()) {
            SocialDetailDTO dto = new SocialDetailDTO();
            dto.setSinsurfileId(entry.getKey());
            dto.setSinsurfilevId(entry.getValue().getSiFileVId());
            dto.setResultList(new ArrayList<>());
            Set<String> missing = new LinkedHashSet<>();
            DynamicObject file = Store.loadOne("hcsi_sinsurfile", entry.getValue().getSiFileVId());
            Long stdVersionId = file == null ? null : cfg.getStdVersionIdByBoId().get(file.getLong("sinsurstd.id"));
            dto.setSinsurstdvId(stdVersionId);
            Map<Long, BigDecimal> rates = stdVersionId == null ? null : cfg.getItemRatesByStdVersionId().get(stdVersionId);
            if (file == null) {
                dto.setErrorInfo("社保档案版本不存在。");
            } else if (rates == null) {
                dto.setErrorInfo("社保档案的社保标准在期间结束日没有生效的版本。");
            } else {
                long fileBoId = file.getLong("boid");
                for (Map.Entry<Long, BigDecimal> rate : rates.entrySet()) {
                    Long typeId = groupByItem.get(rate.getKey());
                    // An item is skipped without any error when its group is unknown, when the
                    // group is outside the task's welfare type set, or when that set is absent
                    // from the cache.
                    if (typeId == null || welfareTypeIds == null || !welfareTypeIds.contains(typeId)) {
                        continue;
                    }
                    DynamicObject base = effectiveBase(fileBoId, typeId, periodEnd);
                    BigDecimal employeeBase = base == null ? null : base.getBigDecimal(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
                    if (employeeBase == null) {
                        DynamicObject type = Store.loadOne("sitbs_welfaretype", typeId);
                        String name = type == null ? String.valueOf(typeId) : type.getString("name");
                        missing.add(name);
                        continue;
                    }
                    // In this stub every item, company items included, is the employee base times
                    // the rate, rounded half-up to cents; the company base and truncation codes
                    // play no part.
                    dto.getResultList().add(new SocialDetailResultDTO(rate.getKey(),
                            employeeBase.multiply(rate.getValue()).setScale(2, RoundingMode.HALF_UP)));
                }
                if (!missing.isEmpty()) {
                    dto.setErrorInfo(MessageFormat.format("社保档案“{0}”在期间结束日没有{1}的个人缴费基数。", file.getString("number"), String.join("、", missing)));
                }
            }
            // Items that were priced stay in the result list even when the status is "1" because
            // some welfare type had no employee base.
            dto.setCalstatus(dto.getErrorInfo() == null ? "0" : "1");
            results.add(dto);
        }
        return results;
    }

    /** The hcsi_sibase row of the file boid and welfare type with startdate <= date <= enddate (empty enddate open). */
    private static DynamicObject effectiveBase(Long fileBoId, Long welfareTypeId, Date date) {
        QFilter filter = new QFilter("sinsurfile", "=", fileBoId).and("welfaretype", "=", welfareTypeId);
        for (DynamicObject base : Store.load("hcsi_sibase", filter.toArray(), null)) {
            Date start = base.getDate("startdate");
            Date end = base.getDate("enddate");
            // The first row that covers the date wins, in load order; overlapping rows are not
            // checked.
            if (start != null && !start.after(date) && (end == null || !date.after(end))) {
                return base;
            }
        }
        return null;
    }
}
