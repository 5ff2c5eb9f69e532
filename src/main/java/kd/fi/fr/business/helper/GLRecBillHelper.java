package kd.fi.fr.business.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Updates on general-ledger receipt bills ("fr_glreim_recbill").
 */
public final class GLRecBillHelper {

    private GLRecBillHelper() {
    }

    /**
     * Adds ("append") or takes out ("remove") receipt bill numbers in the bill's "recbillnos",
     * which holds them joined by ",", then saves the bill.
     */
    public static void writeBackRecBillNOs(Long glBillId, Set<String> recBillNOs, String action) {
        DynamicObject glBill = BusinessDataServiceHelper.loadSingle(glBillId, "fr_glreim_recbill");
        Set<String> billNOs = new LinkedHashSet<>();
        String oldBillNOs = glBill.getString("recbillnos");
        if (!StringUtils.isEmpty(oldBillNOs)) {
            billNOs.addAll(Arrays.asList(oldBillNOs.split(",")));
        }
        if ("append".equals(action)) {
            billNOs.addAll(recBillNOs);
        } else if ("remove".equals(action)) {
            billNOs.removeAll(recBillNOs);
        }
        glBill.set("recbillnos", String.join(",", billNOs));
        SaveServiceHelper.save(new DynamicObject[] {glBill});
    }
}
