/*
 * Runs GLRecBillWriteBackTask against the in-memory store. Each test saves fresh bills with
 * saveBill, builds rows with row, runs them through writeBackRecAmount and loads the bill back to
 * check its three amounts, recbillnos and caswritebackentry rows. Together the tests fix the
 * amount move of each operation and the single failure message for malformed input. They also
 * check that rows for one bill are summed, that write-back entries are not duplicated, and that a
 * held per-bill lock makes the task throw and undo the bills it already changed.
 */
package kd.fi.fr.business.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GLRecBillWriteBackTaskTest {

    private static final String BILL = "fr_glreim_recbill";
    /**
     * This counter is static and never reset, so each bill in any test gets a new id, and with it
     * a separate stored bill and lock key.
     */
    private static long nextId = 1;

    private static Long saveBill(String status, String toRec, String claim, String rec, String recBillNOs) {
        DynamicObject bill = new DynamicObject(BILL);
        bill.set("id", nextId++);
        bill.set("billno", "GL-" + bill.get("id"));
        bill.set("billstatus", status);
        bill.set("castorecamount", new BigDecimal(toRec));
        bill.set("claimamount", new BigDecimal(claim));
        bill.set("casrecamount", new BigDecimal(rec));
        bill.set("recbillnos", recBillNOs);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return (Long) bill.get("id");
    }

    private static Map<String, Object> row(Long billId, String targetType, long targetPk, String targetNO,
            String amount, String operation) {
        Map<String, Object> row = new HashMap<>();
        row.put("targetpk", targetPk);
        row.put("targetbilltype", targetType);
        row.put("targetbillno", targetNO);
        row.put("corebilltype", BILL);
        row.put("corebillid", billId);
        row.put("corebillno", "GL-" + billId);
        row.put("amount", new BigDecimal(amount));
        row.put("operation", operation);
        return row;
    }

    @SafeVarargs
    private static OperationResult run(Map<String, Object>... rows) {
        // The rows are copied into an ArrayList, which can grow, unlike the fixed-size view that
        // Arrays.asList returns.
        return new GLRecBillWriteBackTask(new ArrayList<>(Arrays.asList(rows))).writeBackRecAmount();
    }

    private static DynamicObject load(Long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, BILL);
    }

    private static void assertAmounts(Long billId, String toRec, String claim, String rec) {
        DynamicObject bill = load(billId);
        // BigDecimal.equals also compares scale, so a saved "350.00" would not equal "350". The
        // expected values are written without decimals to match sums of scale-0 amounts.
        assertEquals(new BigDecimal(toRec), bill.get("castorecamount"));
        assertEquals(new BigDecimal(claim), bill.get("claimamount"));
        assertEquals(new BigDecimal(rec), bill.get("casrecamount"));
    }

    @Test
    public void submitValidatePassesOrNamesTheFailedRule() {
        Long audited = saveBill("C", "100", "0", "0", null);
        OperationResult result = run(row(audited, "cas_claimbill", 1, null, "100", "submitvalidate"));
        assertTrue(result.isSuccess());
        assertEquals("提交校验通过", result.getMessage());

        // Any status other than "C" fails validation. The error entry repeats the message and
        // carries the code GLRecBillWriteBackTask_5 and the bill type.
        Long saved = saveBill("A", "100", "0", "0", null);
        result = run(row(saved, "cas_claimbill", 1, null, "10", "submitvalidate"));
        assertFalse(result.isSuccess());
        assertEquals("GL-" + saved + ",关联核心单据总账收款报账单不是审核通过状态，不允许提交。", result.getMessage());
        assertEquals("GLRecBillWriteBackTask_5", result.getAllErrorInfo().get(0).getErrorCode());
        assertEquals(BILL, result.getAllErrorInfo().get(0).getBillType());
        assertEquals(result.getMessage(), result.getAllErrorInfo().get(0).getMessage());

        // 101 is more than the 100 still to receive. A cas_recbill target and a cas_claimbill
        // target fail with different texts.
        result = run(row(audited, "cas_recbill", 1, "REC-1", "101", "submitvalidate"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("收款明细，所收款的金额合计大于"));
        result = run(row(audited, "cas_claimbill", 1, null, "101", "submitvalidate"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("认领明细，所认领的金额合计大于"));
        assertAmounts(audited, "100", "0", "0");
    }

    @Test
    public void submitMovesTheAmountFromToReceiveToClaimed() {
        Long bill = saveBill("C", "400", "100", "0", null);
        // The amounts become 400 - 50 = 350 to receive and 100 + 50 = 150 claimed.
        assertTrue(run(row(bill, "cas_claimbill", 1, null, "50", "submit")).isSuccess());
        assertAmounts(bill, "350", "150", "0");
    }

    @Test
    public void unsubmitMovesANegativeAmountBack() {
        Long bill = saveBill("C", "350", "150", "0", null);
        // This is the same move as submit, with a negative amount: 350 - (-50) = 400 and 150 +
        // (-50) = 100.
        assertTrue(run(row(bill, "cas_claimbill", 1, null, "-50", "unsubmit")).isSuccess());
        assertAmounts(bill, "400", "100", "0");
    }

    @Test
    public void receiveMovesTheAmountToReceivedAndAppendsTheReceiptNumber() {
        Long bill = saveBill("C", "350", "150", "0", "REC-0");
        // The amounts become 150 - 50 = 100 claimed and 0 + 50 = 50 received, while castorecamount
        // stays 350. The new number is appended after the existing one.
        OperationResult result = run(row(bill, "cas_recbill", 1, "REC-1", "50", "receive"));
        assertEquals("操作：receive，反写执行成功。", result.getMessage());
        assertAmounts(bill, "350", "100", "50");
        assertEquals("REC-0,REC-1", load(bill).get("recbillnos"));
    }

    @Test
    public void cancelReceiveMovesTheAmountBackAndRemovesTheReceiptNumber() {
        Long bill = saveBill("C", "350", "100", "50", "REC-0,REC-1");
        assertTrue(run(row(bill, "cas_recbill", 1, "REC-1", "-50", "cancelreceive")).isSuccess());
        assertAmounts(bill, "350", "150", "0");
        assertEquals("REC-0", load(bill).get("recbillnos"));
    }

    @Test
    public void badRowsAreRefused() {
        Long bill = saveBill("C", "100", "0", "0", null);
        Map<String, Object> noBillNO = row(bill, "cas_claimbill", 1, null, "10", "submit");
        noBillNO.put("corebillno", "");
        Map<String, Object> wrongType = row(bill, "cas_claimbill", 1, null, "10", "submit");
        wrongType.put("corebilltype", "fr_glreim_paybill");
        // There are four malformed inputs: an empty list, an empty corebillno, a corebilltype
        // other than fr_glreim_recbill, and a receive row without a targetbillno. All get one
        // message, and none of them changes the bill.
        List<List<Map<String, Object>>> cases = Arrays.asList(new ArrayList<>(), Arrays.asList(noBillNO),
                Arrays.asList(wrongType), Arrays.asList(row(bill, "cas_recbill", 1, null, "10", "receive")));
        for (List<Map<String, Object>> rows : cases) {
            OperationResult result = new GLRecBillWriteBackTask(rows).writeBackRecAmount();
            assertFalse(result.isSuccess());
            assertEquals("接口入参解析异常。", result.getMessage());
        }
        assertAmounts(bill, "100", "0", "0");
    }

    @Test
    public void rowsForOneBillAreMergedBySummingTheirAmounts() {
        Long bill = saveBill("C", "100", "0", "0", null);
        // 60 alone fits within 100, but 60 and 50 in one call are summed to 110 and fail, although
        // each row would pass on its own.
        assertTrue(run(row(bill, "cas_claimbill", 1, null, "60", "submitvalidate")).isSuccess());
        assertFalse(run(row(bill, "cas_claimbill", 1, null, "60", "submitvalidate"),
                row(bill, "cas_claimbill", 2, null, "50", "submitvalidate")).isSuccess());
    }

    @Test
    public void aRepeatedWriteBackLeavesOneRowPerTargetAndOperation() {
        // Repeated rows still move their amounts every time. Three submits of 10 and two receives
        // of 10 give 370, 100 + 30 - 20 = 110, and 20. The entries, however, keep one row per
        // target id, bill type and operation.
        Long bill = saveBill("C", "400", "100", "0", null);
        run(row(bill, "cas_claimbill", 1, null, "10", "submit"));
        run(row(bill, "cas_claimbill", 1, null, "10", "submit"));
        run(row(bill, "cas_claimbill", 2, null, "10", "submit"));
        run(row(bill, "cas_recbill", 3, "REC-3", "10", "receive"));
        run(row(bill, "cas_recbill", 3, "REC-3", "10", "receive"));
        assertEquals(Arrays.asList("1 cas_claimbill submit", "2 cas_claimbill submit", "3 cas_recbill receive"), entries(bill));
        assertAmounts(bill, "370", "110", "20");
    }

    private static List<String> entries(Long billId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject entry : load(billId).getDynamicObjectCollection("caswritebackentry")) {
            rows.add(entry.getLong("writebackbillid") + " " + entry.get("writebackbill") + " " + entry.get("writebackop"));
        }
        return rows;
    }

    @Test
    public void eachBillRecordsTheTargetsOfItsOwnRowsAndOperationsAreNotMixed() {
        Long first = saveBill("C", "400", "100", "0", null);
        Long second = saveBill("C", "400", "100", "0", null);
        // One call may carry rows for several bills, and each bill records only the targets of its
        // own rows.
        assertTrue(run(row(first, "cas_claimbill", 1, null, "10", "submit"), row(second, "cas_claimbill", 2, null, "10", "submit"),
                row(first, "cas_claimbill", 3, null, "10", "submit")).isSuccess());
        assertTrue(run(row(first, "cas_recbill", 4, "REC-4", "10", "receive"),
                row(second, "cas_recbill", 5, "REC-5", "10", "receive")).isSuccess());
        assertEquals(Arrays.asList("1 cas_claimbill submit", "3 cas_claimbill submit", "4 cas_recbill receive"), entries(first));
        assertEquals(Arrays.asList("2 cas_claimbill submit", "5 cas_recbill receive"), entries(second));

        // A call that mixes submit and receive rows is refused. The amounts below are those the
        // first two calls left: first 380, 120 - 10 = 110, 10; second 390, 110 - 10 = 100, 10.
        OperationResult result = run(row(first, "cas_claimbill", 6, null, "10", "submit"),
                row(second, "cas_recbill", 7, "REC-7", "10", "receive"));
        assertEquals("接口入参解析异常。", result.getMessage());
        assertAmounts(first, "380", "110", "10");
        assertAmounts(second, "390", "100", "10");
    }

    @Test
    public void submitAndReceiveThrowWhileAnotherHolderHasTheBillsLock() {
        Long bill = saveBill("C", "400", "100", "0", null);
        // The task locks each bill under this prefix followed by the bill id, so taking the key
        // here plays the part of another caller on the same bill.
        DLock other = DLock.create("kd.fi.fr.business.writeback.GLRecBillWriteBackTask.writeBackRecAmount." + bill, "test");
        assertTrue(other.tryLock(30000L));
        try {
            for (Map<String, Object> row : Arrays.asList(row(bill, "cas_claimbill", 1, null, "50", "submit"),
                    row(bill, "cas_recbill", 2, "REC-2", "50", "receive"))) {
                try {
                    // Both operations must throw KDBizException rather than return a failed
                    // result, and must leave the amounts as they were saved.
                    run(row);
                    fail("no KDBizException for " + row.get("operation"));
                } catch (KDBizException expected) {
                    assertAmounts(bill, "400", "100", "0");
                }
            }
        } finally {
            // The key is released in finally, so a failed assertion does not leave it held for its
            // 30 seconds.
            other.unlock();
        }
    }

    @Test
    public void aReceiveThatFailsOnItsSecondBillLeavesTheFirstUnchanged() {
        Long first = saveBill("C", "400", "100", "0", null);
        Long second = saveBill("C", "400", "100", "0", null);
        DLock other = DLock.create("kd.fi.fr.business.writeback.GLRecBillWriteBackTask.writeBackRecAmount." + second, "test");
        assertTrue(other.tryLock(30000L));
        try {
            // The first bill's key is free and the second's is held, so this call fails partway
            // through.
            run(row(first, "cas_recbill", 1, "REC-1", "50", "receive"), row(second, "cas_recbill", 1, "REC-1", "50", "receive"));
            fail("no KDBizException");
        } catch (KDBizException expected) {
            // The first bill's amounts and recbillnos are back as they were saved, so its changes
            // were undone.
            assertAmounts(first, "400", "100", "0");
            assertEquals(null, load(first).get("recbillnos"));
        } finally {
            other.unlock();
        }
        // The first bill's key can be taken again, so the task released it even though it threw.
        assertTrue(DLock.create("kd.fi.fr.business.writeback.GLRecBillWriteBackTask.writeBackRecAmount." + first, "test")
                .tryLock(30000L));
    }

    @Test
    public void twoTasksConstructedBeforeEitherRunsProcessTheirOwnRows() {
        Long first = saveBill("C", "400", "100", "0", null);
        Long second = saveBill("C", "400", "100", "0", null);
        // Both tasks are built before either runs, and each must use only its own rows: 400 - 10 =
        // 390 and 400 - 20 = 380 to receive.
        GLRecBillWriteBackTask firstTask = new GLRecBillWriteBackTask(
                Arrays.asList(row(first, "cas_claimbill", 1, null, "10", "submit")));
        GLRecBillWriteBackTask secondTask = new GLRecBillWriteBackTask(
                Arrays.asList(row(second, "cas_claimbill", 1, null, "20", "submit")));
        firstTask.writeBackRecAmount();
        secondTask.writeBackRecAmount();
        assertAmounts(first, "390", "110", "0");
        assertAmounts(second, "380", "120", "0");
    }
}
