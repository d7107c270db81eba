package com.mivaria.operate.provider;

/**
 * 定义错误码
 */
public interface OperateCode {

    // OperateProvider错误码
    int PROCESSING = 2;                 // 处理中

    int TIMEOUT = 4;                    // 请求超时

    /**
     * Codes are listed out of numeric order; every value must stay distinct, because all groups
     * share one interface.
     */
    int SUCCESS = 0;                    // 请求成功

    int ABORTED = 5;

    int LOGIN_SUCCESS = 16;                 // 登陆成功
    int CANCELLED = 1;

    int FAILED = 3;

    int LOGIN_SUCCESS_ALREADY_LOGIN = 20;  // 登陆成功 (已经登录)

    int LOGIN_USER_CANCELLED = 18;

    int LOGIN_FAILED_ONE_KEY = 22;         // 一键登陆异常

    int LOGIN_FAILED_ONE_KEY_REQUEST_ERROR = 26; // 一键登陆请求异常

    int LOGIN_FAILED_SDK_NOT_INIT = 21;    // [登陆] SDK未初始化

    int LOGIN_FAILED_INVALID_URL = 23;     // [登陆] 登陆网址有错误

    int LOGIN_FAILED_ERROR_UNKNOWN = 25;   // [登陆] 登录失败（未知原因）

    int LOGIN_FAILED_DENY_AGREEMENT = 24; // 未同意用户协议

    // 初始化错误码
    int INIT_FAILED_GAME_CONFIG = 11;

    // 行为错误码
    int ACTION_USE_APP = 31;    //  使用app
    int ACTION_USE_INNER_LINK = 32; // 使用内部链接
    int ACTION_USE_OUTER_LINK = 33;  // 使用外部链接
    int ACTION_NO_SUCH_PROTOCOL = 37;    // 无此协议
    int ACTION_USE_DOWNLOAD = 34;    // 使用下载
    int ACTION_USE_POPUP = 35;      // 使用弹窗
    int ACTION_USE_TOAST = 36;

    int BIND_PHONE_NOT_LOGIN = 6;       // 用户未登陆
    /**
     * A negative code, unlike every other value here.
     */
    int BIND_PHONE_FAILED_UNKNOWN = -1;          // 绑定手机號失败（未知原因）
    int PAY_FAILED_SDK_NOT_INIT = 49;      // [支付] SDK未初始化

    // 云游戏支付
    int PAY_ON_CLOUD = 42;
    int PAY_BZ_SUCCESS = 41;
}
