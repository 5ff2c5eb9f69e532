package kd.fi.fr.business.helper;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Builds the results that the write-back tasks return to their callers.
 */
public final class OperationResultHelper {

    private OperationResultHelper() {
    }

    public static OperationResult buildSuccessOpResult(String msg) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage(msg);
        return result;
    }

    /** A failure with one error entry that keeps the error code and bill type with the message. */
    public static OperationResult buildFailedOpResult(String billType, String errorCode, String msg) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(msg);
        result.getAllErrorInfo().add(new OperateErrorInfo(errorCode, billType, msg));
        return result;
    }

    public static OperationResult buildFailedOpResults(String billType, String errorCode, String msg) {
        return buildFailedOpResult(billType, errorCode, msg);
    }
}
