/* Stand-in for the platform's query comparison operators, as the operator strings QFilter takes. */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String less_equals = "<=";
    public static final String large_equals = ">=";
}
