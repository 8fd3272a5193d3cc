/*
 * Row of sys_file for an installation package. It is either a user upload with a local path, or a
 * system package found on the download site with a download URL and createUserId -1. The system
 * list skips rows whose ifDelete is true.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.mp.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 安装包文件; 系统包的创建者为 -1
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("sys_file")
public class SysFile extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private String filePath;
    private String version;
    private String downloadUrl;
    private Integer createUserId;
    private Boolean ifDelete;
    private Integer upgradeWay;
}
