// Stand-in for the SIT base platform's TruncationEnum: truncation codes to whole yuan.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TruncationEnum {

    HALF_UP("1", RoundingMode.HALF_UP),
    DOWN("2", RoundingMode.DOWN),
    UP("3", RoundingMode.UP);

    private final String code;
    private final RoundingMode mode;

    TruncationEnum(String code, RoundingMode mode) {
        this.code = code;
        this.mode = mode;
    }

    /** The value to whole yuan by the code's rounding; unchanged for an unknown code. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        for (TruncationEnum truncation : values()) {
            if (truncation.code.equals(code)) {
                return value.setScale(0, truncation.mode);
            }
        }
        return value;
    }
}
