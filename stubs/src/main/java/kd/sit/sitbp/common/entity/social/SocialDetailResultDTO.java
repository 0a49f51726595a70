// Stand-in for the SIT base platform's SocialDetailResultDTO: the calculated amount of one insurance item.
package kd.sit.sitbp.common.entity.social;

import java.math.BigDecimal;

public class SocialDetailResultDTO {

    private final Long insuranceItemId;
    private final BigDecimal amountvalue;

    public SocialDetailResultDTO(Long insuranceItemId, BigDecimal amountvalue) {
        this.insuranceItemId = insuranceItemId;
        this.amountvalue = amountvalue;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public BigDecimal getAmountvalue() {
        return amountvalue;
    }
}
