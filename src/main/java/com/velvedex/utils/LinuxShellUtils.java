/*
 * Runs work on remote hosts over SSH with JSch through Hutool: shell commands over exec channels,
 * file transfer over SFTP, and a plain TCP reachability check. Every helper takes an SshUserDTO
 * and opens its session through getSession. Credentials come from a host record or, through
 * getVelveDexUser, from the configured run user. Upload helpers run mkdir over exec before the
 * SFTP put. The run user name and password reach static fields through Spring setters, so static
 * calls before this bean exists see null.
 */
package com.velvedex.utils;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.ssh.ChannelType;
import cn.hutool.extra.ssh.JschUtil;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.velvedex.core.dto.SshUserDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.SysFile;
import com.velvedex.entity.VelvedexCluster;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 通过 SSH 在主机上执行的操作
 */
@Component
public class LinuxShellUtils {
    private static final Logger log = LoggerFactory.getLogger(LinuxShellUtils.class);

    /**
     * 默认安装目录
     */
    public static String deployPath = "/opt/velvedex/";

    /**
     * 主机上脚本所在目录
     */
    public static String shellPath = "/opt/velvedex/shell/";

    /**
     * Scripts copied from the classpath "shell/" folder to shellPath; getOsInfo runs only the
     * first one, and the others are only uploaded here.
     */
    private static final String[] SHELLS = {"osInfo.sh", "getNetItem.sh"};

    private static String runUser;

    private static String runPassword;

    @Value("${velvedex.runUser}")
    public void setRunUser(String user) {
        runUser = user;
    }

    @Value("${velvedex.runPassword}")
    public void setRunPassword(String password) {
        runPassword = password;
    }

    /**
     * 端口不可达时抛出异常
     */
    public static void ping(String ip, Integer port) throws IOException {
        try (Socket socket = new Socket()) {
            // Waits up to 3000 ms; a refused or timed-out connection throws, and the socket is
            // closed either way.
            socket.connect(new InetSocketAddress(ip, port), 3000);
        }
    }

    private static Session getSession(SshUserDTO ssh) {
        return JschUtil.getSession(ssh.getSshHost(), ssh.getSshPort(), ssh.getSshUser(), ssh.getSshPass());
    }

