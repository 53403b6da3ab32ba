package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源映射：读取每个模块下的资源映射文件
 */
public abstract class AbstractResourceMapper {

    private final Map<String, CommonResource> map = new HashMap<>();

    /**
     * @param moduleMapper 模块映射
     * @param fileName     模块下的映射文件名，如 logic.xml
     * @param tag          映射文件中的资源标签名，如 logic
     */
    protected AbstractResourceMapper(ModuleMapper moduleMapper, String fileName, String tag) {
        moduleMapper.getMap().forEach((module, attributes) -> {
            String modulePath = attributes.get("path");
            String folder = modulePath == null ? module : modulePath + "/" + module;
            ModuleMapper.readEntries(folder + "/" + fileName, tag, entry -> {
                String path = entry.get("path");
                String alias = entry.get("alias");
                map.put(alias, new CommonResource(alias, path == null ? null : folder + "/" + path));
            });
        });
    }

    /**
     * 获取资源
     *
     * @param alias 资源别名
     * @return 资源，别名不存在时为null
     */
    public CommonResource getValue(String alias) {
        return map.get(alias);
    }

    /**
     * 资源
     */
    public static class CommonResource {

        private final String alias;

        private final String path;

        private CommonResource(String alias, String path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * @return 资源文件在类路径下的路径，未配置时为null
         */
        public String getPath() {
            return path;
        }
    }
}
