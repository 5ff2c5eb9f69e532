/*
 * Stand-in of the platform's error entry of an OperationResult.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String errorCode;
    private final String billType;
    private final String message;

    public OperateErrorInfo(String errorCode, String billType, String message) {
        this.errorCode = errorCode;
        this.billType = billType;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getBillType() {
        return billType;
    }

    public String getMessage() {
        return message;
    }
}
