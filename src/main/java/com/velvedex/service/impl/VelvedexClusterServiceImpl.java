/*
 * Keeps per-user cluster node records, copies default configuration rows onto each node, and
 * reports node and cluster health by polling HTTP endpoints on the hosts. Node rows are read and
 * written through the MyBatis-Plus base service, host rows come from IEcsService, and per-node
 * settings such as the HTTP port and discovery.uri come from the config service. Addresses built
 * from a host IP and a configured port go to getMap, which calls queryState and re-keys the
 * returned node states by host IP, so callers can match a node to its state through its host. Most
 * request methods resolve the current user from the JWT with the injected Audience, and that user
 * id also serves as the cluster code for nodes and configs created here. A scheduled task appends
 * CPU, memory and disk samples per node to lists in the "clusterCache" Spring cache.
 */
package com.velvedex.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.velvedex.core.boot.dto.LoginUserInfoDTO;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.core.boot.utils.JwtTokenUtil;
import com.velvedex.core.dto.SshUserDTO;
import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.core.tool.Md5Utils;
import com.velvedex.dto.AddClusterDTO;
import com.velvedex.dto.ClusterChartInfoDTO;
import com.velvedex.dto.EchartTimeDTO;
import com.velvedex.dto.VelvedexClusterDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.entity.SysFile;
import com.velvedex.enums.ConfigSynStateEnum;
import com.velvedex.enums.ConfigTypeEnum;
import com.velvedex.enums.NodeTypeEnum;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.VelvedexClusterMapper;
import com.velvedex.qo.HostStatusAndTypeQo;
import com.velvedex.qo.VelvedexClusterQO;
import com.velvedex.service.IEcsService;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.vo.ClusterItemVO;
import com.velvedex.vo.ClusterStateGeneralVO;
import com.velvedex.vo.ClusterStateVO;
import com.velvedex.vo.NodeItemVO;
import com.velvedex.vo.VelvedexClusterVO;
import com.velvedex.wrapper.VelvedexClusterWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * openLooKeng集群表 服务实现类
 *
 */
@Service
public class VelvedexClusterServiceImpl extends BaseServiceImpl<VelvedexClusterMapper, VelvedexCluster> implements IVelvedexClusterService {
    /**
     * Written to only when the uptime lookup in queryClusterItemV2 fails and when one chart sample
     * fails in the scheduled cache task.
     */
    private static final Logger log = LoggerFactory.getLogger(VelvedexClusterServiceImpl.class);
    /**
     * Passed to JwtTokenUtil.getCurrentLoginUser so each request method can read the logged-in
     * user's id, which is used both as createUserId and as cluster code.
     */
    @Autowired
    private Audience audience;

    @Resource
    private IEcsService iEcsService;

    @Resource
    private IVelvedexClusterConfigService configService;


    @Resource
    private IFileService iFileService;

    /**
     * Injected as a lazy proxy, so Spring resolves the real bean on first use rather than when
     * this service is built; addNode is the only caller, through deployNodeList.
     */
    @Autowired
    @Lazy
    private IVelveDexService velveDexService;

    /**
     * Supplies two caches: the node log file lists read in queryNodeItemV2 and the "clusterCache"
     * that holds the chart samples written by cacheAllClusterInfo.
     */
    @Resource
    private CacheManager cacheManager;

