/* Stand-in for the finance library's bill status. */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
