// Stand-in of the host platform's API: the compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
