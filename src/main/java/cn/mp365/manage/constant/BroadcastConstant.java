/*
 * Holds the name of the broadcast used for incoming push messages.
 */
package cn.mp365.manage.constant;

/**
 * 广播的常量
 */
public class BroadcastConstant {

    public static final String PUSH_MESSAGE = "push_message";
}
