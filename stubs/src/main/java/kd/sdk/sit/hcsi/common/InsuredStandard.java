// Stand-in for the SIT SDK's InsuredStandard: the precision of a welfare type's insurance items.
package kd.sdk.sit.hcsi.common;

public class InsuredStandard {

    private Integer scale;
    private Integer dataRound;

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    /** A BigDecimal rounding mode number (e.g. 4 = half up). */
    public Integer getDataRound() {
        return dataRound;
    }

    public void setDataRound(Integer dataRound) {
        this.dataRound = dataRound;
    }
}
