/*
 * Host request body; it carries every Ecs field and adds nothing.
 */
package com.velvedex.dto;

import com.velvedex.entity.Ecs;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 主机参数
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class EcsDTO extends Ecs {
    private static final long serialVersionUID = 1L;
}
