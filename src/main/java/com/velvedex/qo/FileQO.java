/*
 * File query conditions on top of BaseQuery. The file path, creator id, ifDelete flag and version
 * fields carry @QueryCondition, while upgradeWay carries no such annotation. Lombok @Data
 * generates getters, setters, equals, hashCode and toString.
 */
package com.velvedex.qo;

import com.velvedex.core.mp.annotation.QueryCondition;
import com.velvedex.core.mp.base.BaseQuery;

import lombok.Data;

/**
* @Description: 文件查询条件
 */
@Data
public class FileQO extends BaseQuery {

    private static final long serialVersionUID = 1L;

            
    /**
    * 文件路径
    */
    @QueryCondition
    private String filePath;
            
    /**
    * 创建者
    */
    @QueryCondition
    private Integer createUserId;
            
    /**
    * 是否删除
    */
    @QueryCondition
    private Boolean ifDelete;
            
    /**
    * 文件版本
    */
    @QueryCondition
    private String version;
            
    /**
    * 升级方式
    */
    private Integer upgradeWay;
    
}
