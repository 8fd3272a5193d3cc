/*
 * Deploys, configures, upgrades, starts, stops and removes cluster nodes on remote hosts over SSH,
 * keeping the node and config rows in the database in step with the remote state. Node rows carry
 * an ECS host id; each operation loads the host, builds SSH credentials and calls LinuxShellUtils
 * to make directories, upload files, unpack packages or run the launcher. Config sync builds
 * key=value files in a local staging directory under fileDir and uploads them into the node's
 * deploy path. Multi-node deploys and upgrades run one task per node on a CompletionService and
 * handle coordinator-type nodes before worker-type nodes. Restarting a node always syncs its
 * config files first.
 */
package com.velvedex.service.impl;

import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.EnumUtil;
import cn.hutool.http.HttpUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.jcraft.jsch.SftpException;
import com.velvedex.core.boot.dto.LoginUserInfoDTO;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.core.boot.utils.JwtTokenUtil;
import com.velvedex.core.dto.SshUserDTO;
import com.velvedex.core.tool.Md5Utils;
import com.velvedex.dto.UpdateClusterDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.entity.SysFile;
import com.velvedex.enums.ConfigSynStateEnum;
import com.velvedex.enums.ConfigTypeEnum;
import com.velvedex.enums.NodeTypeEnum;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.EcsMapper;
import com.velvedex.mapper.VelvedexClusterConfigMapper;
import com.velvedex.mapper.VelvedexClusterMapper;
import com.velvedex.service.IEcsService;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.utils.LinuxShellUtils;
import com.velvedex.utils.ShellConstants;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; all of its state is the injected collaborators and two configuration
 * values, so one instance is shared across callers.
 */
@Service
public class VelveDexServiceImpl implements IVelveDexService {

    private static final Logger log = LoggerFactory.getLogger(VelveDexServiceImpl.class);

    @Autowired
    private IVelvedexClusterService velvedexClusterService;
    @Autowired
    private IVelvedexClusterConfigService velvedexClusterConfigService;
    @Resource
    private VelvedexClusterConfigMapper velvedexClusterConfigMapper;
    @Autowired
    private IFileService fileService;
    @Autowired
    private IEcsService ecsService;
    /**
     * Local root directory: config files are staged under it, "file" config values are resolved
     * against it, and downloaded packages go under its download folder.
     */
    @Value("${velvedex.fileDir}")
    private String fileDir;
    /**
     * Address probed with a short timeout before downloading default packages, to detect whether
     * the internet is reachable.
     */
    @Value("${velvedex.downloadUrl}")
    private String downloadUrl;
    /**
     * Passed to JwtTokenUtil to read the login user; that user's id is used both as the cluster
     * code and as the config owner id.
     */
    @Autowired
    private Audience audience;
    @Resource
    private VelvedexClusterMapper velvedexClusterMapper;
    @Resource
    private EcsMapper ecsMapper;

    /**
     * Returns the node's deploy path from LinuxShellUtils and, as a side step, creates both that
     * path and the upload folder on the node's host. The upload folder is installationPath with
     * "upload/" appended directly, so the installation path needs a trailing slash, e.g.
     * "/opt/velvedex/" gives "/opt/velvedex/upload/". Every call opens remote commands, and
     * deployNode, config sync and state changes all call it.
     */
    public String getDeployPath(VelvedexCluster velvedexCluster) {
        String path = LinuxShellUtils.getDeployPath(velvedexCluster);
        // 顺便创建uploadPath文件夹
        String uploadPath = velvedexCluster.getInstallationPath() + "upload/";
        Integer ecsId = velvedexCluster.getEcsId();
        Ecs ecs = ecsService.getById(ecsId);
        SshUserDTO sshUserDTO = new SshUserDTO();
        sshUserDTO.setSshUser(ecs.getUserName());
        // The stored host password is passed through Md5Utils.decrypt before being used for SSH.
        sshUserDTO.setSshPass(Md5Utils.decrypt(ecs.getPassWord()));
        sshUserDTO.setSshPort(ecs.getPort());
        sshUserDTO.setSshHost(ecs.getIp());
        LinuxShellUtils.createDirAndPermit(sshUserDTO, path);
        LinuxShellUtils.createDirAndPermit(sshUserDTO, uploadPath);
        return path;
    }

    /**
     * Maps a config type string to ConfigTypeEnum by enum constant name after upper-casing it, so
     * "jvm" matches a constant named JVM. Strings with no matching constant fall back to UN_KNOWN
     * instead of returning null.
     */
    public ConfigTypeEnum getConfigTypeEnumByType(String type) {
        // 返回的是 LinkedHashMap
        Map<String, ConfigTypeEnum> enumMap = EnumUtil.getEnumMap(ConfigTypeEnum.class);
        ConfigTypeEnum configTypeEnum = enumMap.get(type.toUpperCase());
        if (configTypeEnum == null) {
            configTypeEnum = ConfigTypeEnum.UN_KNOWN;
        }
        return configTypeEnum;
    }

