/*
 * Host response object with the Ecs entity's fields and nothing added.
 */
package com.velvedex.vo;

import com.velvedex.entity.Ecs;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class EcsVO extends Ecs {
    private static final long serialVersionUID = 1L;
}
