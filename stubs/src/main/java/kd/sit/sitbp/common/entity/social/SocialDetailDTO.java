// Stand-in for the SIT base platform's SocialDetailDTO: the calculation result of one file version.
package kd.sit.sitbp.common.entity.social;

import java.util.List;

public class SocialDetailDTO {

    private Long sinsurfileId;
    private Long sinsurfilevId;
    private Long sinsurstdvId;
    /** "0" calculated, "1" failed. */
    private String calstatus;
    private String errorInfo;
    private List<SocialDetailResultDTO> resultList;

    public Long getSinsurfileId() {
        return sinsurfileId;
    }

    public void setSinsurfileId(Long sinsurfileId) {
        this.sinsurfileId = sinsurfileId;
    }

    public Long getSinsurfilevId() {
        return sinsurfilevId;
    }

    public void setSinsurfilevId(Long sinsurfilevId) {
        this.sinsurfilevId = sinsurfilevId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public void setSinsurstdvId(Long sinsurstdvId) {
        this.sinsurstdvId = sinsurstdvId;
    }

    public String getCalstatus() {
        return calstatus;
    }

    public void setCalstatus(String calstatus) {
        this.calstatus = calstatus;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<SocialDetailResultDTO> getResultList() {
        return resultList;
    }

    public void setResultList(List<SocialDetailResultDTO> resultList) {
        this.resultList = resultList;
    }
}
