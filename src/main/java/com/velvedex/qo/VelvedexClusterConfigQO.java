/*
 * Query conditions for cluster configuration entries on top of BaseQuery. Every field here carries
 * @QueryCondition: entry type, connection type, property key, property name, property value, the
 * owning openLooKeng cluster id and the creator id. Lombok @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.velvedex.qo;

import com.velvedex.core.mp.annotation.QueryCondition;
import com.velvedex.core.mp.base.BaseQuery;

import lombok.Data;

/**
* @Description: 集群配置查询条件
 */
@Data
public class VelvedexClusterConfigQO extends BaseQuery {

    private static final long serialVersionUID = 1L;

            
    /**
    * 类型
    */
    @QueryCondition
    private String type;
            
    /**
    * 连接类型
    */
    @QueryCondition
    private String connectType;
            
    /**
    * 属性key
    */
    @QueryCondition
    private String proKeyName;
            
    /**
    * 属性名
    */
    @QueryCondition
    private String proName;
            
    /**
    * 属性值
    */
    @QueryCondition
    private String proValue;
            
    /**
    * openLooKeng集群id
    */
    @QueryCondition
    private Integer velvedexClusterId;
            
    /**
    * 创建者
    */
    @QueryCondition
    private Integer createUserId;
    
}
