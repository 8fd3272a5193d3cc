/*
 * Describes one cluster node stored in sys_velvedex_cluster and tied to a host through ecsId,
 * while runningState and node are not table columns. Chained setters return this, so several
 * setter calls can be strung together.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.mp.base.BaseEntity;
import com.velvedex.utils.LinuxShellUtils;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * openlookeng集群表实体类
 *
 */

@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
@TableName("sys_velvedex_cluster")
public class VelvedexCluster extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String name;
    private String nodeType;
    private String clusterCode;
    private Integer ecsId;
    private Integer port;
    private Integer createUserId;
    private String webUrl;
    private String version;
    @TableField(exist = false)
    private String runningState;
    @TableField(exist = false)
    private String node;

    private String installWay;

    private String configSynState;

    //适配自定义安装路径
    private String installationPath;

    /**
     * Lombok skips its own getter because this one exists. A null, empty or whitespace-only path
     * returns LinuxShellUtils.deployPath instead, while the field itself keeps the blank value.
     */
    public String getInstallationPath() {
        if (StringUtils.isBlank(installationPath)) return LinuxShellUtils.deployPath;
        return installationPath;
    }
}
