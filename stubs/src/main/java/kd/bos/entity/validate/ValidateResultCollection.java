// Stand-in of the host platform's API: the validations of an operation; it succeeds with no errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public boolean isSuccess() {
        for (ValidateResult result : errors) {
            if (!result.getAllErrorInfo().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
