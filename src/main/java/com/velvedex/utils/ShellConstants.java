package com.velvedex.utils;

/**
 * 节点命令
 */
public class ShellConstants {
    /**
     * 部署目录下的启动脚本, 其后接 start、stop 或 restart
     */
    public static final String launcherCommand = "bin/launcher ";
}
