/*
 * Converts between JSON text and objects with one shared Gson; numbers read into Object or Map
 * targets become Long when integral, else Double.
 */
package cn.mp365.manage.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * json解析工具类
 */
public class JsonParseUtil {

    /**
     * 数字保持原样(7仍是7,不会变成7.0)
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    /**
     * json字符串->对象, json格式错误时抛出JsonSyntaxException
     */
    public static <T> T jsonStrToObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * 对象->json字符串
     */
    public static String objToJson(Object obj) {
        // Null fields are omitted, since the builder does not call serializeNulls.
        return GSON.toJson(obj);
    }
}
