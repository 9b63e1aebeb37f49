// Stand-in of the host platform's API: raw SQL has no database here, so each batch is written to
// the log with its arguments.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DB {
    private static final Log LOG = LogFactory.getLog(DB.class);

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        for (Object[] param : params) {
            LOG.info("executeBatch " + route + ": " + sql + " " + Arrays.toString(param));
        }
        return new int[params.size()];
    }
}
