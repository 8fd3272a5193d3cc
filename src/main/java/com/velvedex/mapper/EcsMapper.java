/*
 * MyBatis-Plus mapper for Ecs rows; BaseMapper supplies the CRUD methods, and selectEcsPage
 * returns the machine list for one IPage page, filtered by an EcsVO.
 */
package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.Ecs;
import com.velvedex.vo.EcsVO;

import java.util.List;

public interface EcsMapper extends BaseMapper<Ecs> {

    /**
     * 查询集群机器列表
     * @param page
     * @param vo
     * @return
     */
    List<EcsVO> selectEcsPage(IPage page, EcsVO vo);

}
