package com.af.v4.system.common.resource.enums;

/**
 * 资源缓存模式
 */
public enum CacheMode {
    /**
     * 正常模式：资源按别名缓存
     */
    NORMAL,
    /**
     * 调试模式：每次重新读取资源
     */
    DEBUG
}
