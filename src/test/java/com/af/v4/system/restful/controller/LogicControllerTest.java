package com.af.v4.system.restful.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.restful.RestfulApplication;
import com.af.v4.system.restful.TestModules;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(classes = {RestfulApplication.class, LogicControllerTest.EchoModules.class})
@AutoConfigureMockMvc
class LogicControllerTest {

    /**
     * 模块列表只有 modules/echo
     */
    static class EchoModules {
        @Bean
        @Primary
        ModuleMapper echoModuleMapper() {
            return TestModules.only("echo");
        }
    }

    @Autowired
    private MockMvc mvc;

    private ResultActions postJson(String url, String body) throws Exception {
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void logicResultShapesTheAnswer() throws Exception {
        postJson("/logic/echo", "{\"status\": 200, \"data\": {\"x\": 1}}")
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.x").value(1));
        postJson("/logic/echo", "{\"status\": 404, \"msg\": \"无此数据\"}")
                .andExpect(jsonPath("$.code").value(404)).andExpect(jsonPath("$.msg").value("无此数据"));
        postJson("/logic/echo", "{\"header\": {\"X-Result\": \"yes\"}, \"content\": \"正文\"}")
                .andExpect(header().string("X-Result", "yes")).andExpect(jsonPath("$.data.value").value("正文"));
        postJson("/logic/echo", "{\"reply\": [1, 2]}").andExpect(jsonPath("$.data[1]").value(2));
        postJson("/logic/echo", "{\"reply\": \"hi\"}").andExpect(jsonPath("$.data.value").value("hi"));
        postJson("/logic/echo", "{\"reply\": null}").andExpect(jsonPath("$.data.value").doesNotExist());
    }

    @Test
    void getWithoutBodyPassesQueryParameters() throws Exception {
        mvc.perform(get("/logic/echo?a=1")).andExpect(jsonPath("$.data.a[0]").value("1"));
    }

    @Test
    void plainTextBodyPassesTextAndHeaders() throws Exception {
        mvc.perform(post("/logic/echo").contentType(MediaType.TEXT_PLAIN).header("X-Token", "t1").content("纯文本"))
                .andExpect(jsonPath("$.data.str").value("纯文本"))
                .andExpect(jsonPath("$.data.header['X-Token']").value("t1"));
        mvc.perform(post("/logic/echo").header("X-Token", "t2"))
                .andExpect(jsonPath("$.data.header['X-Token']").value("t2"));
    }

    @Test
    void unknownLogicIsAnError() {
        ServletException e = assertThrows(ServletException.class, () -> postJson("/logic/nothing", "{}"));
        assertTrue(e.getCause().getMessage().contains("Logic【nothing】未配置"));
    }

    @Test
    void asyncAnswersOkAndRunsLogic() throws Exception {
        System.clearProperty("logic.mark");
        postJson("/logic/async/mark", "{\"value\": \"ran\"}").andExpect(jsonPath("$.data").value("ok"));
        for (int i = 0; i < 50 && System.getProperty("logic.mark") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("ran", System.getProperty("logic.mark"));
    }

    @Test
    void clearAllRereadsChangedLogic() throws Exception {
        Path file = Path.of(getClass().getClassLoader().getResource("modules/echo/changing.logic").toURI());
        Files.writeString(file, "'v1'");
        postJson("/logic/changing", "{}").andExpect(jsonPath("$.data.value").value("v1"));
        Files.writeString(file, "'v2'");
        postJson("/logic/changing", "{}").andExpect(jsonPath("$.data.value").value("v1"));
        mvc.perform(get("/logic/clearAll")).andExpect(jsonPath("$.data").value("ok"));
        postJson("/logic/changing", "{}").andExpect(jsonPath("$.data.value").value("v2"));
    }
}
