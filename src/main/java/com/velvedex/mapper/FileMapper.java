/*
 * MyBatis-Plus mapper for SysFile rows; BaseMapper supplies the CRUD methods, and selectFilePage
 * returns FileVO rows for one IPage page, filtered by a FileVO.
 */
package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.SysFile;
import com.velvedex.vo.FileVO;

import java.util.List;

public interface FileMapper extends BaseMapper<SysFile> {

    /**
     * 分页查询文件列表
     * @param page
     * @param vo
     * @return
     */
    List<FileVO> selectFilePage(IPage page, FileVO vo);

}
