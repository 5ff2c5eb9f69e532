package kd.fi.fr.enums;

/**
 * Values of a bill's "billstatus".
 */
public enum BillStatusEnum {

    /** Audited. */
    PASS_STATUS("C");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
