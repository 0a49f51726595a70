package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * 预计算档案信息：档案版本、档案boid、缴纳单位、理论缴纳单位及社保标准版本
 */
public class SiPreCalFileVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long siFileVId;
    private final Long boid;
    private final Long welfarepayerId;
    private final Long welfarepayertheoryId;
    private Long sinsurstdvId;

    public SiPreCalFileVo(long siFileVId, long boid, long welfarepayerId, long welfarepayertheoryId) {
        this.siFileVId = siFileVId;
        this.boid = boid;
        this.welfarepayerId = welfarepayerId;
        this.welfarepayertheoryId = welfarepayertheoryId;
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
