/* Stand-in for the finance library's enable status of base data. */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
