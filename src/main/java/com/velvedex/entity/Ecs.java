/*
 * Describes one server host stored in the sys_ecs table through MyBatis-Plus, with Lombok
 * generating accessors and an equals and hashCode that include the inherited BaseEntity fields.
 * Fields marked exist = false are never read from or written to the table; they only carry runtime
 * figures such as memory, CPU, disk and process counts alongside the stored connection details.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.core.mp.base.BaseEntity;
import com.velvedex.qo.DiskQo;
import com.velvedex.qo.LogFileQO;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集群部署实体类
 *
 */

@EqualsAndHashCode(callSuper = true)
@Data
@TableName("sys_ecs")
public class Ecs extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String name;
    private String ip;
    private String serviceIp;
    private Integer port;
    /**
     * Checked only when Bean Validation runs on this object, where a null or empty value fails
     * with the given message.
     */
    @NotEmpty(message = "账号不能为空")
    private String userName;
    @NotEmpty(message = "密码不能为空")
    private String passWord;
    private Integer createUserId;
    @TableField(exist = false)
    private String state;
    @TableField(exist = false)
    private String clustersNum;
    @TableField(exist = false)
    private String runNum;
    @TableField(exist = false)
    private String closeNum;
    @TableField(exist = false)
    private String memoryUsage;
    @TableField(exist = false)
    private String memory;
    @TableField(exist = false)
    private String cpu;

    @TableField(exist = false)
    private String diskOccupancy;
    @TableField(exist = false)
    private String diskCapacity;
    @TableField(exist = false)
    List<DiskQo> disks;
    @TableField(exist = false)
    LogFileQO logFileQO;
    @TableField(exist = false)
    private String java;

    @TableField(exist = false)
    private String py;

    @TableField(exist = false)
    private String ssh;

    /**
     * Both role flags start as false, so a new instance is neither a worker nor a coordinator
     * until one is set.
     */
    @TableField(exist = false)
    private Boolean workerNodes=false;

    @TableField(exist = false)
    private Boolean coordinator=false;

    public Ecs() {
        //默认端口取自配置常量
        this.port= Integer.valueOf(Constant.PORT.getMsg());
    }
}
