/*
 * Holds the intent extra key under which push content is passed.
 */
package cn.mp365.manage.constant;

/**
 * intent传值key的常量
 */
public class IntentKeyConstant {

    public static final String PUSH_CONTENT = "push_content";
}
