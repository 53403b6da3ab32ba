package com.af.v4.system.common.core.domain;

/**
 * 接口统一响应结果
 *
 * @param <T> 数据类型
 */
public class R<T> {

    /**
     * 成功状态码
     */
    public static final int SUCCESS = 200;

    private final int code;

    private final String msg;

    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 成功响应
     *
     * @param data 响应数据
     */
    public static <T> R<T> ok(T data) {
        return new R<>(SUCCESS, null, data);
    }

    /**
     * 失败响应
     *
     * @param code 状态码
     * @param msg  错误信息
     */
    public static <T> R<T> fail(int code, String msg) {
        return new R<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
