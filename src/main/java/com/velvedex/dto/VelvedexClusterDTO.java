/*
 * Describes one cluster node: its type, physical machine id and port. Bean Validation rejects a
 * blank type or a null machine id with the given messages, while port has no constraint, so null
 * passes.
 */
package com.velvedex.dto;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class VelvedexClusterDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 节点类型
     */
    @Valid
    @NotBlank(message = "节点类型不能为空")
    private String nodeType;

    /**
     * 物理机id
     */
    @Valid
    @NotNull(message = "物理机id不能为空")
    private Integer ecsId;

    /**
     * 端口
     */
    @Valid
    private Integer port;
}
