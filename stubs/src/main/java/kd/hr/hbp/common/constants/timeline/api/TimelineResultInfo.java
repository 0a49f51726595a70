// Stand-in for the HR base platform's TimelineResultInfo: the rows a timeline change added or modified.
package kd.hr.hbp.common.constants.timeline.api;

import java.util.ArrayList;
import java.util.List;

public class TimelineResultInfo {

    private List<Long> idsOfModify = new ArrayList<>();
    private List<Long> idsOfAdd = new ArrayList<>();

    public List<Long> getIdsOfModify() {
        return idsOfModify;
    }

    public void setIdsOfModify(List<Long> idsOfModify) {
        this.idsOfModify = idsOfModify;
    }

    public List<Long> getIdsOfAdd() {
        return idsOfAdd;
    }
}
