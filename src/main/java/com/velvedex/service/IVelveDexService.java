package com.velvedex.service;

import com.velvedex.dto.UpdateClusterDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;

import java.util.List;
import java.util.Map;

/**
 * Deployment-side operations on clusters and their nodes: deploy, upgrade, restart, state change,
 * removal and pushing config files. Unlike the other service interfaces in this package it does
 * not extend BaseService, so it inherits no entity CRUD methods.
 */
public interface IVelveDexService {


    /**
     * 批量部署openlookeng 集群
     *
     * @param userId
     * @param isRestart
     */
    void deployCluster(Integer userId, Boolean isRestart);

    /**
     * 集群版本升级
     *
     * @param updateClusterDTO
     */
    void updateClusterVersion(UpdateClusterDTO updateClusterDTO);

    /**
     * 部署集群
     *
     * @param userId
     * @param clusterList
     */
    void deployNodeList(Integer userId, List<VelvedexCluster> clusterList, List<Ecs> ecsList, Boolean isRestart);

    /**
     * 下载默认版本
     */
    void downloadDefaultVersion();

    /**
     * 重启节点
     *
     * @param nodeId
     */
    void restartNode(Integer nodeId);

    /**
     * 修改节点状态
     *
     * @param nodeId
     * @param type
     */
    void changeNodeState(Integer nodeId, String type);


    /**
     * 获取版本号
     *
     * @param id
     * @return
     */
    Map<String, String> getVersion(Integer id);


    /**
     * 解帮或上帮集群堡垒机或数据节点
     *
     * @param clusterCode
     * @param ids
     */
    void changeClassState(String clusterCode, List<Integer> ids);

    /**
     * 删除集群堡垒机或数据节点
     *
     * @param clusterCode
     * @param ids
     * @param isColony
     */
    void removeColonyOrNode(String clusterCode, List<Integer> ids, Boolean isColony);

    /**
     * 部署节点配置文件
     *
     * @param ecs
     * @param cluster
     * @param configList
     */
    void deployNodeConfigFile(Ecs ecs, VelvedexCluster cluster, List<VelvedexClusterConfig> configList);

    /**
     * 部署集群节点配置文件
     *
     * @param clusterCode
     */
    void deployClusterConfigFile(String clusterCode);

}
