/*
 * Maps one row of the sys_velvedex_cluster_config table, which holds a single property of a
 * cluster's configuration file: its key, value, value type and description, plus its file type,
 * ordering and owning cluster. Lombok generates the accessors, and equals and hashCode also
 * compare the fields inherited from BaseEntity because callSuper is true. The cluster is
 * identified twice, by velvedexClusterId and by clusterCode.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.mp.base.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 * openlookeng集群配置
 * </p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("sys_velvedex_cluster_config")
public class VelvedexClusterConfig extends BaseEntity {

    /**
     * Fixing the id at 1L keeps earlier serialized instances readable after fields are added or
     * removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 属性所属配置文件。如：
     * config
     * node.properties
     * jvm.config
     * log.properties
     * CatalogManager.properties
     * config-eventlistener.properties
     * file-access-control.properties
     * 或其他配置的自动义文件
     */
    private String type;
    /**
     * These add a display name and a group to the type code; ConfigTypeEnum pairs each type code
     * with a group code such as common or features.
     */
    private String typeName;
    private String typeGroupName;
    private String typeGroup;

    /**
     * 属性名称
     */
    private String proKeyName;

    /**
     * 属性值
     */
    private String proValue;

    /**
     * 属性类型(如string,int,double,boolean...)
     */
    private String proType;

    /**
     * 集群配置表ID
     */
    private Integer velvedexClusterId;

    /**
     * 集群编码
     */
    private String clusterCode;


    /**
     * 用户ID
     */
    private Integer createUserId;


    /**
     * 配置组
     */
    private String configGroup;

    /**
     * 集群连接类型(ssh,Telnet)
     */
    private String connectType;


    /**
     * 属性名称
     */
    private String proName;

    /**
     * openlookeng版本
     */
    private String version;

    /**
     * 项目根路径
     */
    private String filePath;

    /**
     * 配置角色
     */
    private String configRole;

    /**
     * 排序
     */
    private Integer orderNum;

    /**
     * 属性描述
     */
    private String descStr;


}
