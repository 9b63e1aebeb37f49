/*
 * Gathers the messages of all errors in the validate results of an operation result into one
 * string, each followed by a newline; MPDMMftGenStocksUtils.getErrByRes passes conversion results
 * here.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

/**
 * 订单操作工具
 */
public class OrderOpUtils {
    /**
     * 操作失败信息: the error messages of an operation result, one a line.
     */
    public static String getErrDetail(OperationResult result) {
        StringBuilder errors = new StringBuilder();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo error : validateResult.getAllErrorInfo()) {
                errors.append(error.getMessage()).append("\n");
            }
        }
        // An empty string when no validate error is held.
        return errors.toString();
    }
}
