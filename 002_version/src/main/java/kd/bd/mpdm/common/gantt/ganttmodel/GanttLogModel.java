/*
 * Carries one gantt operation log. Entity, bill number, bill id and org are fixed when it is
 * built, and the form id, operation number and name, result and fail cause are set afterwards;
 * GanttLogUtils.saveLog reads all of them into a stored record.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

/**
 * @Description 甘特图操作日志: one operation on gantt bills. A log whose result is not "0" counts
 * as a success.
 */
public class GanttLogModel {
    private final String entityNumber;
    private final String billNo;
    private final Object billId;
    private final Object orgId;
    private String billFormId;
    private String number;
    private String name;
    private String result;
    private String failCause;

    public GanttLogModel(String entityNumber, String billNo, Object billId, Object orgId) {
        this.entityNumber = entityNumber;
        this.billNo = billNo;
        this.billId = billId;
        this.orgId = orgId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public Object getOrgId() {
        return orgId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailCause() {
        return failCause;
    }

    public void setFailCause(String failCause) {
        this.failCause = failCause;
    }

    public boolean isSuccess() {
        // Only the exact string "0" means failure, so a null result, "1" or any other value counts
        // as success, and a model whose result was never set reports success.
        return !"0".equals(result);
    }
}
