package com.af.v4.system.common.jpa.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体服务
 */
@Service
public class EntityService {

    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询表中所有数据
     *
     * @param columns   查询列，逗号分隔
     * @param tableName 表名
     * @return 每行一个JSONObject（列名 -> 值）
     */
    public JSONArray findAll(String columns, String tableName) {
        return new JSONArray(jdbcTemplate.queryForList("select " + columns + " from " + tableName));
    }

    /**
     * 插入一行，只包含对象中的字段
     *
     * @param tableName 表名
     * @param entity    字段 -> 值
     */
    public void partialSave(String tableName, JSONObject entity) {
        List<String> columns = new ArrayList<>(entity.keySet());
        List<Object> values = new ArrayList<>();
        columns.forEach(column -> values.add(entity.get(column)));
        String sql = "insert into " + tableName + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        jdbcTemplate.update(sql, values.toArray());
    }
}
