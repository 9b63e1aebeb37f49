// Stand-in of the host platform's API: code rules. An entity whose rule the host set numbers its
// bills as the prefix and a four-digit counter; readNumber shows the next number, getNumber takes
// it. An entity without a rule gives no number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, String> PREFIXES = new HashMap<>();
    private static final Map<String, Integer> TAKEN = new HashMap<>();

    public static synchronized void setRule(String entityNumber, String prefix) {
        PREFIXES.put(entityNumber, prefix);
    }

    public static synchronized String readNumber(String entityNumber, DynamicObject bill, String orgId) {
        String prefix = PREFIXES.get(entityNumber);
        return prefix == null ? null : String.format("%s%04d", prefix, TAKEN.getOrDefault(entityNumber, 0) + 1);
    }

    public static synchronized String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        String number = readNumber(entityNumber, bill, orgId);
        if (number != null) {
            TAKEN.merge(entityNumber, 1, Integer::sum);
        }
        return number;
    }
}
