package kd.bd.mpdm.common.gantt.util;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 甘特图大对象缓存: the values a page keeps by key. The gantt page leaves its
 * filterStr here for the forms it opens.
 */
public class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new HashMap<>();

    public static synchronized void put(String pageId, String key, Object value) {
        PAGES.computeIfAbsent(pageId, k -> new HashMap<>()).put(key, value);
    }

    public static synchronized Object get(String pageId, String key) {
        Map<String, Object> values = PAGES.get(pageId);
        return values == null ? null : values.get(key);
    }
}