    /**
     * Rebuilds and uploads every config file of one node. Configs are filtered to this node and
     * version, grouped by type, and within a type by config group; each group becomes one file of
     * key=value lines, except JVM groups, whose values are written as raw lines. Any exception in
     * a group is rethrown as BizException, which ends the loops and leaves the remaining groups
     * unsynced.
     */
    public void deployNodeConfigFile(VelvedexCluster velvedexCluster, List<VelvedexClusterConfig> clusterConfigList,
                                     SshUserDTO sshUserDTO) {
        Long start = System.currentTimeMillis();
        log.info("{}:节点开始同步配置文件,ip:{}", velvedexCluster.getId(), sshUserDTO.getSshHost());
        // The caller may pass the configs of a whole cluster, so only rows with this node's id and
        // its current version, compared case-insensitively, are kept.
        clusterConfigList = clusterConfigList.stream().filter(a ->
                velvedexCluster.getId().equals(a.getVelvedexClusterId())
                        && velvedexCluster.getVersion().equalsIgnoreCase(a.getVersion())
        ).collect(Collectors.toList());
        // k:配置大类,v:该大类下的配置项
        Map<String, List<VelvedexClusterConfig>> configMap =
                clusterConfigList.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getType));
        // Computed before the remote delete because it also makes sure the deploy and upload
        // folders exist on the host.
        String deployPath = getDeployPath(velvedexCluster);
        // 第一步删除远程的配置文件和本地的同步数据
        LinuxShellUtils.delConfigFile(sshUserDTO, deployPath);
        // Local staging folder for this node, e.g. fileDir "/data" + deployPath "/opt/x/" + id 5
        // gives "/data/opt/x/5/". Its old files are deleted because files are later written with
        // appendLines, which would otherwise add lines to the previous sync's output.
        String fullPath = fileDir + deployPath + velvedexCluster.getId() + "/";
        boolean fileDirExist = FileUtil.exist(fullPath);
        if (fileDirExist) {
            File dir = new File(fullPath);
            List<String> fileNameList = Arrays.asList(dir.list());
            if (!fileNameList.isEmpty()) {
                fileNameList.forEach(a -> {
                    String filePath = fullPath + a;
                    try {
                        FileUtil.del(filePath);
                    } catch (Exception e) {
                        // A failed local delete is logged only; the sync carries on.
                        log.error("del configFile:{}, fail:{}", filePath, e.getMessage());
                    }
                });
            }
        }

        Boolean isHa = false;
        String clusterCode = velvedexCluster.getClusterCode();
        // HA is decided per cluster, so all nodes sharing this node's cluster code are loaded to
        // count the coordinator-type ones.
        List<VelvedexCluster> velvedexClusterList = velvedexClusterService.listClusterByCode(clusterCode);

        // 此条件:Coordinator节点个数>=2
        Long masterCount = velvedexClusterList.stream().filter(h ->
                NodeTypeEnum.COORDINATOR.listMasterType().contains(h.getNodeType())).count();
        // 此条件:clusterConfigList 中配置了 filesystem 和 statestore
        Boolean ifConfigFileSystem = clusterConfigList.stream().filter(u ->
                u.getTypeGroup().equalsIgnoreCase(ConfigTypeEnum.FILESYSTEM.getType())).count() > 0;
        Boolean ifConfigStateStore = clusterConfigList.stream().filter(u ->
                u.getTypeGroup().equalsIgnoreCase(ConfigTypeEnum.STATESTORE.getType())).count() > 0;
        // 三个条件满足才开启ha模式
        if (ifConfigFileSystem && ifConfigStateStore && masterCount >= 2) {
            isHa = true;
            log.info("Cluster opens Ha mode");
        }

        // Copy kept effectively final so the lambdas below can read it.
        final Boolean finalIsHa = isHa;
        configMap.forEach((k, v) -> {
            ConfigTypeEnum configTypeEnum = getConfigTypeEnumByType(k);
            Map<String, List<VelvedexClusterConfig>> configGroupMap =
                    v.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getConfigGroup));
            // With more than one config group in a type, each group gets its own file name. With a
            // single group, the configured file path is used unchanged.
            Integer groupSize = configGroupMap.size();
            configGroupMap.forEach((kk, vv) -> {
                try {
                    // All rows in a group are expected to share one file path; the first distinct
                    // value is used, or "" when none is set, and a blank path means the file is
                    // not written.
                    String filePath = vv.stream().map(a -> a.getFilePath()).distinct().findFirst().orElse("");
                    String fullFilePath = fullPath;
                    if (groupSize > 1) {
                        String[] filePathArry = filePath.split("\\.");
                        // Group name in lower case plus the text after the first dot of the path.
                        // E.g. path "/etc/catalog/hive.properties" and group "HIVE2" give
                        // "hive2.properties" in the staging folder.
                        fullFilePath = fullFilePath + kk.toLowerCase() + "." + filePathArry[1];
                    } else {
                        fullFilePath = fullFilePath + filePath;
                    }
                    Map<String, String> configFileMap = new HashMap<>();
                    vv.forEach(a -> {
                        String proType = a.getProType();
                        // Rows of pro type "file" list comma-separated paths relative to fileDir.
                        // Each one that exists locally is uploaded straight into the deploy path;
                        // missing ones are skipped without an error.
                        if ("file".equalsIgnoreCase(proType)) { //  同步文件
                            String proVal = a.getProValue();
                            if (StringUtils.isNotBlank(proVal)) {
                                List<String> fileList = Arrays.asList(proVal.split(","));
                                fileList.forEach(f -> {
                                    File configFile = new File(fileDir + f);
                                    if (configFile.exists()) {
                                        LinuxShellUtils.uploadFileToLinux(sshUserDTO, configFile, deployPath);
                                    }
                                });
                            }
                        }
                        // type=filesystem,statestore,config,jvm,log,resource-groups的值
                        configFileMap.put(a.getProKeyName(), a.getProValue());
                    });
                    List<String> newLines = null;
                    if (configTypeEnum.getType().equalsIgnoreCase(ConfigTypeEnum.JVM.getType())) {
                        // JVM options are written as the raw values in list order, without keys.
                        newLines = vv.stream().map(a -> a.getProValue()).collect(Collectors.toList());
                    } else {
                        // 系统处理 config 配置文件
                        if (configTypeEnum.getType().equalsIgnoreCase(ConfigTypeEnum.CONFIG.getType())) {
                            String nodeType = velvedexCluster.getNodeType();
                            // Worker nodes are forced to non-coordinator and lose
                            // discovery-server.enabled whatever the user set; in HA they also get
                            // the multiple-coordinator flag.
                            if (NodeTypeEnum.WORKER_NODES.getType().equalsIgnoreCase(nodeType)) {
                                configFileMap.put("coordinator", "false");
                                configFileMap.remove("discovery-server.enabled");
                                if (finalIsHa) {
                                    configFileMap.put("hetu.multiple-coordinator.enabled", "true");
                                }
                            }
                            // A pure coordinator does not schedule work on itself and runs the
                            // discovery server; in HA it also enables multiple coordinators and
                            // the embedded state store.
                            if (NodeTypeEnum.COORDINATOR.getType().equalsIgnoreCase(nodeType)) {
                                configFileMap.put("coordinator", "true");
                                configFileMap.put("node-scheduler.include-coordinator", "false");
                                configFileMap.put("discovery-server.enabled", "true");
                                if (finalIsHa) {
                                    configFileMap.put("hetu.multiple-coordinator.enabled", "true");
                                    configFileMap.put("hetu.embedded-state-store.enabled", "true");
                                }
                            }
                            // A node of type ALL acts as coordinator and also schedules work on
                            // itself.
                            if (NodeTypeEnum.ALL.getType().equalsIgnoreCase(nodeType)) {
                                configFileMap.put("coordinator", "true");
                                configFileMap.put("node-scheduler.include-coordinator", "true");
                                configFileMap.put("discovery-server.enabled", "true");
                                if (finalIsHa) {
                                    configFileMap.put("hetu.multiple-coordinator.enabled", "true");
                                    configFileMap.put("hetu.embedded-state-store.enabled", "true");
                                }
                            }
                        }
                        // 系统处理 statestore 配置文件
                        if (configTypeEnum.getType().equalsIgnoreCase(ConfigTypeEnum.STATESTORE.getType())) {
                            String nodeType = velvedexCluster.getNodeType();
                            if (NodeTypeEnum.COORDINATOR.getType().equalsIgnoreCase(nodeType)) {
                                // For coordinator nodes the statestore map is emptied, so no
                                // statestore file is written: the empty line list fails the write
                                // check below.
                                configFileMap.clear();
                            }
                        }
                        newLines = convertMapToLines(configFileMap);
                    }
                    // 写入本地文件并上传到节点
                    if (!newLines.isEmpty() && StringUtils.isNotBlank(filePath)) {
                        File file = new File(fullFilePath);
                        FileUtil.appendLines(newLines, file, Charset.defaultCharset());
                        // Remote folder is the path up to and including its last "/", minus its
                        // first character, so "/etc/config.properties" gives "etc/" and uploads to
                        // deployPath + "etc/".
                        String remoteDir = filePath.substring(0, filePath.lastIndexOf("/") + 1);
                        remoteDir = remoteDir.substring(1, remoteDir.length());
                        LinuxShellUtils.uploadFileToLinux(sshUserDTO, file, deployPath + remoteDir);
                    }
                } catch (Exception e) {
                    log.info("{}:The node starts to synchronize the configuration file abnormally,ip:{},err:{}", velvedexCluster.getId(), sshUserDTO.getSshHost(), e.getMessage());
                    throw new BizException("节点:" + velvedexCluster.getId() + "同步配置文件失败:" + e.getMessage());
                }
            });
        });
        Long end = System.currentTimeMillis();
        log.info("{}:Node starts sync configuration file complete,ip:{},time consuming:{}", velvedexCluster.getId(), sshUserDTO.getSshHost(), end - start);
    }

    /**
     * Turns each entry into a "key=value" line. Lines come in the map's iteration order, which for
     * a HashMap does not follow insertion order. An empty map gives an empty list, which the
     * caller uses to skip writing the file.
     */
    public List<String> convertMapToLines(Map<String, String> map) {
        List<String> lines = new ArrayList<>();
        map.forEach((k, v) -> {
            String res = k + "=" + v;
            lines.add(res);
        });
        return lines;
    }

    /**
     * Installs one node: makes the folders, uploads the package to the upload folder if a file of
     * that name is not already there, unpacks it into the installation path and, if asked,
     * restarts the node. Failures at any step are logged and rethrown as BizException naming the
     * node id. The clusterConfigList argument is not read here; a restart loads config from the
     * database instead.
     */
    public void deployNode(Ecs ecs, VelvedexCluster velvedexCluster, SysFile sysFile,
                           List<VelvedexClusterConfig> clusterConfigList, Boolean isStart) {
        Long start = System.currentTimeMillis();
        try {
            log.info("Start deploying nodes:{},ip:{}", velvedexCluster.getId(), ecs.getIp());
            String path = getDeployPath(velvedexCluster);
            String uploadPath = velvedexCluster.getInstallationPath() + "upload/";
            SshUserDTO sshUserDTO = LinuxShellUtils.getVelveDexUser(ecs);
            String unpackFilePath = velvedexCluster.getInstallationPath(); // 从这里解压
            String fileName = sysFile.getFileName();
            // 查看安装包是否存在
            List<String> fileNameList = LinuxShellUtils.listFile(sshUserDTO, uploadPath);
            // The package is uploaded only when the upload folder lacks a file of the same name,
            // so repeat deploys of the same version reuse the copy already on the host.
            if (!fileNameList.contains(fileName)) { // 是否已经上传过
                Long uploadStart = System.currentTimeMillis();
                log.info("{}:Prepare to upload the compressed package>>>>>>>>>>>>>>>>>>>fileName:{}", ecs.getIp(), fileName);
                File velveDexFile = new File(sysFile.getFilePath());
                // The package path comes from the SysFile row; a missing local file stops the
                // deploy before any upload.
                if (!velveDexFile.exists()) {
                    throw new BizException("安装包不存在!");
                }
                // 远程上传安装包
                Boolean res = LinuxShellUtils.uploadFileToLinux(sshUserDTO, velveDexFile, uploadPath);
                Long uploadEnd = System.currentTimeMillis();
                log.info("{}:The compressed package is uploaded,res:{}>>>>>>>>>>>>>>>>>>>time consuming:{}", ecs.getIp(), res, uploadEnd - uploadStart);
            }
            // 解压安装包
            LinuxShellUtils.unpackFile(sshUserDTO, path, sysFile, unpackFilePath);
            if (isStart) {
                // Restart syncs config files before running the launcher, so a newly unpacked node
                // starts with its stored config.
                restartNode(velvedexCluster.getId());
            }
        } catch (Exception e) {
            log.info("Deployment node exception:{},ip:{},err:{}", velvedexCluster.getId(), ecs.getIp(), e.getMessage());
            throw new BizException("节点:" + velvedexCluster.getId() + "部署失败:" + e.getMessage());
        }
        Long end = System.currentTimeMillis();
        log.info("Node deployment is complete:{},ip:{},time consuming:{}", velvedexCluster.getId(), ecs.getIp(), end - start);
    }

    /**
     * 同步配置文件
     */
    @Override
    public void deployNodeConfigFile(Ecs ecs, VelvedexCluster velvedexCluster,
                                     List<VelvedexClusterConfig> clusterConfigList) {
        // Builds SSH credentials for the host, then delegates to the full sync.
        SshUserDTO sshUserDTO = LinuxShellUtils.getVelveDexUser(ecs);
        deployNodeConfigFile(velvedexCluster, clusterConfigList, sshUserDTO);
    }

    /**
     * 同步配置文件到指定服务器上
     *
     * @param nodeId
     */
    public void deployNodeConfigFile(Integer nodeId) {
        // Loads the node and its configs for the node's current version and owner, then syncs.
        // changeNodeState uses this path, so the node's version in the database decides which
        // config rows are written.
        VelvedexCluster velvedexCluster = velvedexClusterService.getById(nodeId);
        List<VelvedexClusterConfig> clusterConfigList = velvedexClusterConfigService.listClusterConfig(
                velvedexCluster.getCreateUserId(), velvedexCluster.getId(),
                velvedexCluster.getVersion()
        );
        Integer ecsId = velvedexCluster.getEcsId();
        Ecs ecs = ecsService.getById(ecsId);
        deployNodeConfigFile(ecs, velvedexCluster, clusterConfigList);
    }

    /**
     * 同步集群的配置文件
     *
     * @param clusterCode
     */
    @Override
    public void deployClusterConfigFile(String clusterCode) {
        // All cluster configs are loaded once; each node's sync keeps only its own rows. Nodes are
        // synced one after another, and the first failure aborts the rest.
        List<VelvedexCluster> velvedexClusterList = velvedexClusterService.listClusterByCode(clusterCode);
        List<VelvedexClusterConfig> clusterConfigList = velvedexClusterConfigService.listConfigByClusterCode(clusterCode);
        velvedexClusterList.forEach(a -> {
            Ecs ecs = ecsService.getById(a.getEcsId());
            deployNodeConfigFile(ecs, a, clusterConfigList);
        });
    }

    /**
     * 部署当前用户集群的所有节点,先协调节点后工作节点
     *
     * @param fileId 安装包文件id
     */
    @Override
    public void deployCluster(Integer fileId, Boolean isStart) {
        // The login user's id is used as the cluster code.
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        String clusterCode = currentLoginUser.getId();
        List<VelvedexCluster> velvedexClusterList = velvedexClusterService.listClusterByCode(clusterCode);
        List<Integer> ecsIdList = velvedexClusterList.stream().map(a ->
                a.getEcsId()).collect(Collectors.toList());
        // 节点所在的服务器
        List<Ecs> ecsList = ecsService.listByIds(ecsIdList);
        // 协调(管理)节点
        List<VelvedexCluster> coordinatorList = velvedexClusterList.stream().filter(t -> {
            List<String> masterList = NodeTypeEnum.COORDINATOR.listMasterType();
            Long c = masterList.stream().filter(h -> h.equalsIgnoreCase(t.getNodeType())).count();
            return c > 0;
        }).collect(Collectors.toList());
        // 工作节点
        List<VelvedexCluster> workerList = velvedexClusterList.stream().filter(t -> {
            List<String> masterList = NodeTypeEnum.COORDINATOR.listMasterType();
            Long c = masterList.stream().filter(h -> h.equalsIgnoreCase(t.getNodeType())).count();
            return c <= 0;
        }).collect(Collectors.toList());
        // The id list is built only for the log line.
        List<String> ids = Stream.concat(coordinatorList.stream(), workerList.stream())
                .map(item -> item.getId().toString())
                .distinct()
                .collect(Collectors.toList());
        log.info("user:{},deployed{}node", clusterCode, ids);
        // deployNodeList waits for all of its tasks before returning, so every coordinator
        // finishes deploying before any worker starts.
        deployNodeList(fileId, coordinatorList, ecsList, isStart);
        deployNodeList(fileId, workerList, ecsList, isStart);
    }

    /**
     * 升级集群版本,先协调节点后工作节点
     */
    @Override
    public void updateClusterVersion(UpdateClusterDTO updateClusterDTO) {
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        String clusterCode = currentLoginUser.getId();
        List<VelvedexCluster> velvedexClusterList = null;
        List<Integer> nodeIdList = updateClusterDTO.getNodeIds();
        // 未指定节点时升级当前用户的所有节点
        if (nodeIdList.isEmpty()) {
            velvedexClusterList = velvedexClusterService.listClusterByCode(clusterCode);
        } else {
            velvedexClusterList = velvedexClusterService.listByIds(nodeIdList);
        }
        List<String> ids = velvedexClusterList.stream()
                .map(item -> item.getId().toString())
                .distinct()
                .collect(Collectors.toList());
        log.info("用户:{},对节点{}执行了升级操作", clusterCode, ids);
        // Nodes of type NODE_TYPE_1 or NODE_TYPE_4 are handled as workers and all other types as
        // coordinators; coordinators are upgraded first, and both passes must finish in turn.
        List<VelvedexCluster> workNodes =
                velvedexClusterList.stream()
                        .filter(item -> Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType()) || Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()))
                        .collect(Collectors.toList());
        List<VelvedexCluster> coorNodes =
                velvedexClusterList.stream()
                        .filter(item -> !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType()) && !Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()))
                        .collect(Collectors.toList());
        updateClusterVersion(coorNodes, updateClusterDTO);
        updateClusterVersion(workNodes, updateClusterDTO);
    }

    /**
     * Checks every host of the batch before any change is made: a host whose cached OS info has at
     * most one entry stops the whole batch with a BizException, so no node in it is upgraded.
     */
    private void updateClusterVersion(List<VelvedexCluster> list, UpdateClusterDTO updateClusterDTO) {
        List<Integer> ecsIdList = list.stream().map(a -> a.getEcsId()).collect(Collectors.toList());
        List<Ecs> ecsList = ecsService.listByIds(ecsIdList);
        // 主机不可达时不允许升级
        ecsList.forEach(a -> {
            Map<String, String> osInfo = ecsService.getOsInfoFromCache(a);
            if (osInfo.size() <= 1) {
                throw new BizException("主机:" + a.getIp() + "已关闭无法升级!");
            }
        });
        updateVersionNodeList(updateClusterDTO.getFileId(), list, ecsList, updateClusterDTO.getIsStart());
    }

    /**
     * 升级节点版本并迁移配置项
     *
     * @param sysFileId
     * @param velvedexClusterList
     * @param ecsList
     * @param isStart
     */
    public void updateVersionNodeList(Integer sysFileId, List<VelvedexCluster> velvedexClusterList,
                                      List<Ecs> ecsList, Boolean isStart) {
        SysFile sysFile = fileService.getById(sysFileId);
        String newVersion = sysFile.getVersion();
        // Read before any node is updated: the cluster-level configs are stored under the lowest
        // version in the user's clusters, and once the tasks save new versions that value would
        // change.
        String clusterVersion = getVersion(-1).getOrDefault("version", "");
        List<VelvedexClusterConfig> defaultClusterConfigList = velvedexClusterConfigService.listSysDefaultConfig(sysFile.getVersion());
        // Without default configs for the target version no config could be carried over, so the
        // upgrade is refused.
        if (defaultClusterConfigList.isEmpty()) {
            throw new BizException(sysFile.getVersion() + "版本没有默认配置项,请更换版本!");
        }
        Long needUpdateCount = velvedexClusterList.stream()
                .filter(a -> !a.getVersion().equalsIgnoreCase(newVersion)).count();
        // If every node is already on the new version, nothing is done, the cluster-level
        // migration included.
        if (needUpdateCount <= 0) {
            return;
        }
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        Integer userId = Integer.valueOf(loginUserInfoDTO.getId());
        CompletionService completionService = ThreadUtil.newCompletionService();
        List<VelvedexCluster> submittedList = new ArrayList<>();
        velvedexClusterList.forEach(t -> {
            String orgVersion = t.getVersion();
            if (!orgVersion.equalsIgnoreCase(newVersion)) {
                Ecs ecs = ecsList.stream().filter(y -> y.getId().equals(t.getEcsId())).findFirst().orElse(null);
                // 将旧版本中新版本仍支持的配置项复制到新版本
                List<VelvedexClusterConfig> clusterConfigList1 = velvedexClusterConfigService.listClusterConfig(
                        userId, t.getId(), t.getVersion());
                // Any rows already saved for the new version are removed first, so a repeated
                // upgrade does not duplicate them.
                velvedexClusterConfigService.delClusterConfig(userId, t.getId(), newVersion);
                // Only configs whose key matches a default key of the new version,
                // case-insensitively, are kept. E.g. with defaults {a, b}, old rows a, c give one
                // new row a.
                List<VelvedexClusterConfig> needToAddList1 = clusterConfigList1.stream().filter(h -> {
                    Long c = defaultClusterConfigList.stream()
                            .filter(o -> o.getProKeyName().equalsIgnoreCase(h.getProKeyName())).count();
                    return c > 0;
                }).collect(Collectors.toList());
                needToAddList1.forEach(m -> {
                    m.setVersion(newVersion);
                    // Clearing the id makes saveBatch insert new rows instead of overwriting the
                    // old version's rows, so the old config stays in place.
                    m.setId(null);
                });
                velvedexClusterConfigService.saveBatch(needToAddList1);
                // A node whose host is not in ecsList gets its configs copied but is not
                // redeployed, and its version stays unchanged.
                if (ecs != null) {
                    List<VelvedexClusterConfig> newConfigList = velvedexClusterConfigService.listClusterConfig(
                            Integer.valueOf(loginUserInfoDTO.getId()), t.getId(), sysFile.getVersion());
                    Callable<VelvedexCluster> callableTask = () -> {
                        if (ecs != null) {
                            // 停止节点,删除旧的部署目录后重新部署
                            changeNodeState(t.getId(), "stop");
                            SshUserDTO sshUserDTO = new SshUserDTO();
                            sshUserDTO.setSshUser(ecs.getUserName());
                            sshUserDTO.setSshPass(Md5Utils.decrypt(ecs.getPassWord()));
                            sshUserDTO.setSshHost(ecs.getIp());
                            sshUserDTO.setSshPort(ecs.getPort());
                            String deployPath = getDeployPath(t);
                            // The old deploy folder is removed before the version is saved and the
                            // package unpacked.
                            LinuxShellUtils.removeDirectory(sshUserDTO, deployPath);
                            t.setVersion(newVersion);
                            // The new version is saved before deployNode because a restart reloads
                            // the node by id and syncs the configs stored for its saved version.
                            velvedexClusterService.updateById(t);
                            deployNode(ecs, t, sysFile, newConfigList, isStart);
                        }
                        if (isStart) {
                            t.setConfigSynState(ConfigSynStateEnum.SYN.getType());
                        }
                        t.setVersion(newVersion);
                        velvedexClusterService.updateById(t);
                        return t;
                    };
                    completionService.submit(callableTask);
                    // Only submitted tasks are counted. take() blocks until a task finishes, so
                    // waiting once per node in the input list could hang on skipped nodes.
                    submittedList.add(t);
                }
            }
        });
        submittedList.forEach(t -> {
            Future<VelvedexCluster> result = null;
            try {
                // take() hands back futures in completion order, so this loop only counts tasks; t
                // is not necessarily the node whose result was returned.
                result = completionService.take();
                VelvedexCluster velvedexCluster = result.get();
                log.info("node:{},is update", velvedexCluster.getId());
            } catch (Exception e) {
                // A failed node upgrade is logged only; the other nodes and the cluster-level
                // migration still go ahead.
                log.error("node:{},update err:{}", t.getId(), e.getMessage());
            }
        });
        // 集群级别(-1)的配置项同样迁移到新版本
        List<VelvedexClusterConfig> clusterConfigList = velvedexClusterConfigService.listClusterConfig(userId, -1,
                clusterVersion);
        velvedexClusterConfigService.delClusterConfig(userId, -1, newVersion);
        List<VelvedexClusterConfig> needToAddList = clusterConfigList.stream().filter(h -> {
            Long c = defaultClusterConfigList.stream()
                    .filter(o -> o.getProKeyName().equalsIgnoreCase(h.getProKeyName())).count();
            return c > 0;
        }).collect(Collectors.toList());
        needToAddList.forEach(m -> {
            m.setVersion(newVersion);
            m.setId(null);
        });
        velvedexClusterConfigService.saveBatch(needToAddList);
    }

    /**
     * 部署集群中的节点
     *
     * @param sysFileId
     * @param velvedexClusterList
     * @param ecsList
     * @param isStart
     */
    @Override
    public void deployNodeList(Integer sysFileId, List<VelvedexCluster> velvedexClusterList,
                               List<Ecs> ecsList, Boolean isStart) {
        if (velvedexClusterList.isEmpty() || ecsList.isEmpty()) {
            return;
        }
        SysFile sysFile = fileService.getById(sysFileId);
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        // 利用CompletionService异步执行
        CompletionService completionService = ThreadUtil.newCompletionService();
        velvedexClusterList.forEach(t -> {
            Ecs ecs = ecsList.stream().filter(y -> y.getId().equals(t.getEcsId())).findFirst().get();
            // 节点的配置项
            List<VelvedexClusterConfig> clusterConfigList = velvedexClusterConfigService.listClusterConfig(
                    Integer.valueOf(loginUserInfoDTO.getId()), t.getId(), t.getVersion());
            Callable<VelvedexCluster> callableTask = () -> {
                deployNode(ecs, t, sysFile, clusterConfigList, isStart);
                return t;
            };
            completionService.submit(callableTask);
        });
        velvedexClusterList.forEach(t -> {
            Future<VelvedexCluster> result = null;
            try {
                // Each take() waits for whichever task finishes next; task failures are logged and
                // the wait goes on.
                result = completionService.take();
                VelvedexCluster velvedexCluster = result.get();
                log.info("node:{},is deployed", velvedexCluster.getId());
            } catch (Exception e) {
                log.info("node:{},deployed err:{}", t.getId(), e.getMessage());
            }
        });
    }

    /**
     * 下载默认版本并填充路径
     */
    @Override
    public void downloadDefaultVersion() {
        try {
            HttpUtil.get(downloadUrl, 1000);
        } catch (Exception e) {
            log.info("No access to the Internet, no download！");
            return;
        }
        List<SysFile> sysFileList = fileService.listFileBySystemUpLoad();
        sysFileList.forEach(a -> {
            String downLoadUrl = a.getDownloadUrl();
            // The local name is the text after the last "/" of the URL, e.g.
            // ".../velvedex-1.0.tar.gz" is saved as fileDir + "/download/velvedex-1.0.tar.gz".
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String filePath = fileDir + "/download/" + fileName;
            File file = new File(filePath);
            // An existing file of that name is not downloaded again; its path is still written
            // back to the row.
            if (!file.exists()) {
                log.info("Start downloading the latest velvedex installation package,version:{}!", a.getVersion());
                HttpUtil.downloadFile(downLoadUrl, filePath);
                log.info("Start to download the latest velvedex installation package download complete,version:{}!", a.getVersion());
            }
            a.setFilePath(filePath);
            fileService.updateById(a);
        });
    }

    /**
     * 重启节点
     *
     * @param nodeId
     */
    @Override
    public void restartNode(Integer nodeId) {
        changeNodeState(nodeId, "restart");
    }

    @Override
    public Map<String, String> getVersion(Integer nodeId) {
        Map<String, String> res = new HashMap<>();
        if (nodeId == -1) {
            List<VelvedexCluster> clusterList = velvedexClusterService.listCurrentUserCluster();
            List<String> vers =
                    clusterList.stream().map(item -> item.getVersion()).distinct().collect(Collectors.toList());
            // 获得最小的值
            vers.stream().min(VersionComparator.INSTANCE).ifPresent(minVersion -> res.put("version", minVersion));
            return res;
        }
        VelvedexCluster cluster = velvedexClusterService.getById(nodeId);
        res.put("version", cluster.getVersion());
        return res;
    }

    /**
     * 改变节点的状态
     *
     * @param state start,stop,restart
     */
    @Override
    public void changeNodeState(Integer nodeId, String state) {
        List<Integer> nodeIdList = new ArrayList<>();
        if (-1 == nodeId) { // 所有节点
            List<VelvedexCluster> velvedexClusterList = velvedexClusterService.listCurrentUserCluster();
            nodeIdList = velvedexClusterList.stream().map(a -> a.getId()).distinct().collect(Collectors.toList());
        } else {
            nodeIdList.add(nodeId);
        }
        LambdaQueryWrapper<VelvedexCluster> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(VelvedexCluster::getId, nodeIdList);
        List<VelvedexCluster> list = velvedexClusterService.list(wrapper);
        List<VelvedexCluster> workList =
                list.stream()
                        .filter(item -> Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType()) || Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()))
                        .collect(Collectors.toList());
        List<VelvedexCluster> coorList =
                list.stream()
                        .filter(item -> !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType()) && !Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()))
                        .collect(Collectors.toList());

        changeNodeState(coorList, state);
        changeNodeState(workList, state);
    }

    /**
     * "start" is turned into "restart", so starting always runs the config sync and the launcher's
     * restart command.
     */
    private void changeNodeState(List<VelvedexCluster> list, String state) {
        if ("start".equalsIgnoreCase(state)) {
            state = "restart";
        }
        final String finalState = state;
        // Each distinct id is reloaded from the database to get its current host and version.
        list.stream().map(item -> item.getId()).distinct()
                .forEach(a -> {
                    VelvedexCluster velvedexCluster = velvedexClusterService.getById(a);
                    Integer ecsId = velvedexCluster.getEcsId();
                    Ecs ecs = ecsService.getById(ecsId);
                    Map<String, String> ecsInfo = ecsService.getOsInfoFromCache(ecs);
                    // A host whose cached OS info has at most one entry is treated as unreachable:
                    // a BizException stops the loop and leaves the remaining nodes unchanged.
                    if (ecsInfo.size() > 1) {
                        // 先同步配置文件,在重启openlookeng
                        if ("restart".equalsIgnoreCase(finalState) || "start".equalsIgnoreCase(finalState)) {
                            // Config is synced before the launcher runs so the node restarts with
                            // current files; a sync failure throws and skips the restart.
                            deployNodeConfigFile(a);
                            velvedexCluster.setConfigSynState(ConfigSynStateEnum.SYN.getType());
                            // A failed status write is logged only, so the restart still runs.
                            try {
                                velvedexClusterService.updateById(velvedexCluster);
                            } catch (Exception e) {
                                log.error("{},Node database update status is abnormal:{}", a, e.getMessage());
                            }
                        }
                        Long start = System.currentTimeMillis();
                        try {
                            String path = getDeployPath(velvedexCluster);
                            // Launcher command run under the deploy path with the state appended
                            // as its argument.
                            String runCmd = path + ShellConstants.launcherCommand + finalState;
                            SshUserDTO sshUserDTO = LinuxShellUtils.getVelveDexUser(ecs);
                            String res = LinuxShellUtils.execCmd(sshUserDTO, runCmd);
                            Long end = System.currentTimeMillis();
                            log.info("Change the node state successfully:{},cmd:{},time consuming:{},res:{}", a, runCmd, end - start, res);
                        } catch (Exception e) {
                            log.info("Change node state exception:{},state:{},err:{}", a, finalState, e.getMessage());
                        }
                    } else {
                        throw new BizException("主机:" + ecs.getIp() + "连接异常!");
                    }
                });
    }

    @Override
    public void changeClassState(String state, List<Integer> nodeIds) {
        if (nodeIds.isEmpty()) {
            changeNodeState(-1, state);
        } else {
            nodeIds.stream().forEach(id -> {
                changeNodeState(id, state);
            });
        }
    }

    /**
     * 移除节点
     */
    @Override
    public void removeColonyOrNode(String state, List<Integer> nodeIds, Boolean removeDirectory) {
        // A failed state change is logged only, so removal still goes ahead.
        try {
            changeClassState(state, nodeIds);
        } catch (Exception e) {
            log.info("removeColonyOrNode,Failed to change host state:{}", e.getMessage());
        }
        List<VelvedexCluster> velvedexClusters = new ArrayList<>();
        // With no ids, all cluster rows created by the login user are removed.
        if (nodeIds.isEmpty()) {
            // 移除当前用户的所有集群
            LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
            QueryWrapper<VelvedexCluster> wrapper = new QueryWrapper<>();
            wrapper.eq("create_user_id", currentLoginUser.getId());
            velvedexClusters = velvedexClusterMapper.selectList(wrapper);
            nodeIds = velvedexClusters.stream()
                    .map(i -> i.getId())
                    .collect(Collectors.toList());
        } else {
            velvedexClusters = velvedexClusterMapper.selectBatchIds(nodeIds);
        }

        // Installation folders are removed only when asked for and only for nodes that were found.
        if (removeDirectory && !velvedexClusters.isEmpty()) {
            // 删除安装目录
            List<Integer> ecsIds = velvedexClusters.stream()
                    .map(i -> i.getEcsId()).collect(Collectors.toList());
            List<Ecs> ecss = ecsMapper.selectBatchIds(ecsIds);
            List<VelvedexCluster> finalVelvedexClusters = velvedexClusters;
            ecss.stream().forEach(ecs -> {
                SshUserDTO sshUserDTO = new SshUserDTO();
                sshUserDTO.setSshUser(ecs.getUserName());
                sshUserDTO.setSshPass(Md5Utils.decrypt(ecs.getPassWord()));
                sshUserDTO.setSshHost(ecs.getIp());
                sshUserDTO.setSshPort(ecs.getPort());
                try {
                    for (VelvedexCluster velvedexCluster : finalVelvedexClusters) {
                        if (velvedexCluster.getEcsId().equals(ecs.getId())) {
                            String deployPath = velvedexCluster.getInstallationPath();
                            // The whole installation path is removed, not only the deploy path.
                            LinuxShellUtils.removeDirectory(sshUserDTO, deployPath);
                        }
                    }
                } catch (SftpException e1) {
                    // An SFTP failure aborts the removal before any database rows are deleted.
                    throw new BizException("访问被拒绝，删除目录失败");
                }
            });
        }
        // Node rows and then their config rows are deleted by node id.
        velvedexClusterMapper.deleteBatchIds(nodeIds);
        QueryWrapper<VelvedexClusterConfig> wrapper = new QueryWrapper<>();
        wrapper.in("velvedex_cluster_id", nodeIds);
        velvedexClusterConfigMapper.delete(wrapper);
    }
}
