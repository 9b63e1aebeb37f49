// Stand-in of the host platform's API: events have no subscriber here, so each is written to the log.
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log LOG = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String parameter) {
        LOG.info("triggerEventSubscribe " + eventNumber + " " + parameter);
    }
}
