package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.plugins.io.IOTools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;

/**
 * 模块映射：读取类路径根下的 module.xml
 */
@Component
public class ModuleMapper {

    private final Map<String, Map<String, String>> map = new LinkedHashMap<>();

    public ModuleMapper() {
        readEntries("module.xml", "module", attributes -> map.put(attributes.get("name"), attributes));
    }

    /**
     * 读取xml文件中指定标签的各个元素的属性
     *
     * @param file   类路径下的xml文件
     * @param tag    标签名
     * @param action 每个元素的属性处理
     */
    static void readEntries(String file, String tag, Consumer<Map<String, String>> action) {
        IOTools.getStream(file, stream -> {
            try {
                for (Element element : new SAXReader().read(stream).getRootElement().elements(tag)) {
                    Map<String, String> attributes = new LinkedHashMap<>();
                    element.attributes().forEach(attribute -> attributes.put(attribute.getName(), attribute.getValue()));
                    action.accept(attributes);
                }
            } catch (DocumentException e) {
                throw new RuntimeException("xml文件解析失败：" + file, e);
            }
        });
    }

    /**
     * 获取所有模块
     *
     * @return 模块名 -> 模块属性（name、path）
     */
    public Map<String, Map<String, String>> getMap() {
        return map;
    }
}
