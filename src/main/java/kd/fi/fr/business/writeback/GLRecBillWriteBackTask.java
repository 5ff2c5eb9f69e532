/*
 * Applies write-backs for general-ledger receipt bills ("fr_glreim_recbill") from a list of
 * parameter rows, each naming the target document, the bill to update, an amount and an operation.
 * writeBackRecAmount first validates every row, then merges rows per bill by summing their
 * amounts, then dispatches on the operation. A submit check only reads bill status and the amount
 * still to be received. Submit, unsubmit, receive and cancel-receive shift amounts between fields
 * under a per-bill distributed lock and record the triggering target document in the
 * "caswritebackentry" collection. Receive operations also append or remove receipt bill numbers on
 * the bill.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.constant.EntityField;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

public class GLRecBillWriteBackTask {

    private static final Log log = LogFactory.getLog(GLRecBillWriteBackTask.class);
    private static final String Cas_Recbill = "cas_recbill";
    private static final String Cas_Claimbill = "cas_claimbill";
    private List<Map<String, Object>> params = null;
    /**
     * One map per distinct corebillid, built by mergeParams; the maps are the same objects as in
     * params, not copies.
     */
    private List<Map<String, Object>> paramsMerge = new ArrayList<>();
    /**
     * This and the following instance fields are overwritten on every row in parseParams. Every row
     * must carry the same operation; casBillId and casBillType are set again from each bill's own
     * rows when its write-back entries are recorded.
     */
    private String coreBillType = null;
    private Long casBillId = null;
    private String casBillType = null;
    private Long casEntryPk = null;
    private String operation = null;
    private static final String CAS_WRITEBACK_ENTRY = "caswritebackentry";
    private String targetBillNO = null;
    /**
     * Passed to every tryLock call in the submit and receive paths.
     */
    private static final Long DLOCK_EXPIRED_TIME = 30000L;

    public GLRecBillWriteBackTask(List<Map<String, Object>> params) {

        this.params = params;
    }

    /**
     * Returns null when the operation matches none of the five handled values, because opResult is
     * only assigned inside the branches.
     */
    public OperationResult writeBackRecAmount() {

        boolean parseResult = parseParams();
        OperationResult opResult = null; //return value
        if (!parseResult) {
            opResult = OperationResultHelper.buildFailedOpResult(coreBillType, "fi.fr.GLPayBillWriteBack_1",
                    ResManager.loadResFormat("接口入参解析异常。", "GLRecBillWriteBackTask_0", "fi-fr-business",
                            new Object[] {}));
            return opResult;
        }
        // Must follow a successful parse, since mergeParams and all handlers assume every row has
        // a non-null corebillid and amount.
        mergeParams();

        if (WriteBackOperateEnum.SUBMITVALIDATE.getValue().equals(operation)) {
            opResult = submitValidate();
        } else if (WriteBackOperateEnum.SUBMIT.getValue().equals(operation) || WriteBackOperateEnum.UNSUBMIT.getValue()
                .equals(operation)) {
            opResult = submitOrUnSubmit();
        } else if (WriteBackOperateEnum.RECEIVE.getValue().equals(operation) || WriteBackOperateEnum.CANCELRECEIVE.getValue()
                .equals(operation)) {
            opResult = receiveOrCancelReceive();
        }
        return opResult;
    }

    /**
     * Checks every row rather than stopping at the first bad one, so the log lists all problems
     * with their row index; the method returns false if any row failed.
     */
    private boolean parseParams() {

        if (params == null || params.size() == 0) {
            log.error(new StringBuilder().append(GLRecBillWriteBackTask.class).append("exception: ")
                    .append("params =").append(params).toString());
            return false;
        }
        boolean validateResult = true;
        StringBuilder sb = new StringBuilder(GLRecBillWriteBackTask.class.getSimpleName());
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            // A missing targetpk or targetentrypk becomes 0 instead of failing validation.
            casBillId = param.get("targetpk") == null ? Long.valueOf("0") : (Long) param.get("targetpk");
            casEntryPk = param.get("targetentrypk") == null ? Long.valueOf("0") : (Long) param.get("targetentrypk");
            casBillType = (String) param.get("targetbilltype");
            coreBillType = (String) param.get("corebilltype");
            Long coreBillId = (Long) param.get("corebillid");
            String coreBillNo = (String) param.get("corebillno");
            operation = (String) param.get("operation");
            // 目标单据类型如果是cas_recbill为收款单时, 目标单据编码不能为空
            targetBillNO = (String) param.get("targetbillno");

            StringBuilder sbSub = new StringBuilder();
            if (StringUtils.isEmpty(casBillType)) {
                sbSub.append(" casBillType = ").append(casBillType).append(';');
                validateResult = false;
            } else if (casBillType.equals(Cas_Recbill) && StringUtils.isEmpty(targetBillNO)) {
                sbSub.append(" targetBillNO = ").append(targetBillNO).append(';');
                validateResult = false;
            }
            if (StringUtils.isEmpty(coreBillType)) {
                sbSub.append(" coreBillType = ").append(coreBillType).append(';');
                validateResult = false;
            } else if (!"fr_glreim_recbill".equalsIgnoreCase(coreBillType)) {
                sbSub.append(" the value of paramter coreBillType is wrong, coreBillType = ").append(coreBillType).append(';');
                validateResult = false;
            }
            if (coreBillId == null || coreBillId == 0) {
                sbSub.append(" coreBillId = ").append(coreBillId).append(';');
                validateResult = false;
            }
            if (StringUtils.isEmpty(coreBillNo)) {
                sbSub.append(" coreBillNo = ").append(coreBillNo).append(';');
                validateResult = false;
            }
            if (StringUtils.isEmpty(operation)) {
                sbSub.append(" operation = ").append(operation).append(';');
                validateResult = false;
            } else if (!operation.equals(params.get(0).get("operation"))) {
                sbSub.append(" operation = ").append(operation).append(';');
                validateResult = false;
            }
            // Rows with no problem add nothing, so a fully valid list leaves sb holding only the
            // class name.
            if (sbSub.length() > 0) {
                sb.append("entryRowIndex: ").append(i).append(',').append(sbSub);
            }
        }
        if (!validateResult) {
            log.error(new StringBuilder("接口参数解析异常：").append(sb).toString());
        }
        return validateResult;
    }

    /**
     * Groups rows by corebillid and keeps the first row of each group, adding later amounts into
     * it. Example: rows (id 1, 10), (id 2, 5), (id 1, 3) give two merged rows (id 1, 13) and (id
     * 2, 5). The first row's map in params also ends up holding 13.
     */
    private void mergeParams() {

        for (int i = 0; i < params.size(); i++) {
            Long coreBillId = (Long) params.get(i).get("corebillid");
            int flag = 0;
            for (int j = 0; j < paramsMerge.size(); j++) {
                Long coreBillId_ = (Long) paramsMerge.get(j).get("corebillid");
                // Ids in paramsMerge are already unique, so at most one j matches even without a
                // break.
                if (coreBillId.equals(coreBillId_)) {
                    BigDecimal amountSum = ((BigDecimal) params.get(i).get("amount"))
                            .add((BigDecimal) paramsMerge.get(j).get("amount"));
                    paramsMerge.get(j).put("amount", amountSum);
                    flag = 1;
                }
            }
            if (flag == 0) {
                paramsMerge.add(params.get(i));
            }
        }
    }

    /**
     * Read-only check that each merged bill is in the pass status and that its summed amount does
     * not exceed "castorecamount". Example: castorecamount 100 with rows of 60 and 50 merges to
     * 110, so the check fails.
     */
    private OperationResult submitValidate() {
        boolean amtFlag = true;
        boolean statusFlag = true;
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> param : paramsMerge) {
            Long recBillId = (Long) param.get("corebillid");
            BigDecimal amount = (BigDecimal) param.get("amount");
            QFilter qFilter = new QFilter("id", "=", recBillId);
            DynamicObject recDyo = QueryServiceHelper.queryOne("fr_glreim_recbill",
                    EntityField.buildSelectField(new String[] {"castorecamount", "billno", "billstatus"}), new QFilter[] {qFilter});
            BigDecimal casToRecAmount = recDyo.getBigDecimal("castorecamount");
            String billStatus = recDyo.getString("billstatus");
            String billNo = recDyo.getString("billno");
            if (!BillStatusEnum.PASS_STATUS.getType().equals(billStatus)) {
                statusFlag = false;
                // A bill number is appended once per failed check, so a bill failing both checks
                // appears twice in the message.
                sb.append(billNo).append(',');
            }
            if (amount.compareTo(casToRecAmount) > 0) { // 金额大于待收款金额时, false
                amtFlag = false;
                sb.append(billNo).append(',');
            }
        }
        // The status failure is reported first, even when an amount check also failed.
        if (!statusFlag) {
            return OperationResultHelper.buildFailedOpResults(coreBillType, "GLRecBillWriteBackTask_5",
                    sb.append(ResManager.loadKDString("关联核心单据总账收款报账单不是审核通过状态，不允许提交。", "GLRecBillWriteBackTask_5", "fi-fr-business",
                            new Object[] {})).toString());
        }
        if (!amtFlag) {
            // The amount failure message depends on the target type; for any other type the method
            // falls through to the success result.
            if (Cas_Recbill.equals(casBillType)) {
                return OperationResultHelper.buildFailedOpResults(coreBillType, "GLRecBillWriteBackTask_8",
                        sb.append(ResManager.loadKDString("关联核心单据总账收款报账单的收款明细，所收款的金额合计大于总账收款报账单待收款金额，不允许提交。", "GLRecBillWriteBackTask_8", "fi-fr-business",
                                new Object[]{})).toString());
            } else if (Cas_Claimbill.equals(casBillType)) {
                return OperationResultHelper.buildFailedOpResults(coreBillType, "GLRecBillWriteBackTask_6",
                        sb.append(ResManager.loadKDString("关联核心单据总账收款报账单的认领明细，所认领的金额合计大于总账收款报账单待收款金额，不允许提交。", "GLRecBillWriteBackTask_6", "fi-fr-business",
                                new Object[]{})).toString());
            }
        }
        return OperationResultHelper.buildSuccessOpResult(
                ResManager.loadKDString("提交校验通过", "GLRecBillWriteBackTask_7", "fi-fr-business", new Object[] {}));
    }

    /**
     * For each merged bill: adds the amount to "claimamount", takes it from "castorecamount",
     * refreshes the write-back entry, and saves. Example: claimamount 100, castorecamount 400,
     * amount 50 give 150 and 350. Submit and unsubmit run the same arithmetic, so the direction
     * comes only from the sign of the supplied amount.
     */
    private OperationResult submitOrUnSubmit() {
        Object[] operationResult = null;
        for (Map<String, Object> param : paramsMerge) {
            Long recBillId = (Long) param.get("corebillid");
            BigDecimal amount = (BigDecimal) param.get("amount");
            // DLock.create的入参为分布式锁的全局唯一id
            String lockKey = GLRecBillWriteBackTask.genLockKey(recBillId, ".writeBackRecAmount.");
            DLock dLock = null;
            try {
                dLock = DLock.create(lockKey, "submitOrUnSubmit lock, recBillId:" + recBillId);
                // A false result is turned into a KDBizException, which the catch below logs with
                // the lock info and rethrows to the caller.
                boolean hasLock = dLock.tryLock(DLOCK_EXPIRED_TIME);
                if (hasLock) {
                    DynamicObject recDyo = BusinessDataServiceHelper.loadSingle(recBillId, "fr_glreim_recbill");
                    DynamicObjectCollection casWritebackEntry = recDyo.getDynamicObjectCollection(CAS_WRITEBACK_ENTRY);
                    BigDecimal claimAmount = (BigDecimal) recDyo.get("claimamount");
                    BigDecimal casToRecAmount = (BigDecimal) recDyo.get("castorecamount");
                    recDyo.set("claimamount", claimAmount.add(amount));
                    recDyo.set("castorecamount", casToRecAmount.subtract(amount));
                    this.setCasWriteBackEntry(casWritebackEntry, recBillId);
                    // Overwritten on each pass, so only the last bill's save result reaches
                    // afterSaveData.
                    operationResult = SaveServiceHelper.save(new DynamicObject[] {recDyo});
                } else {
                    throw new KDBizException("submitOrUnSubmit get lock failed, recBillId:" + recBillId);
                }

            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("GLRecBillWriteBackTask submitOrUnSubmit occur exception, e:" + ExceptionUtils.getFullStackTrace(e)
                            + "------lock info:" + DLock.getLockInfo(lockKey));
                }
                throw e;
            } finally {
                try {
                    if (dLock != null) {
                        dLock.unlock();
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("GLRecBillWriteBackTask submitOrUnSubmit unlock occur exception, e:"
                                + ExceptionUtils.getFullStackTrace(e) + "------lock info:" + DLock.getLockInfo(lockKey));
                    }
                }
            }
        }
        return afterSaveData(operationResult);
    }

    /**
     * 生成锁key, 如: kd.fi.fr.business.writeback.GLRecBillWriteBackTask.writeBackRecAmount.recBillId
     * 提交和接收都会修改claimamount, 所以同一单据共用一个锁key
     *
     * @param billId 单据ID,
     * @param method, 方法名, 加点前后缀
     */
    private static String genLockKey(Long billId, String method) {

        StringBuilder key = new StringBuilder("kd.fi.fr.business.writeback.GLRecBillWriteBackTask");
        key.append(method).append(billId);
        return key.toString();
    }

    /**
     * For each merged bill: adds the amount to "casrecamount", takes it from "claimamount",
     * records the write-back entry, and saves together with the bill-number write-back. All bills
     * share one new transaction, and each bill's lock is held until it closes. Example:
     * casrecamount 0, claimamount 150, amount 50 give 50 and 100.
     */
    private OperationResult receiveOrCancelReceive() {
        Object[] operationResult = null;
        Map<String, DLock> dLocks = new LinkedHashMap<>();
        // Opens a separate transaction so that the saves and the bill-number updates of all bills
        // commit or roll back together, independent of any transaction around the caller.
        try (TXHandle h = TX.requiresNew()) {
            for (Map<String, Object> param : paramsMerge) {
                Long recBillId = (Long) param.get("corebillid");
                BigDecimal amount = (BigDecimal) param.get("amount");
                // DLock.create的入参为分布式锁的全局唯一id
                String lockKey = GLRecBillWriteBackTask.genLockKey(recBillId, ".writeBackRecAmount.");
                casBillId = param.get("targetpk") == null ? Long.valueOf("0") : (Long) param.get("targetpk");
                casBillType = (String) param.get("targetbilltype");
                DLock dLock = null;
                try {
                    dLock = DLock.create(lockKey, "receiveOrCancelReceive lock, recBillId:" + recBillId);
                    dLocks.put(lockKey, dLock);
                    boolean hasLock = dLock.tryLock(DLOCK_EXPIRED_TIME);
                    if (hasLock) {
                        DynamicObject recDyo = BusinessDataServiceHelper.loadSingle(recBillId, "fr_glreim_recbill");
                        DynamicObjectCollection casWritebackEntry = recDyo.getDynamicObjectCollection(CAS_WRITEBACK_ENTRY);
                        // The row added here matches the current target id, type and operation, so
                        // setCasWriteBackEntry removes it again and adds its own; the bill ends up
                        // with one row for that combination.
                        DynamicObject entryData = casWritebackEntry.addNew();
                        BigDecimal casRecAmount = (BigDecimal) recDyo.get("casrecamount");
                        BigDecimal claimAmount = (BigDecimal) recDyo.get("claimamount");
                        recDyo.set("casrecamount", casRecAmount.add(amount));
                        recDyo.set("claimamount", claimAmount.subtract(amount));
                        entryData.set("writebackbillid", casBillId);
                        entryData.set("writebackbill", casBillType);
                        entryData.set("writebackop", operation);
                        entryData.set("writebacktime", new Date());
                        this.setCasWriteBackEntry(casWritebackEntry, recBillId);
                        try {
                            operationResult = SaveServiceHelper.save(new DynamicObject[]{recDyo});
                            // Runs inside the per-bill loop but covers the bill numbers for every
                            // bill in params, so with several bills the same numbers are written
                            // again on each pass.
                            writeBackRecBillNOs();
                        } catch (Exception ex) {
                            h.markRollback();
                            log.error("GLRecBillWriteBackTask receiveOrCancelReceive occur exception:" + ExceptionUtils.getFullStackTrace(ex));
                            // Returns a failure result at once, so bills later in the loop are not
                            // processed; the bills before are rolled back with this one, and the
                            // locks taken are released in the finally block.
                            return afterSaveData(null);
                        }
                    } else {
                        throw new KDBizException("receiveOrCancelReceive get lock failed, recBillId:" + recBillId);
                    }

                } catch (Exception e) {
                    h.markRollback();
                    if (log.isErrorEnabled()) {
                        log.error("GLRecBillWriteBackTask receiveOrCancelReceive occur exception, e:" + ExceptionUtils.getFullStackTrace(e)
                                + "------lock info:" + DLock.getLockInfo(lockKey));
                    }
                    throw e;
                }
            }
        } finally {
            for (Map.Entry<String, DLock> lock : dLocks.entrySet()) {
                try {
                    lock.getValue().unlock();
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("GLRecBillWriteBackTask receiveOrCancelReceive unlock occur exception, e:"
                                + ExceptionUtils.getFullStackTrace(e) + "------lock info:" + DLock.getLockInfo(lock.getKey()));
                    }
                }
            }
        }
        return afterSaveData(operationResult);
    }

    // 将收款单编码反写到总账收款报账单
    private void writeBackRecBillNOs() {

        Map<Long, Set<String>> glRecBillWbNOsMap = genGLRecBillWbNOsMap();
        for (Map.Entry<Long, Set<String>> entry : glRecBillWbNOsMap.entrySet()) {
            Long glBillId = entry.getKey();
            Set<String> recBillNOs = entry.getValue();
            // 接收时追加收款单编码, 取消接收时移除收款单编码
            if (WriteBackOperateEnum.RECEIVE.getValue().equals(operation)) {
                GLRecBillHelper.writeBackRecBillNOs(glBillId, recBillNOs, "append");
            } else if (WriteBackOperateEnum.CANCELRECEIVE.getValue().equals(operation)) {
                GLRecBillHelper.writeBackRecBillNOs(glBillId, recBillNOs, "remove");
            }
        }
    }

    // 生成一个map 存储GLRecBillId和其对应的要反写的收款单编码
    private Map<Long, Set<String>> genGLRecBillWbNOsMap() {

        Map<Long, Set<String>> glRecBillWbNOsMap = new HashMap<>(16);
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            String targetBillType = (String) param.get("targetbilltype");
            String targetBillNO = (String) param.get("targetbillno");
            Long coreBillId = (Long) param.get("corebillid");
            // 收款单
            if (Cas_Recbill.equals(targetBillType)) {
                if (!glRecBillWbNOsMap.containsKey(coreBillId)) {
                    glRecBillWbNOsMap.put(coreBillId, new HashSet<>());
                }
                glRecBillWbNOsMap.get(coreBillId).add(targetBillNO);
            }
        }
        log.info("kd.fi.fr.business.writeback.GLRecBillWriteBackTask genGLRecBillWbNOsMap, glRecBillWbNOsMap:" + glRecBillWbNOsMap);
        return glRecBillWbNOsMap;
    }

    /**
     * A null or empty save result means failure; either message has the operation substituted for
     * %s.
     */
    private OperationResult afterSaveData(Object[] saveResult) {

        if (saveResult == null || saveResult.length <= 0) {
            String msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLRecBillWriteBackTask_4", "fi-fr-business", new Object[] {}),
                    operation);
            return OperationResultHelper.buildFailedOpResult(coreBillType, "fi.fr.GLRecBillWriteBack_3", msg);
        }
        return OperationResultHelper.buildSuccessOpResult(
                String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLRecBillWriteBackTask_3", "fi-fr-business", new Object[] {}),
                        operation));
    }

    /**
     * True when the first merged bill already has a write-back row for the current target id,
     * target type and operation; only that first row is checked.
     */
    private boolean hasWritedBack() {

        Map<String, Object> param = paramsMerge.get(0);
        Long recBillId = (Long) param.get("corebillid");
        QFilter qFilter1 = new QFilter("id", "=", recBillId);
        QFilter qFilter2 = new QFilter(CAS_WRITEBACK_ENTRY + '.' + "writebackbillid", "=",
                casBillId);
        QFilter qFilter3 = new QFilter(CAS_WRITEBACK_ENTRY + '.' + "writebackbill", "=",
                casBillType);
        QFilter qFilter4 = new QFilter(CAS_WRITEBACK_ENTRY + '.' + "writebackop", "=", operation);
        return QueryServiceHelper.exists("fr_glreim_recbill", new QFilter[] {qFilter1, qFilter2, qFilter3, qFilter4});
    }

    /**
     * For each parameter row of the bill, drops every row matching that row's target id and type
     * and the operation, then appends one fresh row stamped with the current time. A repeated
     * write-back therefore refreshes the time instead of adding a duplicate, and rows for other
     * targets or operations are kept.
     */
    private void setCasWriteBackEntry(DynamicObjectCollection casWritebackEntry, Long recBillId) {

        for (Map<String, Object> param : params) {
            if (!recBillId.equals(param.get("corebillid"))) {
                continue;
            }
            casBillId = param.get("targetpk") == null ? Long.valueOf("0") : (Long) param.get("targetpk");
            casBillType = (String) param.get("targetbilltype");
            Iterator<DynamicObject> iterator = casWritebackEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyo = iterator.next();
                if (!casBillId.equals(dyo.getLong("writebackbillid")) || !casBillType.equals(dyo.getString("writebackbill"))
                        || !operation.equals(dyo.getString("writebackop"))) {
                    continue;
                }
                // Removing through the iterator avoids a concurrent-modification error while walking
                // the collection.
                iterator.remove();
            }
            DynamicObject entryData = casWritebackEntry.addNew();
            entryData.set("writebackbillid", casBillId);
            entryData.set("writebackbill", casBillType);
            entryData.set("writebackop", operation);
            entryData.set("writebacktime", new Date());
        }
    }
}
