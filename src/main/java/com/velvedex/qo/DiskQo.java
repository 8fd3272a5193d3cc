/*
 * Carries one disk's name, mount, usage percent and a disk value, all as strings, with
 * Lombok-generated accessors.
 */
package com.velvedex.qo;

import java.io.Serializable;

import lombok.Data;

/**
 * 磁盘信息QO
 *
 */
@Data
public class DiskQo implements Serializable {
    private String diskName;
    private String diskMount;
    private String diskPercent;
    private String disk;
}
