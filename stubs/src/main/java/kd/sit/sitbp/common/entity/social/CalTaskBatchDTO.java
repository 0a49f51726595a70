// Stand-in for the SIT base platform's CalTaskBatchDTO: one batch of the social insurance calculation.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CalTaskBatchDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long socialTaskId;
    private String batchId;
    private Long insuredPeriodId;
    private Date periodEndDate;
    private String calType;
    /** file boid → the file version to calculate. */
    private Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap;

    public Long getSocialTaskId() {
        return socialTaskId;
    }

    public void setSocialTaskId(Long socialTaskId) {
        this.socialTaskId = socialTaskId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setInsuredPeriodId(Long insuredPeriodId) {
        this.insuredPeriodId = insuredPeriodId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileBoIdDetailMap() {
        return insuredFileBoIdDetailMap;
    }

    public void setInsuredFileBoIdDetailMap(Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap) {
        this.insuredFileBoIdDetailMap = insuredFileBoIdDetailMap;
    }
}
