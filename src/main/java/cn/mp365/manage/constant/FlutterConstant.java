package cn.mp365.manage.constant;

/**
 * 与flutter通信
 */
public interface FlutterConstant {
    /**
     * 原生->flutter通信的channel
     */
    String CHANNEL_TO_FLUTTER = "NativeToFlutter";

    /**
     * flutter->原生通信的channel
     */
    String CHANNEL_TO_NATIVE = "FlutterToNative";

    /**
     * 跳到原生相应的页面
     */
    String METHOD_TO_NATIVE_PAGE = "toNativePage";
    /**
     * 拍照
     */
    String METHOD_TO_TAKE_PICTURE = "takePicture";
    /**
     * 退出到桌面
     */
    String METHOD_TO_BACK_DESKTOP = "backDesktop";

    /**
     * 获取设备唯一编码
     */
    String METHOD_TO_GET_DEVICE_UNIQUE_ID = "getDeviceUniqueId";

    /**
     * App升级
     */
    String METHOD_APP_UPGRADE = "appUpgrade";

    /**
     * 推送消息
     */
    String METHOD_PUSH_MESSAGE = "pushMessage";

    /**
     * app统计
     */
    String METHOD_APP_ANALYTICS = "appAnalytics";

    /**
     * 初始化第三方SDK
     */
    String METHOD_INIT_THIRD_PARTY_SDK = "initThirdPartySDK";

    /**
     * 打开flutter页面
     */
    String METHOD_OPEN_FLUTTER_PAGE = "openFlutterPage";
}