    /**
     * Returns one page of the current user's nodes, optionally narrowed by host IP, with server
     * IP, address, role, state and newest package version filled in on each record. State comes
     * from the cluster state map for NODE_TYPE_1 and NODE_TYPE_4 nodes and from a direct HTTP
     * probe for every other type.
     */
    @Override
    public IPage<VelvedexClusterVO> selectVelvedexClusterPage(VelvedexClusterQO qo) {
        // The version of the first system-uploaded package is shown on every record as newVersion;
        // get(0) throws when no such file exists.
        SysFile sysFile = iFileService.listFileBySystemUpLoad().get(0);
        String newVersion = sysFile.getVersion();
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        // The createUserId sent by the caller is replaced, so the page only ever holds the
        // logged-in user's nodes.
        qo.setCreateUserId(Integer.parseInt(currentLoginUser.getId()));
        QueryWrapper<VelvedexCluster> queryWrapper = this.getQueryChainWrapper(qo);
        // The condition is added only when an IP is given; {0} is bound as a parameter, and the
        // value is wrapped in % so "10.0" matches any host whose IP contains it.
        queryWrapper.apply(StrUtil.isNotEmpty(qo.getIp()), "ecs_id in (select id from sys_ecs where ip like {0})", "%" + qo.getIp() + "%");
        IPage<VelvedexClusterVO> page = VelvedexClusterWrapper.build().pageVO(this.page(new Page<>(qo.getPageNo(), qo.getPageSize()), queryWrapper));
        // All hosts are loaded once and matched in memory by id, which avoids a query per record
        // when setting serverIp.
        List<Ecs> list = iEcsService.list(null);
        page.getRecords().forEach(item -> {
            Ecs ecs = list.stream().filter(ite -> ite.getId().equals(item.getEcsId())).findFirst().orElse(null);
            item.setServerIp(ecs.getIp());
        });
        // Applies a substring check on serverIp to the records already fetched for this page; it
        // narrows only this page's list, after the SQL subquery has done the main filtering.
        if(StrUtil.isNotEmpty(qo.getIp())){
            page.setRecords(page.getRecords().stream().filter(item->{
                return item.getServerIp().contains(qo.getIp());
            }).collect(Collectors.toList()));
        }
        List<Integer> escIdList = page.getRecords().stream().map(a -> a.getEcsId()).distinct().collect(Collectors.toList());
        // With no records left there is nothing to resolve, so the page returns before any host,
        // config or HTTP lookups.
        if (escIdList.isEmpty()) {
            return page;
        }
        List<Ecs> ecsList = iEcsService.listByIds(escIdList);
        List<VelvedexClusterVO> records = page.getRecords();
        List<Integer> clusterIds = records.stream().map(item -> item.getId()).distinct().collect(Collectors.toList());
        // Fetches only the HTTP port settings of this user's cluster that belong to the nodes on
        // this page; version matching happens later in memory.
        LambdaQueryWrapper<VelvedexClusterConfig> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(VelvedexClusterConfig::getClusterCode, currentLoginUser.getId());
        wrapper.in(VelvedexClusterConfig::getVelvedexClusterId, clusterIds);
        wrapper.eq(VelvedexClusterConfig::getProKeyName, Constant.HTTP_SERVER_HTTP_PORT.getCode());
        List<VelvedexClusterConfig> configs = configService.list(wrapper);

        // Nodes of type NODE_TYPE_1 or NODE_TYPE_4 are left out here because their state is later
        // read from the cluster state map instead of their own address.
        List<VelvedexClusterVO> coorUrl = records.stream().filter(item -> !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())
                && !Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()))
                .collect(Collectors.toList());

        List<String> addresss = new ArrayList<>();
        coorUrl.forEach(item -> {
            Ecs ecs = ecsList.stream().filter(t -> t.getId().equals(item.getEcsId())).findFirst().get();
            VelvedexClusterConfig confi = configs.stream().filter(it -> item.getVersion().equals(it.getVersion())
                    && it.getVelvedexClusterId().equals(item.getId())).findFirst().orElse(null);
            String port = null;
            String addr = null;
            if (ObjectUtil.isNotEmpty(confi)) {
                port = confi.getProValue();
                addr = ecs.getIp() + ":" + port;
                addresss.add(addr);
                item.setAddress(addr);
            }
        });
        //根据webUrl获取集群的状态
        //先从集群地址里面获取，若是没有 获取discoveryUri
        if (CollectionUtil.isEmpty(addresss)) {
            // When no node produced an address, every distinct discovery.uri configured under this
            // user's cluster code is polled instead, so the NODE_TYPE_1 and NODE_TYPE_4 lookups
            // still have a source.
            LambdaQueryWrapper<VelvedexClusterConfig> queryWra = new LambdaQueryWrapper<>();
            queryWra.eq(VelvedexClusterConfig::getClusterCode, currentLoginUser.getId());
            queryWra.eq(VelvedexClusterConfig::getProKeyName, Constant.DISCOVERY_URI.getCode());
            List<VelvedexClusterConfig> uriList = configService.list(queryWra);
            addresss.addAll(uriList.stream().map(item -> item.getProValue()).distinct().collect(Collectors.toList()));
        }
        // Maps host IP to reported node state; an unreachable address adds no entries.
        Map<String, ClusterStateVO> map = this.getMap(addresss);
        records.forEach(a -> {
            a.setNewVersion(newVersion);
            String nodeType = a.getNodeType();
            NodeTypeEnum nodeTypeEnum = NodeTypeEnum.ALL.getNodeTypeEnumByType(nodeType);
            // Role text comes from NodeTypeEnum by the stored node type string.
            a.setRole(nodeTypeEnum.getRoleName());
            String address = a.getAddress();
            Ecs ecs = ecsList.stream().filter(t -> t.getId().equals(a.getEcsId())).findFirst().get();
            //worker节点的状态从集群状态中取,其余节点直接请求其地址
            if (Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(a.getNodeType()) || Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(a.getNodeType())) {
                // The state is preset to shutting down, so a host missing from the map reads as
                // down; only an exactly active state (case-insensitive) turns it active.
                ClusterStateVO stateVO = map.get(ecs.getIp());
                a.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                if (ObjectUtil.isNotEmpty(stateVO)) {
                    a.setState(Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(stateVO.getState()) ?
                            Constant.NODE_STATE_ACTIVE.getCode() : Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                }
            } else {
                try {
                    // Any response within 5 seconds counts as active; a timeout, refused
                    // connection or any other exception marks the node shutting down.
                    HttpUtil.get(address, 5000);
                    a.setState(Constant.NODE_STATE_ACTIVE.getCode());
                } catch (Exception e) {
                    a.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                }
            }
            a.setEcs(ecs);
        });
        return page;

    }

    private String parseUrl(String ip, Integer port, String suffix) {
        return Constant.HTTP_PREFIX.getCode() + ip + ":" + port + suffix;
    }

    /**
     * Returns every node row whose cluster code equals the given code, regardless of which user
     * created it.
     */
    @Override
    public List<VelvedexCluster> listClusterByCode(String code) {
        LambdaQueryWrapper<VelvedexCluster> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexCluster::getClusterCode, code);
        return list(queryWrapper);
    }

    @Override
    public List<VelvedexCluster> listCurrentUserCluster() {
        // The user id from the token is a string and is compared against createUserId as the query
        // parameter.
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        LambdaQueryWrapper<VelvedexCluster> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexCluster::getCreateUserId, loginUserInfoDTO.getId());
        return list(queryWrapper);
    }

    /**
     * Adds an equality condition only for each non-empty field of the query object, so an empty
     * query object returns every node of every cluster.
     */
    @Override
    public List<VelvedexCluster> listClusterNoPage(VelvedexClusterQO qo) {
        LambdaQueryWrapper<VelvedexCluster> queryWrapper = new LambdaQueryWrapper<>();
        if (StrUtil.isNotEmpty(qo.getClusterCode())) {
            queryWrapper.eq(VelvedexCluster::getClusterCode, qo.getClusterCode());
        }
        if (StrUtil.isNotEmpty(qo.getName())) {
            queryWrapper.eq(VelvedexCluster::getName, qo.getName());
        }
        if (StrUtil.isNotEmpty(qo.getNodeType())) {
            queryWrapper.eq(VelvedexCluster::getNodeType, qo.getNodeType());
        }
        if (null != qo.getEcsId()) {
            queryWrapper.eq(VelvedexCluster::getEcsId, qo.getEcsId());
        }
        if (null != qo.getPort()) {
            queryWrapper.eq(VelvedexCluster::getPort, qo.getPort());
        }
        if (StrUtil.isNotEmpty(qo.getWebUrl())) {
            queryWrapper.eq(VelvedexCluster::getWebUrl, qo.getWebUrl());
        }
        List<VelvedexCluster> clusters = baseMapper.selectList(queryWrapper);
        return clusters;
    }

    /**
     * Copies the default configs of the chosen package version into the current user's cluster:
     * one template set with node id -1, then one full set per node the user owns. The same config
     * objects are reused, and their id is cleared before each saveBatch so each batch inserts new
     * rows instead of carrying over ids filled in by the previous insert.
     */
    @Override
    public void updateCluster(AddClusterDTO dto) {
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        SysFile sysFile = iFileService.getById(dto.getFileId());
        String version = sysFile.getVersion();

        //如果有相关集群,则先复制事先配置好的集群配置信息
        List<VelvedexClusterConfig> clusterConfigList =
                configService.listSysDefaultConfig(version);
        // A version without default configs is rejected before anything is written.
        if (clusterConfigList.isEmpty()) {
            throw new BizException(version + "版本没有默认配置项,请更换版本!");
        }
        List<VelvedexCluster> velvedexClusterList = listCurrentUserCluster();
        clusterConfigList.forEach(a -> {
            a.setId(null);
            a.setCreateUserId(Integer.valueOf(currentLoginUser.getId()));
            a.setClusterCode(currentLoginUser.getId());
            a.setVelvedexClusterId(-1);
        });
        configService.saveBatch(clusterConfigList);
        //之后复制配置,按照所有节点数量进行复制
        velvedexClusterList.forEach(b -> {
            clusterConfigList.forEach(a -> {
                a.setId(null);
                a.setCreateUserId(Integer.valueOf(currentLoginUser.getId()));
                a.setClusterCode(currentLoginUser.getId());
                a.setVelvedexClusterId(b.getId());
            });
            configService.saveBatch(clusterConfigList);
        });
    }

    /**
     * Runs in one transaction that rolls back on any exception, so a validation failure after the
     * node save also discards the saved or updated node rows and any config rows written before
     * the failure.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void insertCluster(AddClusterDTO dto) {
        // Single-element arrays let the lambda below read values that are assigned in separate
        // branches of the if/else.
        String[] clusterCode = new String[1];
        String[] nam = new String[1];
        Integer type = dto.getType();
        String code = dto.getCode();
        // Non-empty names are lowercased; a null or empty name is kept as is and then rejected
        // when type is 1.
        String name = StrUtil.isEmpty(dto.getName()) ? dto.getName() : dto.getName().toLowerCase();
        String installationPath = dto.getInstallationPath();
        String updateWay = dto.getUpgradeWay();
        String url = dto.getWebUrl();
        SysFile byId = iFileService.getById(dto.getFileId());
        String version = null;
        // When the file id resolves to no file the version stays null; type 1 rejects that, other
        // types carry the null version into the node rows.
        if (ObjectUtil.isNotEmpty(byId)) {
            version = byId.getVersion();
        }
        List<VelvedexClusterDTO> dtos = dto.getDtos();
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        if (CollectionUtil.isEmpty(dtos)) {
            throw new BizException("请添加主机等信息!");
        }
        // Type 1 creates a new cluster whose code is the user's id; any other type joins the
        // cluster identified by dto code and takes the name of its first existing node.
        if (type == 1) {
            if (StrUtil.isEmpty(name)) {
                throw new BizException("集群名称不能为空");
            }
            if (StrUtil.isEmpty(updateWay)) {
                throw new BizException("升级方式不能为空");
            }
            if (StrUtil.isEmpty(version)) {
                throw new BizException("请选择您的安装包!");
            }
            clusterCode[0] = currentLoginUser.getId();
            nam[0] = name;
        } else {
            if (StrUtil.isEmpty(code)) {
                throw new BizException("编码不能为空!");
            }
            List<VelvedexCluster> velvedexClusters = listClusterByCode(code);
            if (CollectionUtil.isEmpty(velvedexClusters)) {
                throw new BizException("集群不存在!");
            }
            clusterCode[0] = code;
            nam[0] = velvedexClusters.get(0).getName();
        }
        List<VelvedexCluster> list = new ArrayList<>();
        String finalVersion = version;
        //已存在于同一主机上的节点沿用原有ID
        List<VelvedexCluster> clusters = baseMapper.selectList(null);
        dtos.forEach(item -> {
            VelvedexCluster subCluster = new VelvedexCluster();
            subCluster.setVersion(finalVersion)
                    .setClusterCode(clusterCode[0])
                    .setNodeType(item.getNodeType())
                    .setPort(item.getPort())
                    .setEcsId(item.getEcsId())
                    .setCreateUserId(Integer.parseInt(currentLoginUser.getId()))
                    .setName(nam[0])
                    .setWebUrl(url)
                    .setInstallWay(updateWay)
                    .setInstallationPath(installationPath);
            VelvedexCluster cluster1 = clusters.stream().filter(ite -> ite.getEcsId().intValue() == item.getEcsId().intValue()).findFirst().orElse(null);
            if (ObjectUtil.isNotEmpty(cluster1)) {
                subCluster.setId(cluster1.getId());
            }
            list.add(subCluster);
        });
        this.saveOrUpdateBatch(list);
        //判断协调节点是否选择
        List<VelvedexCluster> listFind = listCurrentUserCluster();
        VelvedexClusterQO qo = new VelvedexClusterQO();
        qo.setClusterCode(clusterCode[0]);
        List<VelvedexCluster> clusterList = this.listClusterNoPage(qo);
        List<VelvedexCluster> noworkeNodes = clusterList.stream().filter(item -> !Constant.NODE_TYPE_1.getCode().equals(item.getNodeType())).collect(Collectors.toList());
        List<VelvedexCluster> works = listFind.stream().filter(item -> !Constant.NODE_TYPE_1.getCode().equals(item.getNodeType())).collect(Collectors.toList());
        // At least one node of a type other than NODE_TYPE_1 must exist in either list, otherwise
        // the transaction rolls back with an error.
        if (CollectionUtil.isEmpty(noworkeNodes) && CollectionUtil.isEmpty(works)) {
            throw new BizException("请至少设置一个协调节点!");
        }
        clusterList.forEach(item -> {
            // Each node under the cluster code must be owned by the current user; a node of that
            // code created by someone else aborts and rolls back the whole insert.
            long count = listFind.stream().filter(ite -> ite.getId().equals(item.getId())).count();
            if (count == 0) {
                throw new BizException("当前用户已经创建集群,无法再次创建!");
            }
        });
        // Existing cluster configs are removed through the config service before the defaults are
        // copied in again.
        configService.deleteClusterConfig();
        //如果有相关集群,则先复制事先配置好的集群配置信息
        List<VelvedexClusterConfig> clusterConfigList =
                configService.listSysDefaultConfig(version);
        if (clusterConfigList.isEmpty()) {
            throw new BizException(version + "版本没有默认配置项,请更换版本!");
        }

        // Only defaults whose typeGroup equals the NODE group of ConfigTypeEnum, ignoring case,
        // are copied.
        clusterConfigList =
                clusterConfigList.stream().filter(a -> ConfigTypeEnum.NODE.getTypeGroup().equalsIgnoreCase(a.getTypeGroup()))
                        .collect(Collectors.toList());
        // Rows with node id -1 act as the template set that addNode later reads back through
        // listClusterConfig with -1.
        clusterConfigList.forEach(a -> {
            a.setId(null);
            a.setCreateUserId(Integer.valueOf(currentLoginUser.getId()));
            a.setClusterCode(currentLoginUser.getId());
            a.setVelvedexClusterId(-1);
        });
        configService.saveBatch(clusterConfigList);
        //之后复制配置,按照所有节点数量进行复制
        List<VelvedexClusterConfig> finalClusterConfigList = clusterConfigList;
        // One copy of the filtered defaults is inserted per node the user owns; id is cleared each
        // round so every saveBatch inserts new rows.
        listFind.forEach(b -> {
            finalClusterConfigList.forEach(a -> {
                a.setId(null);
                a.setCreateUserId(Integer.valueOf(currentLoginUser.getId()));
                a.setClusterCode(currentLoginUser.getId());
                a.setVelvedexClusterId(b.getId());
            });
            configService.saveBatch(finalClusterConfigList);
        });
    }

    @Override
    public String addNode(AddClusterDTO dto) {
        LoginUserInfoDTO userInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        String updateWay = dto.getUpgradeWay();
        String fileId = dto.getFileId();
        if (StringUtils.isBlank(fileId)) {
            throw new BizException("请选择您的安装包!");
        }
        if (StrUtil.isEmpty(updateWay)) {
            throw new BizException("升级方式不能为空");
        }
        SysFile sysFile = iFileService.getById(fileId);
        String version = sysFile.getVersion();
        // Reads the template rows stored with node id -1 for this user and version, which
        // insertCluster or updateCluster must have written first.
        List<VelvedexClusterConfig> clusterConfigList = configService.listClusterConfig(Integer.valueOf(userInfoDTO.getId()), -1,version);
        if (clusterConfigList.isEmpty()) {
            throw new BizException(version + "版本没有默认配置项,请更换版本!");
        }
        List<VelvedexClusterDTO> velvedexClusterDTOList = dto.getDtos();
        List<VelvedexCluster> velvedexClusterList = velvedexClusterDTOList.stream().map(a -> {
            VelvedexCluster velvedexCluster = new VelvedexCluster();
            // Properties with matching names are copied from the DTO; the fields set after it
            // override anything copied.
            BeanUtil.copyProperties(a, velvedexCluster);
            velvedexCluster.setConfigSynState(ConfigSynStateEnum.UN_SYN.getType());
            velvedexCluster.setVersion(version);
            velvedexCluster.setClusterCode(userInfoDTO.getId());
            velvedexCluster.setInstallWay(updateWay);
            velvedexCluster.setCreateUserId(Integer.valueOf(userInfoDTO.getId()));
            velvedexCluster.setInstallationPath(dto.getInstallationPath());
            return velvedexCluster;
        }).collect(Collectors.toList());
        this.saveBatch(velvedexClusterList);
        //保存节点配置信息
        List<Integer> ecsIdList = velvedexClusterList.stream().map(a -> a.getEcsId()).distinct().collect(Collectors.toList());
        // Re-reads every node on the affected hosts to get database ids; this returns all nodes on
        // those hosts, not only the ones just inserted, and all of them get configs and are passed
        // to deployment.
        velvedexClusterList = listClusterByEcsIds(ecsIdList);
        velvedexClusterList.forEach(a -> {
            // Each template row is copied into a new object with id cleared and the node id set,
            // so the template rows themselves stay unchanged.
            List<VelvedexClusterConfig> nodeConfig = clusterConfigList.stream().map(t -> {
                VelvedexClusterConfig config = new VelvedexClusterConfig();
                BeanUtil.copyProperties(t, config);
                config.setId(null);
                config.setVelvedexClusterId(a.getId());
                return config;
            }).collect(Collectors.toList());
            configService.saveBatch(nodeConfig);
        });

        List<Integer> escIdList = velvedexClusterList.stream().map(a -> a.getEcsId()).distinct().collect(Collectors.toList());
        List<Ecs> ecsList = iEcsService.listByIds(escIdList);
        // The file id string must parse as an Integer here; the isStart flag from the request is
        // passed through to deployment.
        velveDexService.deployNodeList(Integer.valueOf(dto.getFileId()), velvedexClusterList, ecsList, dto.getIsStart());
        LambdaQueryWrapper<VelvedexCluster> queryWrapper = new LambdaQueryWrapper<VelvedexCluster>();
        queryWrapper.eq(VelvedexCluster::getClusterCode, userInfoDTO.getId());
        queryWrapper.ne(VelvedexCluster::getNodeType, Constant.NODE_TYPE_1.getCode());
        List<VelvedexCluster> list = list(queryWrapper);
        // More than one node of a type other than NODE_TYPE_1 under the user's code returns the
        // variant message about setting up HA storage.
        if (list.size() > 1) {
            return "操作成功,如需开启ha,请配置文件系统和状态存储";
        }
        return "操作成功";
    }

    /**
     * Matches nodes on any of the given hosts without filtering by user or cluster code.
     */
    public List<VelvedexCluster> listClusterByEcsIds(List<Integer> ecsIdList) {
        LambdaQueryWrapper<VelvedexCluster> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(VelvedexCluster::getEcsId, ecsIdList);
        return list(wrapper);
    }

    /**
     * Removes node rows for every given cluster code; their config rows are not touched here.
     */
    @Override
    public void deleteCluster(List<String> code) {
        LambdaQueryWrapper<VelvedexCluster> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(VelvedexCluster::getClusterCode, code);
        baseMapper.delete(wrapper);
    }


    /**
     * Fetches a state document with a 1-second timeout and turns each top-level entry into a
     * ClusterStateVO under its original key. Any parse or network failure returns whatever entries
     * were stored before it, which is an empty map when the request itself fails.
     */
    public Map<String, ClusterStateVO> queryState(String url) {
        Map<String, ClusterStateVO> map = new HashMap<>();
        try {
            String msg = HttpUtil.get(url, 1000);
            JSONObject jsonObject = JSONUtil.parseObj(msg);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                //如果是pools为空的话,需要进行赋值
                JSONObject obj = JSONUtil.parseObj(value);
                ClusterStateVO clusterStateVO = JSONUtil.toBean(value.toString(), ClusterStateVO.class);
                // When pools holds data, only its general entry is mapped and attached as pools.
                JSONObject poolObject = JSONUtil.parseObj(obj.get("pools"));
                if (ObjectUtil.isNotEmpty(poolObject)) {
                    ClusterStateGeneralVO generalVO = JSONUtil.toBean(poolObject.get("general").toString(), ClusterStateGeneralVO.class);
                    clusterStateVO.setPools(generalVO);
                }
                map.put(key, clusterStateVO);
            }
        } catch (Exception e) {
            return map;
        }
        return map;
    }

    @Override
    public Map<String, String> queryClusterItem(String code) {
        VelvedexClusterQO qo = new VelvedexClusterQO();
        qo.setClusterCode(code);
        List<VelvedexCluster> clusters = listClusterNoPage(qo);
        if (CollectionUtil.isEmpty(clusters)) {
            throw new BizException("集群不存在!");
        }
        return getClusterAttr(clusters);
    }

    @Override
    public Map<String, String> queryTotalCluster() {
        Map<String, String> map = new HashMap<>();
        try {
            //查询资源池
            List<Ecs> ecsList = iEcsService.listByUserId();
            map.put("serverNum", ecsList.size() + "");
            //查询集群
            List<VelvedexCluster> clusterList = listCurrentUserCluster();
            // With no nodes only serverNum and clusterNum "0" are returned, skipping the state and
            // resource figures.
            if (clusterList.isEmpty()) {
                map.put("clusterNum", clusterList.size() + "");
                return map;
            }
            //获取前端首页展示的集群状态
            List<String> clusterCodeList = clusterList.stream().map(a -> a.getClusterCode()).distinct().collect(Collectors.toList());
            List<String> versionList = clusterList.stream().map(a -> a.getVersion()).distinct().collect(Collectors.toList());
            map.put("clusterNum", clusterCodeList.size() + "");
            if (clusterCodeList.isEmpty()) {
                map.put("clusterState", "notInstall");
            } else {
                // State is taken from the first cluster code and first version only: a JSON reply
                // from its chart endpoint means running, anything else closed.
                ClusterChartInfoDTO clusterChartInfoDTO = getClusterChartInfoDTO(clusterCodeList.get(0), versionList.get(0));
                if (clusterChartInfoDTO == null) {
                    map.put("clusterState", "closed");
                } else {
                    map.put("clusterState", "running");
                }
            }
            //查看当前集群下的协调节点的个数
            Long coordinatorNum = clusterList.stream().filter(a -> (NodeTypeEnum.ALL.getType().equalsIgnoreCase(a.getNodeType()) ||
                    NodeTypeEnum.COORDINATOR.getType().equalsIgnoreCase(a.getNodeType()))).count();
            // Nodes of type ALL are counted in both figures, so one ALL node and one COORDINATOR
            // node give coordinatorNum 2 and workerNum 1.
            Long workerNum = clusterList.stream().filter(a -> (NodeTypeEnum.ALL.getType().equalsIgnoreCase(a.getNodeType()) ||
                    NodeTypeEnum.WORKER_NODES.getType().equalsIgnoreCase(a.getNodeType()))).count();
            map.put("coordinatorNum", coordinatorNum.toString());
            map.put("workerNum", workerNum.toString());
            //资源池的上限
            BigDecimal memTotal = BigDecimal.ZERO;
            //使用的内存大小总计
            BigDecimal memSysUsed = BigDecimal.ZERO;
            //资源池的CPU上限
            BigDecimal cpuTotalNum = BigDecimal.ZERO;
            //集群CPU利用率
            BigDecimal cpuUsedNum = BigDecimal.ZERO;
            // Host figures come from the ECS service's cache rather than from the cluster, so
            // hosts without nodes are included too.
            List<Map<String, String>> resList = ecsList.stream().map(a -> iEcsService.getOsInfoFromCache(a)).collect(Collectors.toList());
            for (Map<String, String> res : resList) {
                //cpu总数量
                String cpuNum = res.getOrDefault("cpu_num", "0");
                //物理机CPU占比
                String cpuUser = res.getOrDefault("cpu_user", "0");
                BigDecimal cpuNumVal = new BigDecimal(cpuNum);
                // cpu_user is a percentage of the host's cores; 8 cores at 25 gives 8 × 25 / 100 =
                // 2.00 cores in use.
                BigDecimal cpuUserVal = cpuNumVal.multiply(new BigDecimal(cpuUser)).divide(new BigDecimal("100"), 2,
                        BigDecimal.ROUND_HALF_UP);
                //物理机总内存(G)
                String memTotalStr = res.getOrDefault("mem_total", "0");
                // mem_total is treated as kilobytes and converted to GB, e.g. "16777216" becomes
                // 16.00.
                Double memTotalVal = kbToGb(memTotalStr);
                //使用量(G)
                String memSysUsedStr = res.getOrDefault("mem_sys_used", "0");
                Double memSysUsedVal = kbToGb(memSysUsedStr);
                memTotal = memTotal.add(BigDecimal.valueOf(memTotalVal));
                memSysUsed = memSysUsed.add(BigDecimal.valueOf(memSysUsedVal));
                //CPU累加
                cpuTotalNum = cpuTotalNum.add(cpuNumVal);
                cpuUsedNum = cpuUsedNum.add(cpuUserVal);
            }
            // BigDecimal.toString is used for the totals, so values keep their scale, such as
            // "2.00" for the CPU sum.
            map.put("memSysUsed", memSysUsed.toString());
            map.put("memTotal", memTotal.toString());
            map.put("cpuUsedNum", cpuUsedNum.toString());
            map.put("cpuTotalNum", cpuTotalNum.toString());
        } catch (Exception e) {
            return map;
        }
        return map;
    }

    @Override
    public HostStatusAndTypeQo getHostStatusAndType() {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        LambdaQueryWrapper<VelvedexCluster> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(VelvedexCluster::getClusterCode, loginUserInfoDTO.getId());
        List<VelvedexCluster> velvedexClusters = baseMapper.selectList(wrapper);
        HostStatusAndTypeQo hostStatusAndTypeQo = new HostStatusAndTypeQo();
        if (velvedexClusters.isEmpty()) {
            return hostStatusAndTypeQo;
        }
        List<VelvedexClusterVO> clusterVOS = new ArrayList<>();
        //复制数据
        velvedexClusters.forEach(item -> {
            VelvedexClusterVO vo = new VelvedexClusterVO();
            BeanUtil.copyProperties(item, vo);
            clusterVOS.add(vo);
        });
        // Hosts and configs are each loaded once and matched in memory for every node.
        List<Ecs> ecsList = iEcsService.list(null);
        //设置IP
        LambdaQueryWrapper<VelvedexClusterConfig> configQueryWrapper = new LambdaQueryWrapper<>();
        configQueryWrapper.eq(VelvedexClusterConfig::getClusterCode, loginUserInfoDTO.getId());
        List<VelvedexClusterConfig> configs = configService.list(configQueryWrapper);
        List<String> addres = new ArrayList<>();
        clusterVOS.forEach(item -> {
            Ecs ecs = ecsList.stream().filter(it -> item.getEcsId().equals(it.getId())).findFirst().orElse(null);
            if (ObjectUtil.isNotEmpty(ecs)) {
                item.setEcs(ecs);
                List<VelvedexClusterConfig> collect = configs.stream().filter(it -> item.getId().equals(it.getVelvedexClusterId())
                        && item.getVersion().equalsIgnoreCase(it.getVersion())).collect(Collectors.toList());
                //如果是协调节点类型,那么直接访问http_address
                if (!Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()) && !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())) {
                    VelvedexClusterConfig config = collect.stream().filter(it -> Constant.HTTP_SERVER_HTTP_PORT.getCode().equalsIgnoreCase(it.getProKeyName())).findFirst().orElse(null);
                    if (ObjectUtil.isNotEmpty(config)) {
                        item.setAddress(ecs.getIp() + ":" + config.getProValue());
                        addres.add(ecs.getIp() + ":" + config.getProValue());
                    }

                }
            }
        });
        Map<String, ClusterStateVO> map = this.getMap(addres);
        clusterVOS.forEach(item -> {
            // NODE_TYPE_4 and NODE_TYPE_1 nodes add 1 when their host's state is active and
            // nothing otherwise; returning here skips the HTTP probe for them.
            if (Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(item.getNodeType()) || Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())) {
                if (CollectionUtil.isNotEmpty(map) && ObjectUtil.isNotEmpty(item.getEcs())) {
                    ClusterStateVO stateVO = map.get(item.getEcs().getIp());
                    if (ObjectUtil.isNotEmpty(stateVO)) {
                        if (Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(stateVO.getState())) {
                            hostStatusAndTypeQo.setSurvivalRate(hostStatusAndTypeQo.getSurvivalRate() + 1);
                        }
                    }
                }
                return;
            }
            try {
                // A node that answers adds 1 if it is NODE_TYPE_2 and 2 for any other type; one
                // answering NODE_TYPE_2 node plus one answering NODE_TYPE_0 node give a score of
                // 3. Failed probes add nothing.
                HttpUtil.get(item.getAddress(), 5000);
                if (Constant.NODE_TYPE_2.getCode().equalsIgnoreCase(item.getNodeType())) {
                    hostStatusAndTypeQo.setSurvivalRate(hostStatusAndTypeQo.getSurvivalRate() + 1);
                } else {
                    hostStatusAndTypeQo.setSurvivalRate(hostStatusAndTypeQo.getSurvivalRate() + 2);
                }
            } catch (Exception e) {
                //啥也别做
            }
        });

        // NODE_TYPE_0 nodes are counted in both worker and coordinator, so a single NODE_TYPE_0
        // node gives worker 1, coordinator 1 and total 2.
        Long workerNum = velvedexClusters.stream().filter(i -> i.getNodeType().equalsIgnoreCase(Constant.NODE_TYPE_0.getCode()) ||
                i.getNodeType().equalsIgnoreCase(Constant.NODE_TYPE_1.getCode())).count();
        Long coordinatorNum = velvedexClusters.stream().filter(i -> i.getNodeType().equalsIgnoreCase(Constant.NODE_TYPE_0.getCode()) ||
                i.getNodeType().equalsIgnoreCase(Constant.NODE_TYPE_2.getCode())).count();
        hostStatusAndTypeQo.setWorker(workerNum);
        hostStatusAndTypeQo.setCoordinator(coordinatorNum);
        hostStatusAndTypeQo.setTotal(workerNum.intValue() + coordinatorNum.intValue());
        return hostStatusAndTypeQo;
    }

    /**
     * @Description: 查询单个集群下的所有配置
     * 1 CPU核数 总数量和已使用
     * 2 内存 总数量和已使用
     * 3 在线节点数(协调节点数和worker节点数)和下线节点数
     */
    private Map<String, String> getClusterAttr(List<VelvedexCluster> list) {
        // Fills missing web URLs, polls each distinct URL with queryState, counts nodes by state,
        // then sums memory and CPU per host IP. Any exception returns the partial map.
        Map<String, String> map = new HashMap<>();
        try {
            //优化,查询所有的ecs
            List<Ecs> ecss = iEcsService.listByUserId();
            list.forEach(item -> {
                // A node without a web URL gets one built from its host IP, its port and the state
                // suffix; this changes the passed objects in memory only and nothing is saved.
                if (StrUtil.isEmpty(item.getWebUrl())) {
                    Ecs ecs = ecss.stream().filter(ecsItem -> ecsItem.getId().longValue() == item.getEcsId().longValue()).findFirst().orElse(null);
                    if (ObjectUtil.isNotEmpty(ecs)) {
                        String ip1 = ecs.getIp();
                        item.setWebUrl(parseUrl(ip1, item.getPort(), Constant.URL_STATE_SUFFIX.getCode()));
                    }
                }
            });
            Map<String, ClusterStateVO> totalMap = new HashMap<>();
            // Each distinct URL is polled once; entries with the same key from different URLs
            // overwrite each other.
            List<String> urls = list.stream().map(item -> item.getWebUrl()).distinct().collect(Collectors.toList());
            urls.forEach(item -> {
                Map<String, ClusterStateVO> stateMap = this.queryState(item);
                if (CollectionUtil.isNotEmpty(stateMap)) {
                    totalMap.putAll(stateMap);
                }
            });
            // Node counts are taken over all returned keys, before entries are folded onto host
            // IPs below.
            long runNodeNum = totalMap.values().stream().filter(item -> Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(item.getState())).count();
            long closeNodeNum = totalMap.values().stream().filter(item -> Constant.NODE_STATE_SHUTTING_DOWN.getCode().equalsIgnoreCase(item.getState())).count();
            //按节点IP归集状态
            Map<String, ClusterStateVO> keyIpMap = new HashMap<>();
            for (String s : totalMap.keySet()) {
                String[] split = s.split(Constant.HTTP_PREFIX.getCode());
                if (split.length > 1) {
                    int i1 = split[1].lastIndexOf(":");
                    String ip = split[1].substring(0, i1);
                    keyIpMap.put(ip, totalMap.get(s));
                }
            }
            //累积内存
            Double[] ram = new Double[1];
            ram[0] = 0d;
            //累积总的内存
            Double[] totalRam = new Double[1];
            totalRam[0] = 0d;
            //累积的CPU使用情况
            int[] cpu = new int[1];
            cpu[0] = 0;
            //累积的总的CPU
            int[] totalCpu = new int[1];
            totalCpu[0] = 0;
            //重新计算内存,cpu,Ram
            keyIpMap.forEach((k, v) -> {
                ram[0] = ram[0] + this.getTotalNodeMemory(v.getTotalNodeMemory());
                cpu[0] = (int) (cpu[0] + v.getProcessCpuLoad());
                totalCpu[0] = (int) (totalCpu[0] + v.getSystemCpuLoad());
            });
            map.put("ram", ram[0] + "");
            map.put("totalRam", totalRam[0] + "");
            map.put("cpu", cpu[0] + "");
            map.put("totalCpu", totalCpu[0] + "");
            map.put("runNodeNum", runNodeNum + "");
            map.put("closeNodeNum", closeNodeNum + "");
            // The list is non-empty here, as queryClusterItem checks that before calling.
            map.put("clusterName", list.get(0).getName());
            map.put("address", "");
        } catch (Exception e) {
            return map;
        }
        return map;
    }


    /**
     * Treats the input as kilobytes and divides by 1048576, rounding up to 2 decimals: "16777216"
     * gives 16.00 and "1048577" gives 1.01. Blank input gives 0, and non-numeric input throws
     * NumberFormatException.
     */
    public Double kbToGb(String totalMemory) {
        if (StringUtils.isBlank(totalMemory)) {
            return 0.00;
        }
        BigDecimal devideNum = BigDecimal.valueOf(1048576L);
        BigDecimal res = BigDecimal.valueOf(Long.valueOf(totalMemory)).divide(devideNum, 2, BigDecimal.ROUND_UP);
        return res.doubleValue();
    }

    /**
     * Removes every "B" character, then divides the byte count by 1024³ rounding up to 2 decimals:
     * "2147483648B" gives 2.00 and "1073741825" gives 1.01. Blank input gives 0.
     */
    public Double getTotalNodeMemory(String totalNodeMemory) {
        if (StringUtils.isBlank(totalNodeMemory)) {
            return 0.00;
        }
        BigDecimal devideNum = BigDecimal.valueOf(1024 * 1024 * 1024L);
        totalNodeMemory = totalNodeMemory.replaceAll("B", "");
        BigDecimal res = BigDecimal.valueOf(Long.valueOf(totalNodeMemory)).divide(devideNum, 2, BigDecimal.ROUND_UP);
        return res.doubleValue();
    }

    public ClusterChartInfoDTO getClusterChartInfoDTO(String clusterCode, String version) {
        // Uses the first discovery URI of the cluster and version; a non-JSON reply or any
        // exception, including a failed request when no URI exists, yields null.
        String webUrl = getWebUrl(clusterCode, version);
        //访问协调节点,来获取集群的运行信息
        String apiUrl = webUrl + Constant.CLUSTER_CHART_INFO.getCode();
        try {
            String jsonStr = HttpUtil.get(apiUrl, 1000);
            Boolean isJson = JSONUtil.isJson(jsonStr);
            if (!isJson) {
                return null;
            }
            ClusterChartInfoDTO clusterChartInfoDTO =
                    JSONUtil.toBean(jsonStr, ClusterChartInfoDTO.class);
            return clusterChartInfoDTO;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first discovery.uri found for the cluster code and version, or null when there
     * is none.
     */
    public String getWebUrl(String clusterCode, String version) {
        List<String> urlList = configService.listDiscoveryUri(clusterCode, version);
        if (!urlList.isEmpty()) {
            return urlList.get(0);
        }
        return null;
    }

    /**
     * Same lookup as the cluster-code variant, but by a single node id.
     */
    public String getWebUrl(Integer nodeId, String version) {
        List<String> urlList = configService.listDiscoveryUri(nodeId, version);
        if (!urlList.isEmpty()) {
            return urlList.get(0);
        }
        return null;
    }

    //获取集群详情信息
    @Override
    public ClusterItemVO queryClusterItemV2(String code) {
        // Builds the cluster detail view: lowest version, discovery addresses, per-type node
        // counts by state, CPU and memory totals, and uptime. Totals combine cluster state for
        // nodes reached through the state map with cached host OS info for NODE_TYPE_2 nodes. An
        // unknown code returns an empty view.
        ClusterItemVO itemVO = new ClusterItemVO();
        VelvedexClusterQO qo = new VelvedexClusterQO();
        qo.setClusterCode(code);
        List<VelvedexCluster> clustersPO = listClusterNoPage(qo);
        List<VelvedexClusterVO> clusters = new ArrayList<>();
        //复制数据
        clustersPO.forEach(item -> {
            VelvedexClusterVO vo = new VelvedexClusterVO();
            BeanUtil.copyProperties(item, vo);
            clusters.add(vo);
        });

        if (CollectionUtil.isEmpty(clusters)) {
            return itemVO;
        }
        //获取当前集群中最低的版本值,集群中可能存在多个版本
        List<String> vers = clusters.stream().map(item -> item.getVersion()).distinct().collect(Collectors.toList());
        // VersionComparator compares version segments numerically, so "1.2.0" is picked over
        // "1.10.0" as the minimum.
        itemVO.setClusterVer(vers.stream().min(VersionComparator.INSTANCE).get());
        //获取除worker以外的所有节点
        List<Integer> coorNodes = clusters.stream().filter(item ->
                !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())).map(item -> item.getId()).distinct().collect(Collectors.toList());
        //获取当前集群下所有节点ID
        List<Integer> clusterIds = clusters.stream().map(item -> item.getId()).distinct().collect(Collectors.toList());
        //获取当前集群的所有配置
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        // All configs of the cluster are loaded once; HTTP port rows and discovery.uri rows are
        // both filtered from this one list.
        queryWrapper.eq(VelvedexClusterConfig::getClusterCode, code);
        List<VelvedexClusterConfig> clusterConfigList = configService.list(queryWrapper);
        List<VelvedexClusterConfig> clusterConfigs = clusterConfigList.stream().filter(item -> Constant.HTTP_SERVER_HTTP_PORT.getCode().
                equalsIgnoreCase(item.getProKeyName()) && clusterIds.contains(item.getVelvedexClusterId())).collect(Collectors.toList());

        //获取除worker以外节点的discovery.uri地址
        List<String> noWorkNodeAddr = clusterConfigList.stream().filter(item -> coorNodes.contains(item.getVelvedexClusterId()) && Constant.DISCOVERY_URI.getCode().equalsIgnoreCase(item.getProKeyName()) && item.getVersion().equals(itemVO.getClusterVer())).
                map(item -> item.getProValue()).distinct().collect(Collectors.toList());
        // Only discovery.uri values of non-NODE_TYPE_1 nodes set for the lowest version are listed
        // as the cluster's addresses.
        itemVO.setAddress(noWorkNodeAddr);
        //以下代码用来初始化集群信息
        //优化,查询所有的ecs
        List<Ecs> ecsList = iEcsService.list(null);
        //设置ECS
        clusters.forEach(item -> {
            // Unlike the page view, the address here starts with HTTP_PREFIX; the SSH port, user
            // name and decrypted password of the host are copied onto the node too.
            Ecs ecs = ecsList.stream().filter(ite -> item.getEcsId().equals(ite.getId())).findFirst().orElse(null);
            item.setEcs(ecs);
            VelvedexClusterConfig config = clusterConfigs.stream().filter(ite -> {
                return ite.getVersion().equalsIgnoreCase(item.getVersion()) &&
                        item.getId().equals(ite.getVelvedexClusterId());
            }).findFirst().orElse(null);
            if (ObjectUtil.isNotEmpty(ecs) && ObjectUtil.isNotEmpty(config)) {
                String ip = ecs.getIp();
                String port = config.getProValue();
                String address = Constant.HTTP_PREFIX.getCode() + ip + ":" + port;
                item.setAddress(address);
                item.setServerIp(ip);
                item.setServerPort(ecs.getPort());
                item.setServerUserName(ecs.getUserName());
                item.setServerPwd(Md5Utils.decrypt(ecs.getPassWord()));
            }
        });
        //获取所有协调节点的地址,根据角色分配访问
        List<String> addressList = clusters.stream().filter(item ->
                !Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())).map(item -> item.getAddress()).distinct().collect(Collectors.toList());
        //重新计算内存,cpu,Ram
        Map<String, ClusterStateVO> clusterItemMap = this.getMap(addressList);
        Map<String, Map<String, Long>> nodeItemMap = new HashMap<>();
        //更新名称
        clusters.forEach(item -> {
            if (Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(item.getNodeType())) {
                item.setNodeType(Constant.NODE_TYPE_4.getCode());
            }
            if (Constant.NODE_TYPE_0.getCode().equalsIgnoreCase(item.getNodeType())) {
                item.setNodeType(Constant.NODE_TYPE_3.getCode());
            }
        });
        clusters.forEach(item -> {
            Map<String, Long> stateMap = new HashMap<>();
            stateMap.put(Constant.NODE_STATE_ACTIVE.getMsg(), 0L);
            stateMap.put(Constant.NODE_STATE_SHUTTING_DOWN.getMsg(), 0L);
            // Counts accumulate per node type: a fresh zeroed map is used only for the first node
            // of a type, later nodes reuse the stored map.
            Map<String, Long> map = nodeItemMap.get(item.getNodeType());
            if (CollectionUtil.isNotEmpty(map)) {
                stateMap = map;
            }
            if (Constant.NODE_TYPE_2.getCode().equalsIgnoreCase(item.getNodeType())) {
                try {
                    // NODE_TYPE_2 nodes are probed directly at address plus state suffix; any
                    // reply within 5 seconds counts as active.
                    HttpUtil.get(item.getAddress() + Constant.URL_STATE_SUFFIX.getCode(), 5000);
                    Long runNum = stateMap.get(Constant.NODE_STATE_ACTIVE.getMsg());
                    stateMap.put(Constant.NODE_STATE_ACTIVE.getMsg(), runNum + 1l);
                } catch (Exception e) {
                    Long stopNum = stateMap.get(Constant.NODE_STATE_SHUTTING_DOWN.getMsg());
                    stateMap.put(Constant.NODE_STATE_SHUTTING_DOWN.getMsg(), stopNum + 1l);
                }
            } else {
                Ecs ecs = item.getEcs();
                // Other types are matched by host IP in the state map; a missing entry or any
                // state other than active counts as shutting down, and a node with no host is not
                // counted at all.
                if (ObjectUtil.isNotEmpty(ecs)) {
                    ClusterStateVO stateVO = clusterItemMap.get(ecs.getIp());
                    if (ObjectUtil.isNotEmpty(stateVO)) {
                        String state = stateVO.getState();
                        if (Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(state)) {
                            Long runNum = stateMap.get(Constant.NODE_STATE_ACTIVE.getMsg());
                            stateMap.put(Constant.NODE_STATE_ACTIVE.getMsg(), runNum + 1l);
                        } else {
                            Long stopNum = stateMap.get(Constant.NODE_STATE_SHUTTING_DOWN.getMsg());
                            stateMap.put(Constant.NODE_STATE_SHUTTING_DOWN.getMsg(), stopNum + 1l);
                        }
                    } else {
                        Long stopNum = stateMap.get(Constant.NODE_STATE_SHUTTING_DOWN.getMsg());
                        stateMap.put(Constant.NODE_STATE_SHUTTING_DOWN.getMsg(), stopNum + 1l);
                    }
                }
            }
            nodeItemMap.put(item.getNodeType(), stateMap);
        });
        //计算节点数量
        itemVO.setNodeItem(nodeItemMap);
        Map<String, List<ClusterStateVO>> clusterRoleItemMap = new HashMap<>();
        //统计总内存和CPU
        Long[] totalRam = {0l};
        Long[] userRam = {0l};
        Double[] useCpu = {0.00};
        //总的CPU核数
        Double[] totalCpu = {0.00};
        // Each reporting host adds its processors to totalCpu and processCpuLoad × processors to
        // useCpu, e.g. 0.25 on 8 processors adds 2.0; memory used is maxBytes minus freeBytes,
        // with missing values taken as 0.
        clusterItemMap.forEach((k, v) -> {
            //CPU核数量
            totalCpu[0] = totalCpu[0] + v.getAvailableProcessors();
            if (null != v.getPools()) {
                totalRam[0] = totalRam[0] + (null != v.getPools().getMaxBytes() ? v.getPools().getMaxBytes() : 0);
                userRam[0] = userRam[0] + ((null != v.getPools().getMaxBytes() ? v.getPools().getMaxBytes() : 0) - (null != v.getPools().getFreeBytes() ? v.getPools().getFreeBytes() : 0));
            }
            //cpu利用率,clusterItemMap得到是worker节点的利用率
            useCpu[0] = useCpu[0] + v.getProcessCpuLoad() * v.getAvailableProcessors();
            List<ClusterStateVO> value = clusterRoleItemMap.get(v.getRole());
            if (CollectionUtil.isEmpty(value)) {
                List<ClusterStateVO> valueList = new ArrayList<>();
                valueList.add(v);
                clusterRoleItemMap.put(v.getRole(), valueList);
            } else {
                value.add(v);
            }
        });
        //计算在线
        nodeItemMap.values().stream().forEach(item -> {
            itemVO.setNodeRunNum(itemVO.getNodeRunNum() + item.get(Constant.NODE_STATE_ACTIVE.getMsg()));
            itemVO.setNodecloseNum(itemVO.getNodecloseNum() + item.get(Constant.NODE_STATE_SHUTTING_DOWN.getMsg()));
        });
        itemVO.setClusterName(clusters.get(0).getName());


        // NODE_TYPE_2 nodes are not in the state map totals, so their host figures from the OS
        // cache are added on top.
        List<VelvedexClusterVO> coorNode = clusters.stream().filter(item ->
                Constant.NODE_TYPE_2.getCode().equalsIgnoreCase(item.getNodeType())).collect(Collectors.toList());
        //累加协调节点的cpu和内存
        coorNode.forEach(item -> {
            //ecs操作
            SshUserDTO sshUserDTO = new SshUserDTO();
            sshUserDTO.setSshUser(item.getServerUserName());
            sshUserDTO.setSshPass(item.getServerPwd());
            sshUserDTO.setSshHost(item.getServerIp());
            sshUserDTO.setSshPort(item.getServerPort());
            //cpu总数量
            Map<String, String> osInfo = iEcsService.getOsInfoFromCache(item.getEcs());
            // Cache maps with one entry or fewer are skipped.
            if (CollectionUtil.isNotEmpty(osInfo) && osInfo.size() > 1) {
                String cpuNum = osInfo.getOrDefault("cpu_num", "0");
                //cpu使用率,还应该乘以总CPU
                String cpuUser = osInfo.getOrDefault("cpu_user", "0");
                String memTotal = osInfo.getOrDefault("mem_total", "0");
                String memSysUsed = osInfo.getOrDefault("mem_sys_used", "0");
                if (StrUtil.isBlank(cpuNum)) {
                    cpuNum = "0";
                }
                if (StrUtil.isBlank(cpuUser)) {
                    cpuUser = "0";
                }
                if (StrUtil.isBlank(memTotal)) {
                    memTotal = "0";
                }
                if (StrUtil.isBlank(memSysUsed)) {
                    memSysUsed = "0";
                }
                totalCpu[0] = totalCpu[0] + Double.parseDouble(cpuNum);
                // cpu_user is a percentage of cpu_num; 50 on 4 cores adds 0.5 × 4 = 2.0 cores in
                // use.
                useCpu[0] = useCpu[0] + ((Double.parseDouble(cpuUser) / 100) * Double.parseDouble(cpuNum));
                totalRam[0] = totalRam[0] + Long.parseLong(memTotal);
                userRam[0] = userRam[0] + Long.parseLong(memSysUsed);
            }
        });
        itemVO.setTotalCpu(totalCpu[0]);
        itemVO.setUseCpu(Double.valueOf(String.format("%.2f",useCpu[0])));
        // Both RAM sums are divided by 1024³ with rounding up to 2 decimals, the same conversion
        // used for the byte counts from cluster state.
        itemVO.setTotalRam(getTotalNodeMemory(totalRam[0] + ""));
        itemVO.setUseRam(getTotalNodeMemory(userRam[0] + ""));
        try {
            // Uptime uses the first distinct version in node order, not the lowest one; a failure
            // is logged and uptime stays unset.
            Map<String, Object> info = this.info(code, vers.get(0));
            itemVO.setUptime(info.getOrDefault("uptime", "0").toString());
        } catch (Exception e) {
            log.info("err:{}", e.getMessage());
        }
        return itemVO;
    }

    @Override
    public Map<String, ClusterStateVO> getMap(List<String> webUrls) {
        //重新计算内存,cpu,Ram
        Map<String, ClusterStateVO> totalMap = new HashMap<>();
        webUrls.stream().distinct().forEach(item -> {
            Map<String, ClusterStateVO> stateMap = this.queryState(item + Constant.URL_STATE_SUFFIX.getCode());
            if (CollectionUtil.isNotEmpty(stateMap)) {
                for (String s : stateMap.keySet()) {
                    String[] split = s.split(Constant.HTTP_PREFIX.getCode());
                    if (split.length > 1) {
                        int i1 = split[1].lastIndexOf(":");
                        String ip = split[1].substring(0, i1);
                        totalMap.put(ip, stateMap.get(s));
                    }
                }
            }
        });
        return totalMap;
    }

    @Override
    public NodeItemVO queryNodeItemV2(Integer id) {
        //获取当前节点的详情信息
        VelvedexCluster cluster = baseMapper.selectById(id);
        if (ObjectUtil.isEmpty(cluster)) {
            throw new BizException("实例不存在");
        }
        //获取当前节点所属于的ECS
        Ecs ecsObj = iEcsService.getById(cluster.getEcsId());
        if (ObjectUtil.isEmpty(ecsObj)) {
            throw new BizException("主机不存在");
        }
        //获取ECS的IP
        String ip = ecsObj.getIp();
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        LambdaQueryWrapper<VelvedexClusterConfig> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(VelvedexClusterConfig::getClusterCode, currentLoginUser.getId());
        wrapper.in(VelvedexClusterConfig::getVelvedexClusterId, Arrays.asList(cluster.getId()));
        wrapper.eq(VelvedexClusterConfig::getProKeyName, Constant.HTTP_SERVER_HTTP_PORT.getCode());
        List<VelvedexClusterConfig> configs = configService.list(wrapper);
        String url = null;
        // The probe URL is "ip:port" from the node's http port setting for its version; it stays
        // null when that setting is missing.
        VelvedexClusterConfig config = configs.stream().filter(it -> cluster.getVersion().equals(it.getVersion()) && it.getVelvedexClusterId().equals(cluster.getId())).findFirst().orElse(null);
        if (ObjectUtil.isNotEmpty(config)) {
            url = ecsObj.getIp() + ":" + config.getProValue();
        }
        //获取当前节点的日志文件
        List<String> list = new ArrayList<>();
        // Log file names come from the cache under the key prefix plus host id; the value is null
        // when nothing is cached.
        Cache nodeListFileCache = cacheManager.getCache(Constant.NODE_LOG_CACHE.getCode());
        if (ObjectUtil.isNotEmpty(nodeListFileCache)) {
            list = nodeListFileCache.get(Constant.NODE_LOG_CACHE_KEY.getCode() + ecsObj.getId(), List.class);
        }
        NodeItemVO vo = new NodeItemVO();
        // State starts active and is lowered only by an explicit check below.
        vo.setState(Constant.NODE_STATE_ACTIVE.getCode());
        //worker节点的信息从集群状态中取,其余节点从主机信息中取并直接请求其地址
        if (Constant.NODE_TYPE_4.getCode().equalsIgnoreCase(cluster.getNodeType()) || Constant.NODE_TYPE_1.getCode().equalsIgnoreCase(cluster.getNodeType())) {
            //通过节点的discovery.uri查询集群状态
            Map<String, ClusterStateVO> keyIpMap = this.getMap(Arrays.asList(this.getWebUrl(id, cluster.getVersion())));
            // The node's own discovery.uri is polled and the result matched by host IP; no entry
            // marks the node shutting down.
            ClusterStateVO stateVO = keyIpMap.get(ip);
            if (ObjectUtil.isNotEmpty(stateVO)) {
                //总内存
                Long maxBytes = stateVO.getPools() == null ? null : stateVO.getPools().getMaxBytes();
                Long freeBytes = stateVO.getPools() == null ? null : stateVO.getPools().getFreeBytes();
                // CPU in use is processCpuLoad × processors, e.g. 0.25 × 8 = 2.00; memory used is
                // maxBytes minus freeBytes converted to GB.
                vo.setUseCpu(Double.valueOf(String.format("%.2f", stateVO.getProcessCpuLoad() * stateVO.getAvailableProcessors())))
                        .setState(Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(stateVO.getState()) ? stateVO.getState() : Constant.NODE_STATE_SHUTTING_DOWN.getCode()).
                        setUseRam(getTotalNodeMemory((null != maxBytes ? maxBytes : 0) - (null != freeBytes ? freeBytes : 0) + "")).
                        setTotalRam(getTotalNodeMemory(stateVO.getTotalNodeMemory())).setTotalCpu(new Double(stateVO.getAvailableProcessors()));
            } else {
                vo.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
            }
        } else {
            //ecs操作
            //cpu总数量
            Map<String, String> cache = iEcsService.getOsInfoFromCache(ecsObj);
            // Figures come from the host's cached OS info; blank values default to "0" so parsing
            // does not fail.
            if (CollectionUtil.isNotEmpty(cache)) {
                String cpuNum = cache.get("cpu_num");
                //cpu使用率,还应该乘以总CPU
                String cpuUser = cache.get("cpu_user");
                String memTotal = cache.get("mem_total");
                String memSysUsed = cache.get("mem_sys_used");
                if (StrUtil.isBlank(cpuNum)) {
                    cpuNum = "0";
                }
                if (StrUtil.isBlank(cpuUser)) {
                    cpuUser = "0";
                }
                if (StrUtil.isBlank(memTotal)) {
                    memTotal = "0";
                }
                if (StrUtil.isBlank(memSysUsed)) {
                    memSysUsed = "0";
                }
                vo.setUseCpu(Double.valueOf(String.format("%.2f", Double.parseDouble(cpuUser) / 100 * Double.parseDouble(cpuNum)))).setRole(Constant.NODE_TYPE_0.getCode().equalsIgnoreCase(cluster.getNodeType()) ? Constant.NODE_TYPE_3.getCode() :
                        cluster.getNodeType()).setUseRam(getTotalNodeMemory(Long.parseLong(memSysUsed) + "")).
                        setTotalRam(getTotalNodeMemory(Long.parseLong(memTotal) + "")).setTotalCpu(Double.parseDouble(cpuNum));
            }
            try {
                // The node is marked shutting down when its address gives no response within 5
                // seconds, whatever the cache showed.
                HttpUtil.get(url, 5000);
            } catch (Exception e) {
                vo.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
            }
        }
        NodeTypeEnum nodeTypeEnumByType = NodeTypeEnum.ALL.getNodeTypeEnumByType(cluster.getNodeType());
        // This role overrides the one set from OS info: NODE_TYPE_0 shows the NODE_TYPE_3 code and
        // other types use their enum role name.
        vo.setInstallationPath(cluster.getInstallationPath()).setVersion(cluster.getVersion())
                .setLog(list).setEcsId(ecsObj.getId())
                .setRole(Constant.NODE_TYPE_0.getCode().equalsIgnoreCase(cluster.getNodeType()) ? Constant.NODE_TYPE_3.getCode() : nodeTypeEnumByType.getRoleName()).
                setIp(ecsObj.getIp());
        return vo;
    }

    @Override
    public void checkGuide() {
        LoginUserInfoDTO currentLoginUser = JwtTokenUtil.getCurrentLoginUser(audience);
        List<VelvedexCluster> velvedexClusters = listClusterByCode(currentLoginUser.getId());
        if (CollectionUtil.isNotEmpty(velvedexClusters)) {
            throw new BizException("当前用户已经创建集群,请勿重复创建");
        }
    }

    public Map<String, Object> info(String clusterCode, String version) {
        // Reads the version endpoint of the cluster's first discovery URI with a 1-second timeout;
        // any failure returns an empty map.
        try {
            String webUrl = getWebUrl(clusterCode, version);
            String jsonStr = HttpUtil.get(webUrl + Constant.URL_VERSION_SUFFIX.getCode(), 1000);
            Map<String, Object> dataMap = JSONUtil.toBean(jsonStr, Map.class);
            return dataMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }


    @Override
    @Scheduled(fixedDelayString = "${velvedex.schedule.clusterInfo}")
    public void cacheAllClusterInfo() {
        //查询所有集群
        List<VelvedexCluster> clusterList = this.list();
        List<Ecs> ecsList = iEcsService.list();

        Cache cache = cacheManager.getCache("clusterCache");

        //获取现全量集群配置
        List<VelvedexClusterConfig> allConfigList = new ArrayList<>();
        // Issues one query per node for the discovery.uri set for that node's version, gathering
        // all of them into one list.
        clusterList.forEach(a -> {
            Integer id = a.getId();
            String version = a.getVersion();

            LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId, id);
            queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
            queryWrapper.eq(VelvedexClusterConfig::getProKeyName, "discovery.uri");
            List<VelvedexClusterConfig> configList = configService.list(queryWrapper);
            allConfigList.addAll(configList);

        });

        BigDecimal multiplyNum = new BigDecimal("100");
        //定时缓存前端echart图的数据
        allConfigList.forEach(a -> {
            // Each discovery URI is polled on its own; a failure is logged and the loop moves on
            // to the next URI.
            try {
                //获取集群信息
                String jsonStr = HttpUtil.get(a.getProValue() + Constant.URL_STATE_SUFFIX.getCode(), 1000);
                if (JSONUtil.isJson(jsonStr)) {
                    Map<String, Map> dataMap = JSONUtil.toBean(jsonStr, Map.class);
                    if (!dataMap.isEmpty()) {
                        dataMap.forEach((k, v) -> {
                            // A state key is tied to a host when it contains "//" + IP + ":" and
                            // that host has a node; the first node on that host supplies the node
                            // id for the cache keys.
                            Ecs ecs = ecsList.stream().filter(t -> k.contains("//" + t.getIp() + ":") && clusterList.stream().anyMatch(u -> u.getEcsId().equals(t.getId()))).findFirst().orElse(null);
                            VelvedexCluster velvedexCluster = clusterList.stream().filter(u -> u.getEcsId().equals(ecs.getId())).findFirst().get();
                            Integer nodeId = velvedexCluster.getId();
                            String cpuInfoListCacheKey = "clusterCacheEchart_cpuInfoList_" + nodeId;
                            String menInfoListCacheKey = "clusterCacheEchart_menInfoList_" + nodeId;
                            String diskInfoListCacheKey = "clusterCacheEchart_diskInfoList_" + nodeId;
                            List<EchartTimeDTO> cpuInfoList = cache.get(cpuInfoListCacheKey, List.class);
                            List<EchartTimeDTO> diskInfoList = cache.get(diskInfoListCacheKey, List.class);
                            List<EchartTimeDTO> menInfoList = cache.get(menInfoListCacheKey, List.class);
                            if (cpuInfoList == null) {
                                cpuInfoList = new ArrayList<>();
                            }
                            if (menInfoList == null) {
                                menInfoList = new ArrayList<>();
                            }
                            if (diskInfoList == null) {
                                diskInfoList = new ArrayList<>();
                            }

                            // The cached lists are copied into new lists before the new sample is
                            // appended, and the new lists are then put back under the same keys.
                            List<EchartTimeDTO> finalCpuInfoList = new ArrayList<>();
                            cpuInfoList.forEach(item -> {
                                EchartTimeDTO dto = new EchartTimeDTO();
                                BeanUtil.copyProperties(item, dto);
                                finalCpuInfoList.add(dto);
                            });
                            List<EchartTimeDTO> finalMenInfoList = new ArrayList<>();
                            menInfoList.forEach(item -> {

                                EchartTimeDTO dto = new EchartTimeDTO();
                                BeanUtil.copyProperties(item, dto);
                                finalMenInfoList.add(dto);

                            });
                            List<EchartTimeDTO> finalDiskInfoList = new ArrayList<>();
                            diskInfoList.forEach(item -> {

                                EchartTimeDTO dto = new EchartTimeDTO();
                                BeanUtil.copyProperties(item, dto);
                                finalDiskInfoList.add(dto);

                            });


                            // systemCpuLoad is stored as a percentage rounded to 2 decimals, e.g.
                            // 0.4567 becomes 45.67.
                            BigDecimal cpu = new BigDecimal(v.getOrDefault("systemCpuLoad", "0").toString()).multiply(multiplyNum).setScale(2, RoundingMode.HALF_UP);
                            //系统内存
                            Map pools = (Map) v.getOrDefault("pools", new HashMap<>());
                            BigDecimal menPerCent = BigDecimal.ZERO;
                            // Memory percent is (max − free) / max to 4 decimals times 100: max
                            // 1000 and free 250 give 0.7500 × 100 = 75.0000; with no pools it
                            // stays 0.
                            if (pools.size() > 0) {
                                Map general = (Map) pools.getOrDefault("general", new HashMap<>());
                                BigDecimal maxBytes = new BigDecimal(general.getOrDefault("maxBytes", "1").toString());
                                BigDecimal freeBytes = new BigDecimal(general.getOrDefault("freeBytes", "0").toString());
                                BigDecimal menUsed = maxBytes.subtract(freeBytes);
                                menPerCent = (menUsed.divide(maxBytes, 4, BigDecimal.ROUND_HALF_UP).multiply(multiplyNum));
                            }

                            Map<String, String> osInfo = iEcsService.getOsInfoFromCache(ecs);
                            EchartTimeDTO cpuDto = new EchartTimeDTO();
                            cpuDto.setType("cpu");
                            cpuDto.setNodeId(nodeId);
                            cpuDto.setCacheTime(new Date());
                            cpuDto.setValue(cpu);

                            EchartTimeDTO menDto = new EchartTimeDTO();
                            menDto.setType("men");
                            menDto.setNodeId(nodeId);
                            menDto.setCacheTime(new Date());
                            menDto.setValue(menPerCent);

                            String diskPercent = osInfo.getOrDefault("disk_percent", "");
                            BigDecimal disPerCent = BigDecimal.ZERO;
                            BigDecimal total = BigDecimal.ZERO;
                            // disk_percent is split on "&", entries containing "se" are dropped,
                            // "%" is removed and the rest averaged to 4 decimals: "40%&60%" gives
                            // 50.0000.
                            if (StringUtils.isNotBlank(diskPercent)) {
                                //磁盘占用率
                                List<String> perCentList = Arrays.asList(diskPercent.split("&"));
                                //过滤掉se的
                                perCentList = perCentList.stream().filter(af -> !af.contains("se")).collect(Collectors.toList());
                                for (String aa : perCentList) {
                                    String val = aa.replaceAll("%", "");
                                    total = total.add(new BigDecimal(val));
                                }
                                disPerCent = total.divide(BigDecimal.valueOf(perCentList.size()), 4, BigDecimal.ROUND_HALF_UP);
                            }
                            EchartTimeDTO diskDto = new EchartTimeDTO();
                            diskDto.setType("disk");
                            diskDto.setNodeId(nodeId);
                            diskDto.setCacheTime(new Date());
                            diskDto.setValue(disPerCent);

                            finalCpuInfoList.add(cpuDto);
                            finalMenInfoList.add(menDto);
                            finalDiskInfoList.add(diskDto);

                            // Each run appends one CPU, one memory and one disk sample per node
                            // and writes the lists back to the cache.
                            cache.put(cpuInfoListCacheKey, finalCpuInfoList);
                            cache.put(menInfoListCacheKey, finalMenInfoList);
                            cache.put(diskInfoListCacheKey, finalDiskInfoList);
                        });
                    }
                }

            } catch (Exception e) {
                log.info("cache cluster chart fail,{}", e.getMessage());
            }
        });

    }

    @Override
    public VelvedexCluster getByEcsId(Integer ecsId) {
        LambdaQueryWrapper<VelvedexCluster> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexCluster::getEcsId, ecsId);
        return this.getOne(queryWrapper);
    }
}
