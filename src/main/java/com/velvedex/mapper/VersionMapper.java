/*
 * MyBatis-Plus mapper for Version rows; BaseMapper supplies the CRUD methods, and
 * selectVersionPage returns VersionVO rows for one IPage page, filtered by a VersionVO.
 */
package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.Version;
import com.velvedex.vo.VersionVO;

import java.util.List;

public interface VersionMapper extends BaseMapper<Version> {

    /**
     * 分页查询版本列表
     * @param page
     * @param vo
     * @return
     */
    List<VersionVO> selectVersionPage(IPage page, VersionVO vo);

}
