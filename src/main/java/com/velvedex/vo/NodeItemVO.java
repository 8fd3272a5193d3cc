/*
 * Holds one node's version, address, memory and CPU figures, role, state and log, with chaining
 * Lombok setters.
 */
package com.velvedex.vo;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class NodeItemVO {

    private String version;
    private String ip;
    /**
     * These four figures default to zero, not null, until a setter replaces them.
     */
    private Double useRam = 0d;
    private Double totalRam = 0d;
    private Double totalCpu = 0d;
    private Double useCpu = 0d;
    private String role;
    private String state;
    private List<String> log;
    private Integer ecsId;
    private String installationPath;
}
