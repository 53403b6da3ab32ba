/*
 * At startup, makes sure the Redis key System@versionAlias holds the system's custom version
 * alias. If the key is absent, the value comes from the first row that findAll returns for
 * t_system_params. When findAll returns no rows, the value "standard" is saved to the table first
 * and then cached. The check runs once, from init after construction, and the database work is
 * done inside the block handed to the Redis lock, with a second read of the key there.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.redis.RedisService;

import javax.annotation.PostConstruct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class SystemConfig {

    /**
     * 系统配置表
     */
    private static final String CONFIG_TABLE_NAME = "t_system_params";

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);
    private final RedisService redisService;
    private final EntityService entityService;

    public SystemConfig(RedisService redisService, EntityService entityService) {
        this.redisService = redisService;
        this.entityService = entityService;
    }

    @PostConstruct
    public void init() {
        initSystemVersionAlias();
    }

    /**
     * 系统定制版本初始化
     */
    private void initSystemVersionAlias() {
        String versionAliasValue = (String) redisService.get("System@versionAlias");
        //内存不存在，查询数据库
        if (versionAliasValue == null) {
            // The key is read again inside the lock block so that, if another instance stored it
            // between the first read and this point, the table is neither read nor written again.
            redisService.lock("System@versionAlias_LOCK", () -> {
                String value = (String) redisService.get("System@versionAlias");
                if (value == null) {
                    //初始化系统定制版
                    String versionAliasColumnName = "f_version_alias";
                    JSONArray array = entityService.findAll(versionAliasColumnName, CONFIG_TABLE_NAME);
                    JSONObject systemConfigContent;
                    //配置不存在，则需要初始化，否则加载数据
                    if (array.length() == 0) {
                        LOGGER.info("开始初始化系统定制版本");
                        systemConfigContent = new JSONObject();
                        systemConfigContent.put(versionAliasColumnName, "standard");
                        try {
                            entityService.partialSave(CONFIG_TABLE_NAME, systemConfigContent);
                        } catch (Exception e) {
                            // A save failure is rethrown unchecked; it escapes init and so fails
                            // creation of this bean.
                            throw new RuntimeException(e);
                        }
                    } else {
                        systemConfigContent = array.getJSONObject(0);
                    }
                    // org.json's getString throws a JSONException if the loaded row has no
                    // f_version_alias value.
                    String alias = systemConfigContent.getString(versionAliasColumnName);
                    //加载到redis
                    redisService.set("System@versionAlias", alias);
                    LOGGER.info("初始化系统定制版本完成");
                } else {
                    LOGGER.info("系统定制版本已配置，值为：" + value);
                }
            });
        } else {
            LOGGER.info("系统定制版本已配置，值为：" + versionAliasValue);
        }
    }

}