    /**
     * 执行命令并返回输出; 输出流在连接前取得, 以免快速结束的命令的结束信号丢失
     */
    public static String execCmd(SshUserDTO ssh, String cmd) {
        // Only the channel is disconnected in finally; the session is left as JschUtil returned
        // it.
        ChannelExec channel = (ChannelExec) JschUtil.createChannel(getSession(ssh), ChannelType.EXEC);
        try {
            channel.setCommand(cmd);
            // The command gets no standard input.
            channel.setInputStream(null);
            InputStream in = channel.getInputStream();
            channel.connect();
            // Reading to end of stream waits until the command closes its output. Only standard
            // output is read, so commands that need their error text redirect it with 2>&1, as
            // removeDirectory does.
            return IoUtil.read(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Errors are rethrown unchecked, with the host put in front of the message.
            throw new IllegalStateException(ssh.getSshHost() + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * 把脚本放到主机上并执行, 读出系统信息; 连接失败时返回空的结果
     */
    public static Map<String, String> getOsInfo(SshUserDTO ssh) {
        Map<String, String> res = new HashMap<>();
        try {
            // The directory is made first because an SFTP put does not create missing directories.
            execCmd(ssh, "mkdir -p " + shellPath);
            ChannelSftp sftp = JschUtil.openSftp(getSession(ssh));
            try {
                for (String shell : SHELLS) {
                    try (InputStream in = ResourceUtil.getStream("shell/" + shell)) {
                        sftp.put(in, shellPath + shell);
                    }
                }
            } finally {
                sftp.disconnect();
            }
            // chmod and the first script run as one command joined by &&, so the script runs only
            // if chmod succeeded.
            String out = execCmd(ssh, "chmod +x " + shellPath + "*.sh && " + shellPath + SHELLS[0]);
            // Output is read as KEY=VALUE lines: "cpu=8" gives key "cpu" and value "8". Lines with
            // no "=", or starting with it, are skipped. A value keeps any later "=", and a
            // repeated key keeps its last value.
            for (String line : StrUtil.splitTrim(out, '\n')) {
                int i = line.indexOf('=');
                if (i > 0) {
                    res.put(line.substring(0, i), line.substring(i + 1));
                }
            }
        } catch (Exception e) {
            // Any failure returns whatever was parsed before it, usually an empty map since
            // parsing comes last.
            log.info("host:{} get os info fail:{}", ssh.getSshHost(), e.getMessage());
        }
        return res;
    }

    public static List<String> listFile(SshUserDTO ssh, String path) {
        // ls -1 prints one name per line; a missing path prints nothing to standard output, so the
        // result is an empty list.
        return StrUtil.splitTrim(execCmd(ssh, "ls -1 " + path + " 2>/dev/null"), '\n');
    }

    public static Boolean uploadFileToLinux(SshUserDTO ssh, File file, String remoteDir) {
        try {
            execCmd(ssh, "mkdir -p " + remoteDir);
            ChannelSftp sftp = JschUtil.openSftp(getSession(ssh));
            try {
                // addSuffixIfNot puts exactly one slash between the directory and the file name.
                sftp.put(file.getAbsolutePath(), StrUtil.addSuffixIfNot(remoteDir, "/") + file.getName());
            } finally {
                sftp.disconnect();
            }
            // Failures give false and are logged instead of thrown.
            return true;
        } catch (Exception e) {
            log.info("host:{} upload {} fail:{}", ssh.getSshHost(), file.getName(), e.getMessage());
            return false;
        }
    }

    /**
     * 把 unpackFilePath 下 upload/ 里的安装包解压到 path
     */
    public static void unpackFile(SshUserDTO ssh, String path, SysFile sysFile, String unpackFilePath) {
        // unpackFilePath must end with "/", since "upload/" is appended to it.
        // --strip-components=1 drops the archive's top folder, so "pkg/bin/launcher" lands as path
        // + "bin/launcher".
        execCmd(ssh, "mkdir -p " + path + " && tar -xzf " + unpackFilePath + "upload/" + sysFile.getFileName()
                + " -C " + path + " --strip-components=1");
    }

    public static void createDirAndPermit(SshUserDTO ssh, String path) {
        // chmod 777 applies only to the last directory, not to parents that -p creates.
        execCmd(ssh, "mkdir -p " + path + " && chmod 777 " + path);
    }

    public static void delConfigFile(SshUserDTO ssh, String deployPath) {
        // deployPath must end with "/"; this empties etc but keeps the directory itself.
        execCmd(ssh, "rm -rf " + deployPath + "etc/*");
    }

    public static void removeDirectory(SshUserDTO ssh, String path) throws SftpException {
        // rm -rf prints nothing on success, so any output, with stderr merged in, is treated as
        // failure and raised as a permission-denied SftpException.
        String out = execCmd(ssh, "rm -rf " + path + " 2>&1");
        if (StrUtil.isNotBlank(out)) {
            throw new SftpException(ChannelSftp.SSH_FX_PERMISSION_DENIED, out);
        }
    }

    public static void downSftpFile(SshUserDTO ssh, String remoteFile, String localDir) throws SftpException {
        ChannelSftp sftp = JschUtil.openSftp(getSession(ssh));
        try {
            // The SFTP channel is closed even when the transfer fails.
            sftp.get(remoteFile, localDir);
        } finally {
            sftp.disconnect();
        }
    }

    /**
     * 在主机上创建运行用户
     */
    public static void addDefaultUser(SshUserDTO ssh) {
        try {
            // useradd runs only when id -u fails, which means the user does not exist. chpasswd
            // comes after ";", so it runs either way and also resets an existing user's password
            // to the configured one. Failures are only logged.
            execCmd(ssh, "id -u " + runUser + " >/dev/null 2>&1 || useradd -m -s /bin/bash " + runUser
                    + "; echo '" + runUser + ":" + runPassword + "' | chpasswd");
        } catch (Exception e) {
            log.info("host:{} add user fail:{}", ssh.getSshHost(), e.getMessage());
        }
    }

    /**
     * 运行用户在该主机上的登录信息
     */
    public static SshUserDTO getVelveDexUser(Ecs ecs) {
        // Uses the host's IP and SSH port with the configured run user rather than the host's own
        // login.
        SshUserDTO ssh = new SshUserDTO();
        ssh.setSshHost(ecs.getIp());
        ssh.setSshPort(ecs.getPort());
        ssh.setSshUser(runUser);
        ssh.setSshPass(runPassword);
        return ssh;
    }

    /**
     * 节点版本在其安装目录下的部署目录
     */
    public static String getDeployPath(VelvedexCluster cluster) {
        // Example: installationPath "/opt/velvedex/" and version "1.2" give
        // "/opt/velvedex/velvedex-server-1.2/"; installationPath must end with "/".
        return cluster.getInstallationPath() + "velvedex-server-" + cluster.getVersion() + "/";
    }
}
