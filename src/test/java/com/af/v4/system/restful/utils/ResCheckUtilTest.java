package com.af.v4.system.restful.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.restful.RestfulApplication;
import com.af.v4.system.restful.TestModules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class ResCheckUtilTest {

    @Autowired
    private ResCheckUtil resCheckUtil;

    @Test
    void shippedModulePassesCheck(CapturedOutput output) {
        assertDoesNotThrow(resCheckUtil::checkAll);
        assertTrue(output.getOut().contains("【demo】模块语法检查完成，共 1 个,正确 1 个,错误 0 个"));
    }

    /**
     * 模块列表只有 modules/broken
     */
    static class BrokenModules {
        @Bean
        @Primary
        ModuleMapper brokenModuleMapper() {
            return TestModules.only("broken");
        }
    }

    @Test
    void brokenModuleStopsStartWithEachErrorCounted(CapturedOutput output) {
        SpringApplicationBuilder application = new SpringApplicationBuilder(RestfulApplication.class, BrokenModules.class)
                .web(WebApplicationType.NONE);
        assertThrows(RuntimeException.class, application::run);
        assertTrue(output.getOut().contains("Logic强制检查未通过，共有3项错误"));
        assertTrue(output.getOut().contains("SQL强制检查未通过，共有1项错误"));
        assertTrue(output.getOut().contains("Logic【badSyntax】编译错误：<eval>:1:9"));
    }
}
