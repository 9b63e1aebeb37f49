// Stand-in of the host platform's API: the result of an operation, its bill numbers and validations.
package kd.bos.entity.operate.result;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.isSuccess();
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds one error, as a validation of its own. */
    public void addError(String message) {
        ValidateResult result = new ValidateResult();
        result.getAllErrorInfo().add(new OperateErrorInfo(message));
        validateResult.getValidateErrors().add(result);
    }
}
