package com.af.v4.system.restful.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.redis.RedisService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class SystemConfigTest {

    private static final String KEY = "System@versionAlias";

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private RedisService redisService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clear() {
        jdbcTemplate.update("delete from t_system_params");
        // Redisson 设置null即删除键
        redisService.set(KEY, null);
    }

    private List<String> aliases() {
        return jdbcTemplate.queryForList("select f_version_alias from t_system_params", String.class);
    }

    @Test
    void emptyTableAndNoKeyInitializeStandard() {
        systemConfig.init();
        assertEquals(List.of("standard"), aliases());
        assertEquals("standard", redisService.get(KEY));
    }

    @Test
    void aliasInTableIsLoadedWithoutNewRow() {
        jdbcTemplate.update("insert into t_system_params (f_version_alias) values ('custom')");
        systemConfig.init();
        assertEquals(List.of("custom"), aliases());
        assertEquals("custom", redisService.get(KEY));
    }

    @Test
    void keyAlreadySetLeavesKeyAndTable() {
        redisService.set(KEY, "preset");
        systemConfig.init();
        assertEquals(List.of(), aliases());
        assertEquals("preset", redisService.get(KEY));
    }

    @Test
    void lockIsReleasedWhenActionThrows() throws Exception {
        assertThrows(IllegalStateException.class, () -> redisService.lock(KEY + "_LOCK", () -> {
            throw new IllegalStateException();
        }));
        // 另一线程能在超时前拿到锁
        CompletableFuture.runAsync(() -> redisService.lock(KEY + "_LOCK", () -> { })).get(5, TimeUnit.SECONDS);
    }
}
