/*
 * Exposes logic scripts over HTTP under /logic, where the path segment names the logic. The
 * request body becomes a JSON string handed to LogicService; for a GET without a body, the query
 * parameters are used instead. Synchronous calls go through getRequestParams and then runMain,
 * which copies headers from a stream-style result onto the response and turns the result into an R
 * envelope. Asynchronous calls reply "ok" at once and only log a non-null result. A separate
 * endpoint clears the logic and SQL caches held by ResourceIndexer.
 */
package com.af.v4.system.restful.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * logic请求跳转
 */
@RestController
@RequestMapping("/logic")
public class LogicController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);

    private final LogicService logicService;

    /**
     * Key used both for the request headers wrapped into string parameters and for the header
     * object of a stream-style result.
     */
    private static final String RESPONSE_HEADER = "header";

    private static final String RESPONSE_CONTENT = "content";

    /**
     * Key under which a result that is neither JSON, Map nor Collection is wrapped, e.g. a result
     * of 5 becomes {"value":"5"}.
     */
    private static final String RESPONSE_VALUE = "value";

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /***
     * logic同步调用
     * @param logicName logic名
     * @param values 传参  {"key":"value"}传参  \ 字符串传参
     * @param response 响应体用于解决二进制类型的响应
     * @return 响应结果
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<Object> run(@PathVariable("logicName") String logicName,
                         @RequestBody(required = false) String values,
                         HttpServletResponse response, HttpServletRequest request) {
        // 请求参数处理
        String params = this.getRequestParams(values, request);
        // logic 执行
        return runMain(logicName, params, response);
    }

    /**
     * logic异步调用
     * @param logicName logic 名
     * @param values 传参  {"key":"value"}传参  \ 字符串传参
     * @param request http请求
     * @return 立马返回
     */
    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<Object> runAsync(@PathVariable("logicName") String logicName,
                              @RequestBody(required = false) String values,
                              HttpServletRequest request) {
        // 请求参数处理
        String params = this.getRequestParams(values, request);
        // The returned future is not awaited, so the reply does not depend on the logic's outcome,
        // and a null result is not logged.
        logicService.runAsync(logicName, params).whenComplete((o, e) -> {
            if (o != null) {
                LOGGER.debug("异步调用结果：{}", o);
            }
        });
        return R.ok("ok");
    }

    /**
     * 开发人员调试，执行后清除所有缓存
     * @return 写死为ok
     */
    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearAll", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<String> clearAllCache() {
        ResourceIndexer.clearLogicCache();
        ResourceIndexer.clearSqlCache();
        return R.ok("ok");
    }

    private String getValues(String values, HttpServletRequest request) {
        // Bodies that do not start with "{" (null, plain text or a JSON array) are wrapped as
        // {"str": body, "header": {...}}. A null body leaves out "str", since org.json's put with
        // a null value stores nothing. Example: body abc with one header h: v gives
        // {"str":"abc","header":{"h":"v"}}.
        if (values == null || !values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("str", values);
            // 字符串传参时需要获取request中的请求头传递给logic
            Enumeration<String> headerNames = request.getHeaderNames();
            // The servlet API lets getHeaderNames return null when the container denies header
            // access; then no header object is added.
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    header.put(headerName, request.getHeader(headerName));
                }
                paramJson.put(RESPONSE_HEADER, header);
            }
            values = paramJson.toString();
        }
        return values;
    }

    private String getRequestParams(String values, HttpServletRequest request) {
        String params;
        // 如果请求为GET请求且请求体为空，则使用请求参数
        if (request.getMethod().equals(HttpMethod.GET.name()) && Optional.ofNullable(values).isEmpty()) {
            Map<String, String[]> parameterMap = request.getParameterMap();
            // Each parameter value is a String array, so it becomes a JSON array: ?a=1&a=2 gives
            // {"a":["1","2"]}.
            JSONObject parameterMapObj = new JSONObject(parameterMap);
            params = parameterMapObj.toString();
        } else {
            params = this.getValues(values, request);
        }
        return params;
    }

    private R<Object> runMain(String logicName,
                              String values,
                              HttpServletResponse response) {
        // 调用 logic
        Object runResult = logicService.run(logicName, values);
        // 如果提取后的数据是个 JSONObject 类型且带有 头和内容则为StreamResult  头为一系列需要响应头 内容则为文件流
        if (runResult instanceof JSONObject && ((JSONObject) runResult).has(RESPONSE_HEADER) && ((JSONObject) runResult).has(RESPONSE_CONTENT)) {
            // 获取返回对象的头
            JSONObject object = (JSONObject) runResult;
            JSONObject paramHeader = object.getJSONObject(RESPONSE_HEADER);
            for (String key : paramHeader.keySet()) {
                // Header values are turned into text with String.valueOf, so numbers and booleans
                // are accepted too.
                response.setHeader(key, String.valueOf(paramHeader.get(key)));
            }

            runResult = object.get(RESPONSE_CONTENT);
        }
        // 返回对象二次处理
        Object result;
        // Normalises the result: org.json types become a plain Map or List, existing Maps and
        // Collections pass through, and anything else is wrapped under the value key as its
        // toString, or as null.
        if (runResult instanceof JSONObject) {
            result = ((JSONObject) runResult).toMap();
        } else if (runResult instanceof JSONArray) {
            result = ((JSONArray) runResult).toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>(1);
            objResult.put(RESPONSE_VALUE, runResult == null ? null : runResult.toString());
            result = objResult;
        }
        // 解析报文体返回的结果
        if (result instanceof Map && ((Map<?, ?>) result).containsKey("status")) {
            // The cast requires status to hold an Integer.
            int status = (int) ((Map<?, ?>) result).get("status");
            if (status == R.SUCCESS && ((Map) result).containsKey("data")) {
                return R.ok(((Map) result).get("data"));
            } else if (status != R.SUCCESS && ((Map) result).containsKey("msg")) {
                return R.fail(status, (String) ((Map) result).get("msg"));
            }
        }
        return R.ok(result);
    }

}
