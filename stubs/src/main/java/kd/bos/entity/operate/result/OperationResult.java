/* Stand-in for the form platform: the outcome of an operation (success, saved/changed ids, message). */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Error texts of a failed operation. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String text) {
        errors.add(text);
        success = false;
    }
}
