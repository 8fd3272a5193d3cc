package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.vo.VelvedexClusterVO;

import java.util.List;

/**
 * <p>
 * openlookeng集群 Mapper 接口
 * </p>
 */
public interface VelvedexClusterMapper extends BaseMapper<VelvedexCluster> {

    /**
     * 分页查询集群
     * @param page
     * @param vo
     * @return
     */
    List<VelvedexClusterVO> selectVelvedexClusterPage(IPage page, VelvedexClusterVO vo);

}
