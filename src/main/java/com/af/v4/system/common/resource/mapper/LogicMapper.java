package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

/**
 * Logic资源映射：各模块的 logic.xml
 */
@Component
public class LogicMapper extends AbstractResourceMapper {

    public LogicMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "logic.xml", "logic");
    }
}
