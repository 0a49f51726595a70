/*
 * Carries one failed or not-needed repay calculation result. The file boid, period, item and
 * message are fixed at construction. The fail type and the employee, file version, payer and
 * standard version ids can be set afterwards. writeCalReportDetails copies every field into one
 * report row.
 */
package kd.sit.hcsi.business.declare.repay;

/**
 * 补缴计算失败（或无需补缴）信息
 */
public class RepayCalErrorInfo {

    /**
     * Unlike the key fields it is not final, so the fail type can be reassigned after creation.
     */
    private String failType;
    private final Long fileBoId;
    private final Long periodId;
    private final Long itemId;
    private final String message;
    /**
     * These four stay null until set, and their report columns are then written as null.
     */
    private Long employeeId;
    private Long fileVId;
    private Long welfarepayerId;
    private Long sinsurstdvId;

    public RepayCalErrorInfo(String failType, Long fileBoId, Long periodId, Long itemId, String message) {
        this.failType = failType;
        this.fileBoId = fileBoId;
        this.periodId = periodId;
        this.itemId = itemId;
        this.message = message;
    }

    public String getFailType() {
        return failType;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }

    public Long getFileBoId() {
        return fileBoId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getMessage() {
        return message;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getFileVId() {
        return fileVId;
    }

    public void setFileVId(Long fileVId) {
        this.fileVId = fileVId;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public void setWelfarepayerId(Long welfarepayerId) {
        this.welfarepayerId = welfarepayerId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public void setSinsurstdvId(Long sinsurstdvId) {
        this.sinsurstdvId = sinsurstdvId;
    }
}
