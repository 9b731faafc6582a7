/*
 * Parses a query string such as "a=1&b=2" into a map.
 */
package cn.mp365.manage.util;

import java.util.HashMap;
import java.util.Map;

public class URLUtil {

    /**
     * 获取url参数->map
     *
     * @param query url参数
     */
    public static Map<String, String> paramToMap(String query) {
        Map<String, String> query_pairs = new HashMap<String, String>();
        if (query == null || query.length() == 0) return query_pairs;
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Only pairs that split into exactly two parts are kept: "a=1=2" and "a=" are both
            // dropped, and a repeated key keeps its last value.
            String[] kv = pair.split("=");
            if (kv.length == 2) {
                query_pairs.put(kv[0], kv[1]);
            }
        }
        return query_pairs;
    }
}
