/*
 * 替身（stand-in）：真正的表达式引擎无法获取，此类用 Nashorn（javax.script）代替它，
 * 把 Logic 源码当作 JavaScript 编译和执行，只提供本项目调用的成员。
 */
package com.af.v4.system.common.expression.core;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Logic程序（替身）
 */
public class Program {

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

    private final String source;

    private CompiledScript script;

    public Program(String source) {
        this.source = source;
    }

    /**
     * 编译源码，语法错误时抛出带行列号的异常
     */
    public void parse() {
        try {
            script = ((Compilable) ENGINE).compile(source);
        } catch (ScriptException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 在独立的全局作用域中执行已编译的源码
     *
     * @param data 传给Logic的参数，源码中为 data
     * @return 最后一个表达式的值：对象为JSONObject，数组为JSONArray，其余为原值
     */
    public Object run(JSONObject data) {
        Bindings scope = ENGINE.createBindings();
        try {
            scope.put("data", ENGINE.eval("JSON.parse(" + JSONObject.quote(data.toString()) + ")", scope));
            Object result = script.eval(scope);
            if (!(result instanceof ScriptObjectMirror)) {
                return result;
            }
            ScriptObjectMirror json = (ScriptObjectMirror) scope.get("JSON");
            String text = (String) json.callMember("stringify", result);
            return ((ScriptObjectMirror) result).isArray() ? new JSONArray(text) : new JSONObject(text);
        } catch (ScriptException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
