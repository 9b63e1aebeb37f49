/*
 * Turns a GanttLogModel into one stored mpdm_gantt_log record, and each saveLog call writes a new
 * record at once.
 */
package kd.bd.mpdm.common.gantt.util;

import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 甘特图操作日志工具
 */
public class GanttLogUtils {
    private static final String LOG_ENTITY = "mpdm_gantt_log";

    /**
     * Saves the log as one mpdm_gantt_log record, with result "1" on success or "0" on failure, and
     * the current user and time.
     */
    public static void saveLog(GanttLogModel model) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("entitynumber", model.getEntityNumber());
        log.set("billno", model.getBillNo());
        log.set("billid", model.getBillId());
        log.set("org", model.getOrgId());
        log.set("billformid", model.getBillFormId());
        log.set("opnumber", model.getNumber());
        log.set("opname", model.getName());
        // The stored result comes from isSuccess and not from the raw value, so a model with a
        // null result is saved as "1".
        log.set("result", model.isSuccess() ? "1" : "0");
        log.set("failcause", model.getFailCause());
        // The creator is the current request user, and createtime is the moment of saving rather
        // than of the logged operation.
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
