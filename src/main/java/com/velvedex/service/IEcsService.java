package com.velvedex.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.velvedex.core.mp.base.BaseService;
import com.velvedex.dto.ClusterEchartDTO;
import com.velvedex.dto.EcsDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.qo.EcsQO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 服务类
 * </p>
 */
public interface IEcsService extends BaseService<Ecs> {

    /**
     * 分页查询服务器列表
     *
     * @param ecsQo ecsQo
     * @return Ecs-Page
     */
    Page<Ecs> selectEcsPage(EcsQO ecsQo);

    /**
     * @return List<Ecs>
     */
    List<Ecs> listByUserId();



    /**
     * 上传excel 添加服务器
     *
     * @param file
     * @param ecsDTO ecsDto
     * @return Map
     * @throws Exception Exception
     */
    Map uploadAndAdd(MultipartFile file, EcsDTO ecsDTO) throws Exception;

    /**
     * 添加服务器
     *
     * @param ecsDTOList ecsDtoList
     * @return Map
     * @throws Exception Exception
     */
    Map add(List<EcsDTO> ecsDTOList) throws Exception;

    /**
     * one
     *
     * @param id
     * @return
     */
    Ecs one(Integer id);


    /**
     * 删除服务器
     *
     * @param ids ids
     */
    void delete(List<Integer> ids);


    /**
     * 获取集群
     *
     * @param page
     * @param current
     * @param size
     * @return
     */
    IPage<VelvedexCluster> getCluster(Integer page, Integer current, Integer size);


    /**
     * 解析Excel
     *
     * @param file
     * @param ecsDTO
     * @return
     * @throws Exception
     */
    List<Ecs> analysisExcel(MultipartFile file, EcsDTO ecsDTO) throws Exception;

    /**
     * ip检查
     *
     * @param ecsDTO
     * @return
     */
    Ecs pingIp(EcsDTO ecsDTO);

    /**
     * 根据ip获取当前用户下对应的服务器对象
     *
     * @param ips
     * @return
     */
    List<Ecs> getEcss(List<String> ips);

    /**
     * 获取未绑定备用机
     *
     * @param ecsDTOList
     * @return
     */
    List<Ecs> checkHost(List<EcsDTO> ecsDTOList);

    /**
     * 获取所有未绑定主机
     *
     * @return
     */
    List<Ecs> getAllUnboundHosts();

    /**
     * getLog
     *
     * @param ecsId
     * @param logName
     * @param response
     * @return
     * @throws Exception
     */
    String logFileDownload(Integer ecsId, String logName, HttpServletResponse response) throws Exception;

    /**
     * 获取Linux机器系统信息
     * @return
     */
    List<Map<String, String>> listOsInfo(List<Ecs> ecsList);

    /**
     * 获取缓存的Linux系统信息
     * @param ecs
     * @return
     */
    Map<String, String> getOsInfoFromCache(Ecs ecs);

    /**
     * 缓存所有主机信息
     */
    List<Map<String, String>> cacheAllEcsInfo();

    /**
     * 获取节点组件状态
     * @param clusterCode
     * @return
     */
    Map<String,Map<String,String>> getHostItem(String clusterCode, String ip);

    /**
     * 集群概览
     *
     * @param clusterCode
     * @return
     */
    ClusterEchartDTO clusterEchartInfo(String clusterCode, Integer type);

    /**
     * 获取实例状态缓存key
     *
     * @param ip
     * @return
     */
    List<String>  getCacheKey(String ip);

    /**
     * 缓存网路指标使用率
     */
    void cacheNetRate();
}
