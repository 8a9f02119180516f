/*
 * Yes/no flag codes whose getCode text equals the constant name, T00 or T01, as written into
 * report cells.
 */
package kd.tmc.sar.common.enums;

/**
 * 是否代码：T01 是，T00 否（银行账户的销户状态、直连方式）
 */
public enum DirectTypeEnum {

    /** 否 */
    T00("T00"),
    /** 是 */
    T01("T01");

    private final String code;

    DirectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
