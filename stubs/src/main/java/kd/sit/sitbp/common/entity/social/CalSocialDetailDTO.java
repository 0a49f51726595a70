// Stand-in for the SIT base platform's CalSocialDetailDTO: one file version sent to the social insurance calculation.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long siFileVId;

    public CalSocialDetailDTO(Long siFileVId, Long welfarepayerId) {
        this.siFileVId = siFileVId;
    }

    public Long getSiFileVId() {
        return siFileVId;
    }
}
