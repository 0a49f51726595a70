/*
 * Carries the ids used to pre-calculate one file version. The version and payer ids are fixed when
 * the object is built, so their getters never return null; the standard-version id stays null
 * until setSinsurstdvId is called.
 */
package kd.sit.hcsi.common.vo;

/**
 * 预计算档案信息：档案版本、缴纳单位及社保标准版本
 */
public class SiPreCalFileVo {

    private final Long siFileVId;
    private final Long welfarepayerId;
    private Long sinsurstdvId;

    public SiPreCalFileVo(long siFileVId, long boid, long welfarepayerId, long welfarepayertheoryId) {
        this.siFileVId = siFileVId;
        this.welfarepayerId = welfarepayerId;
    }

    public Long getSiFileVId() {
        return siFileVId;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public void setSinsurstdvId(Long sinsurstdvId) {
        this.sinsurstdvId = sinsurstdvId;
    }
}
