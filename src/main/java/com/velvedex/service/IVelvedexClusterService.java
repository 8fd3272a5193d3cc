package com.velvedex.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.core.mp.base.BaseService;
import com.velvedex.dto.AddClusterDTO;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.qo.HostStatusAndTypeQo;
import com.velvedex.qo.VelvedexClusterQO;
import com.velvedex.vo.ClusterItemVO;
import com.velvedex.vo.ClusterStateVO;
import com.velvedex.vo.NodeItemVO;
import com.velvedex.vo.VelvedexClusterVO;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 集群表 服务类
 * </p>
 */
public interface IVelvedexClusterService extends BaseService<VelvedexCluster> {

    /**
     * 查询列表
     *
     * @param page 参数
     * @return
     */
    IPage<VelvedexClusterVO> selectVelvedexClusterPage(VelvedexClusterQO page);

    /**
     * listClusterByCode
     *
     * @param clusterCode clusterCode
     * @return List<VelvedexCluster>
     */
    List<VelvedexCluster> listClusterByCode(String clusterCode);

    /**
     * listCurrentUserCluster
     *
     * @return List<VelvedexCluster>
     */
    List<VelvedexCluster> listCurrentUserCluster();

    /**
     * 添加集群
     *
     * @param addClusterDTO addClusterDTO
     */
    void insertCluster(AddClusterDTO addClusterDTO);

    /**
     * 修改集群
     *
     * @param addClusterDTO addClusterDTO
     */
    void updateCluster(AddClusterDTO addClusterDTO);

    /**
     * addNode
     *
     * @param addClusterDTO addClusterDTO
     * @return String
     */
    String addNode(AddClusterDTO addClusterDTO);

    /**
     * listNoPage
     *
     * @param velvedexClusterQo velvedexClusterQo
     * @return List<VelvedexCluster>
     */
    List<VelvedexCluster> listClusterNoPage(VelvedexClusterQO velvedexClusterQo);

    /**
     * deleteCluster
     *
     * @param clusterCodes clusterCodes
     */
    void deleteCluster(List<String> clusterCodes);

    /**
     * queryClusterItem
     *
     * @param clusterCode clusterCode
     * @return Map<String, String>
     */
    Map<String, String> queryClusterItem(String clusterCode);

    /**
     * queryTotalCluster
     *
     * @return Map<String, String>
     */
    Map<String, String> queryTotalCluster();

    /**
     * getHostStatusAndType
     *
     * @return HostStatusAndTypeQo
     */
    HostStatusAndTypeQo getHostStatusAndType();

    /**
     * queryClusterItemV2
     *
     * @param clusterCode clusterCode
     * @return ClusterItemVO
     */
    ClusterItemVO queryClusterItemV2(String clusterCode);

    /**
     * queryNodeItemV2
     *
     * @param nodeId nodeId
     * @return NodeItemVO
     */
    NodeItemVO queryNodeItemV2(Integer nodeId);

    /**
     * checkGuide
     *
     */
    void checkGuide();

    /**
     * cacheAllClusterInfo
     */
    void cacheAllClusterInfo();

    /**
     * getMap
     *
     * @param clusterCodes clusterCodes
     * @return Map<String, ClusterStateVO>
     */
    Map<String, ClusterStateVO> getMap(List<String> clusterCodes);

    /**
     * getByEcsId
     *
     * @param ecsId ecsId
     * @return VelvedexCluster
     */
    VelvedexCluster getByEcsId(Integer ecsId);
}
