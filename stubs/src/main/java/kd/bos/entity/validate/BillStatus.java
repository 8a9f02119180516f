/* Stand-in for the platform's bill status: C = audited. */
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
