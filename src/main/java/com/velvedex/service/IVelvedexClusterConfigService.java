package com.velvedex.service;

import com.velvedex.core.mp.base.BaseService;
import com.velvedex.dto.ClusterConfigModifyDTO;
import com.velvedex.entity.VelvedexClusterConfig;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 集群配置表 服务类
 * </p>
 */
public interface IVelvedexClusterConfigService extends BaseService<VelvedexClusterConfig> {

    /**
     * 获取集群配置
     *
     * @param clusterCode 集群Code
     * @return
     */
    List<VelvedexClusterConfig> listConfigByClusterCode(String clusterCode);

    /**
     * 页面展示处理
     *
     * @param clusterCode
     * @return
     */
    Map<String, Object> getClusterConfig(String clusterCode);

    /**
     * 查询默认配置
     *
     * @param version
     * @return
     */
    List<VelvedexClusterConfig> listSysDefaultConfig(String version);

    /**
     * 根据版本集群ID 用户查询OpenlookengClusterConfig
     *
     * @param userId 创建用户id
     * @param clusterId 集群id
     * @param version 版本
     * @return
     */
    List<VelvedexClusterConfig> listClusterConfig(Integer userId, Integer clusterId, String version);

    /**
     * 删除集群配置文件
     *
     * @param userId 创建用户id
     * @param clusterId 集群id
     * @param version 版本
     */
    void delClusterConfig(Integer userId, Integer clusterId, String version);

    /**
     * 获取集群配置文件分组
     *
     * @param userId 创建用户
     * @param clusterId 集群id
     * @param version 版本
     * @return
     */
    List<String> listConfigGroup(Integer userId, Integer clusterId, String version);

    /**
     * 获取默认配置选项
     *
     * @param version 版本
     * @return
     */
    List<Map> listSysDefaultConfigOptions(String version);

    /**
     * 删除自定义配置文件
     */
    void deleteClusterConfig();

    /**
     * 修改clusterConfig
     *
     * @param clusterConfigModifyDTO
     */
    void modifyConfigList(ClusterConfigModifyDTO clusterConfigModifyDTO);

    /**
     * 获取登录用户的discovery.uri
     *
     * @param clusterCode
     * @return
     */
    List<String> listDiscoveryUri(String clusterCode, String version);

    /**
     * 获取登录用户的discovery.uri
     *
     * @param nodeId
     * @return
     */
    List<String> listDiscoveryUri(Integer nodeId, String version);


    /**
     * copyDefaultConfig
     *
     * @param fromVersion version1
     * @param toVersion version2
     */
    void copyDefaultConfig(String fromVersion, String toVersion);
}
