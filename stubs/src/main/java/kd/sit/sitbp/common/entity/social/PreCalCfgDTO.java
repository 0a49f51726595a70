// Stand-in for the SIT base platform's PreCalCfgDTO: the standard versions in force and their item rates.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** standard boid → id of the sitbs_sinsurstd version in force. */
    private Map<Long, Long> stdVersionIdByBoId = new HashMap<>();
    /** standard version id → insurance item id → rate. */
    private Map<Long, Map<Long, BigDecimal>> itemRatesByStdVersionId = new HashMap<>();

    public PreCalCfgDTO() {
    }

    public Map<Long, Long> getStdVersionIdByBoId() {
        return stdVersionIdByBoId;
    }

    public void setStdVersionIdByBoId(Map<Long, Long> stdVersionIdByBoId) {
        this.stdVersionIdByBoId = stdVersionIdByBoId;
    }

    public Map<Long, Map<Long, BigDecimal>> getItemRatesByStdVersionId() {
        return itemRatesByStdVersionId;
    }

    public void setItemRatesByStdVersionId(Map<Long, Map<Long, BigDecimal>> itemRatesByStdVersionId) {
        this.itemRatesByStdVersionId = itemRatesByStdVersionId;
    }
}
