/*
 * Calls the write-back task as the cashier module does: one audited bill in the store, then one
 * call per operation, each followed by the result and the bill as loaded back.
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.writeback.GLRecBillWriteBackTask;

public class WriteBackExample {

    private static final Long BILL_ID = 1001L;

    public static void main(String[] args) {
        // The bill starts audited ("C", which BillStatusEnum names PASS_STATUS), with 1000 still
        // to receive and nothing claimed or received.
        DynamicObject bill = new DynamicObject("fr_glreim_recbill");
        bill.set("id", BILL_ID);
        bill.set("billno", "GLREC-0001");
        bill.set("billstatus", "C");
        bill.set("castorecamount", new BigDecimal("1000"));
        bill.set("claimamount", BigDecimal.ZERO);
        bill.set("casrecamount", BigDecimal.ZERO);
        // The bill is saved first because every row below names it by BILL_ID and the type
        // "fr_glreim_recbill".
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // This call only checks 600 against the 1000 still to receive, and the tests expect it to
        // leave the amounts unchanged.
        call("submitvalidate", row("cas_claimbill", 7001L, null, "GLREC-0001", "600", "submitvalidate"));
        // These are two rows for one target in one call. The tests expect both to count, so 600
        // moves from castorecamount to claimamount, giving 400, 600, 0.
        call("submit", row("cas_claimbill", 7001L, null, "GLREC-0001", "400", "submit"),
                row("cas_claimbill", 7001L, null, "GLREC-0001", "200", "submit"));
        // Receive moves 600 from claimamount to casrecamount (400, 0, 600) and adds "REC-0001" to
        // recbillnos. The negative cancelreceive and unsubmit calls below undo this step by step,
        // back to 1000, 0, 0.
        call("receive", row("cas_recbill", 8001L, "REC-0001", "GLREC-0001", "600", "receive"));
        call("cancelreceive", row("cas_recbill", 8001L, "REC-0001", "GLREC-0001", "-600", "cancelreceive"));
        call("unsubmit", row("cas_claimbill", 7001L, null, "GLREC-0001", "-600", "unsubmit"));
        // An empty corebillno is refused as bad input, and no amount changes.
        call("submit, empty corebillno", row("cas_claimbill", 7001L, null, "", "100", "submit"));
    }

    private static Map<String, Object> row(String targetBillType, Long targetPk, String targetBillNo,
            String coreBillNo, String amount, String operation) {
        Map<String, Object> row = new HashMap<>();
        row.put("targetpk", targetPk);
        // The entry id is derived from the target id, so 7001 gives 70010.
        row.put("targetentrypk", targetPk * 10);
        row.put("targetbilltype", targetBillType);
        row.put("targetbillno", targetBillNo);
        row.put("corebilltype", "fr_glreim_recbill");
        row.put("corebillid", BILL_ID);
        row.put("corebillno", coreBillNo);
        row.put("amount", new BigDecimal(amount));
        row.put("operation", operation);
        return row;
    }

    @SafeVarargs
    private static void call(String title, Map<String, Object>... rows) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            params.add(row);
        }
        // Each call gets a new task that holds only that call's rows.
        OperationResult result = new GLRecBillWriteBackTask(params).writeBackRecAmount();
        // The bill is loaded after the call, so it shows what the call saved.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(BILL_ID, "fr_glreim_recbill");
        System.out.println(title + ": success=" + result.isSuccess() + ", message=" + result.getMessage());
        System.out.println("    castorecamount=" + bill.get("castorecamount") + ", claimamount=" + bill.get("claimamount")
                + ", casrecamount=" + bill.get("casrecamount") + ", recbillnos=" + bill.get("recbillnos"));
    }
}
