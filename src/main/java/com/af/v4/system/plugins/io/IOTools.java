package com.af.v4.system.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IO工具
 */
public class IOTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOTools.class);

    /**
     * 读取类路径下的文件流，处理后关闭；文件不存在时记录日志并跳过
     *
     * @param path     类路径下的文件路径
     * @param consumer 文件流处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                LOGGER.info("文件不存在，已跳过：{}", path);
                return;
            }
            consumer.accept(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
