package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

/**
 * SQL资源映射：各模块的 sql.xml
 */
@Component
public class SqlMapper extends AbstractResourceMapper {

    public SqlMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "sql.xml", "sql");
    }
}
