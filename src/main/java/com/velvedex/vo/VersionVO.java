/*
 * A view object that carries every Version field and adds none of its own; its Lombok equals and
 * hashCode also compare the inherited Version fields.
 */
package com.velvedex.vo;

import com.velvedex.entity.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class VersionVO extends Version {
    private static final long serialVersionUID = 1L;
}
