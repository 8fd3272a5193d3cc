/*
 * Names a node by id and type together with a list of its log file paths.
 */
package com.velvedex.qo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 节点日志文件
 */
@Data
public class LogFileQO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Integer id;
    private String nodeType;
    private List<String> logFilePaths;
}
