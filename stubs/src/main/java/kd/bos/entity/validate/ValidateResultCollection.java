// Stand-in for the host platform's ValidateResultCollection: the validators' errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    public int errorSize() {
        return errors.size();
    }
}
