/*
 * Blank checks on strings, where null and whitespace-only text both count as blank.
 */
package cn.mp365.manage.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
