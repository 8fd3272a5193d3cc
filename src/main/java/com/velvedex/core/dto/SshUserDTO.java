/*
 * Host, port and credentials used to open one SSH session.
 */
package com.velvedex.core.dto;

import lombok.Data;

/**
 * SSH 登录信息
 */
@Data
public class SshUserDTO {
    private String sshHost;
    private Integer sshPort;
    private String sshUser;
    private String sshPass;
}
