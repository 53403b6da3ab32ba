package com.af.v4.system.restful;

import com.af.v4.system.common.resource.mapper.ModuleMapper;

import java.util.Map;

import org.mockito.Mockito;

/**
 * 测试用模块列表：只有 src/test/resources/modules 下的一个模块
 */
public final class TestModules {

    public static ModuleMapper only(String module) {
        ModuleMapper mapper = Mockito.mock(ModuleMapper.class);
        Mockito.when(mapper.getMap()).thenReturn(Map.of(module, Map.of("path", "modules")));
        return mapper;
    }
}
