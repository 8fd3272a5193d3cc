/*
 * Extends the MyBatis-Plus service with a builder that turns a query object into equality
 * conditions, so subclasses can filter and page with one call.
 */
package com.velvedex.core.mp.base;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velvedex.core.mp.annotation.QueryCondition;

import java.lang.reflect.Field;

/**
 * 服务实现基类
 */
public class BaseServiceImpl<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> implements BaseService<T> {

    /**
     * 由查询对象中标记 {@link QueryCondition} 且非空的字段生成 eq 条件
     */
    public QueryWrapper<T> getQueryChainWrapper(Object query) {
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        // Example: a VelvedexClusterQO with clusterCode "c1" and ecsId 3, all else null, yields
        // cluster_code = 'c1' AND ecs_id = 3; unmarked fields such as pageNo or ip add nothing.
        for (Field field : ReflectUtil.getFields(query.getClass())) {
            if (field.isAnnotationPresent(QueryCondition.class)) {
                Object value = ReflectUtil.getFieldValue(query, field);
                if (value != null) {
                    // Column names are the field names converted from camelCase to snake_case, so
                    // each marked field must match its column that way.
                    wrapper.eq(StrUtil.toUnderlineCase(field.getName()), value);
                }
            }
        }
        return wrapper;
    }
}
