package com.af.v4.system.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 获取随机整数
     *
     * @param min 最小值（包含）
     * @param max 最大值（包含）
     */
    public static int getRandomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
