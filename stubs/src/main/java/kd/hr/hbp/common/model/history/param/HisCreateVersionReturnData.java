// Stand-in for the HR base platform's HisCreateVersionReturnData: the rows a time-version save refused, with messages.
package kd.hr.hbp.common.model.history.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class HisCreateVersionReturnData {

    /** boid of each refused row → its message. */
    private final Map<Long, String> errorMsgByBoId = new LinkedHashMap<>();

    public Map<Long, String> getErrorMsgByBoId() {
        return errorMsgByBoId;
    }
}
