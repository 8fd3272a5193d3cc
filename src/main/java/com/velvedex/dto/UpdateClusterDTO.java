/*
 * Names a file id, target node ids and a start flag.
 */
package com.velvedex.dto;

import java.util.List;

import lombok.Data;

@Data
public class UpdateClusterDTO {
    private Integer fileId;
    private List<Integer> nodeIds;
    private Boolean isStart;
}
