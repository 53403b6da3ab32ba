/*
 * Holds a static helper that computes how many pages a total count needs for a given page size.
 */
package com.af.v4.system.restful.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetResTools {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetResTools.class);

    /**
     * 获取总页数
     * @param total 总数量
     * @param pageSize 每页几条数据
     */
    public static int getTotalPages(Integer total, Integer pageSize) {
        // Divides as double and rounds up: 25 items at 10 per page give 2.5, then 3. A null
        // argument throws NullPointerException on unboxing.
        return (int) Math.ceil((double) total / pageSize);
    }
}
