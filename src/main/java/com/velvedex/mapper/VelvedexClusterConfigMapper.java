package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.vo.VelvedexClusterConfigVO;

import java.util.List;

/**
 * <p>
 * openlookeng集群配置 Mapper 接口
 * </p>
 */
public interface VelvedexClusterConfigMapper extends BaseMapper<VelvedexClusterConfig> {

    /**
     * 分页查询集群配置
     * @param page
     * @param vo
     * @return
     */
    List<VelvedexClusterConfigVO> selectVelvedexClusterConfigPage(IPage page, VelvedexClusterConfigVO vo);

}
