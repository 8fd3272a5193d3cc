/*
 * Holds the cpu, men and disk lists for a cluster line chart.
 */
package com.velvedex.dto;

import java.util.List;

import lombok.Data;

/**
 * 集群折线图参数模型
 */
@Data
public class ClusterEchartDTO {

    List<EchartTimeDTO> cpuInfoList;

    List<EchartTimeDTO> menInfoList;

    List<EchartTimeDTO> diskInfoList;
}
