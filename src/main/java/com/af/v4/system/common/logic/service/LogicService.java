package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Logic执行服务
 */
@Service
public class LogicService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    private final LogicMapper logicMapper;

    private final ResourceIndexer resourceIndexer;

    public LogicService(LogicMapper logicMapper, ResourceIndexer resourceIndexer) {
        this.logicMapper = logicMapper;
        this.resourceIndexer = resourceIndexer;
    }

    /**
     * 执行Logic
     *
     * @param logicName Logic名
     * @param params    参数，JSON对象字符串
     * @return 执行结果：对象为JSONObject，数组为JSONArray，其余为原值
     */
    public Object run(String logicName, String params) {
        AbstractResourceMapper.CommonResource resource = logicMapper.getValue(logicName);
        if (resource == null || resource.getPath() == null) {
            throw new RuntimeException("Logic【" + logicName + "】未配置");
        }
        LOGGER.debug("执行Logic【{}】，参数：{}", logicName, params);
        Program program = new Program(resourceIndexer.getString(ResourceType.LOGIC, logicName, resource.getPath()));
        program.parse();
        return program.run(new JSONObject(params));
    }

    /**
     * 异步执行Logic
     *
     * @param logicName Logic名
     * @param params    参数，JSON对象字符串
     * @return 执行结果
     */
    public CompletableFuture<Object> runAsync(String logicName, String params) {
        return CompletableFuture.supplyAsync(() -> run(logicName, params));
    }
}
