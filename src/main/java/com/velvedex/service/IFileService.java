package com.velvedex.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.core.mp.base.BaseService;
import com.velvedex.entity.SysFile;
import com.velvedex.qo.FileQO;
import com.velvedex.vo.FileVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 服务类
 * </p>
 */
public interface IFileService extends BaseService<SysFile> {

    /**
     * 分页查询文件列表
     *
     * @param fileQo fileQo
     * @return FileVO-Page
     */
    IPage<FileVO> selectFilePage(FileQO fileQo);

    /**
     * 获取当前用户下所有系统文件
     *
     * @return SysFile-List
     */
    List<SysFile> listFileBySystemUpLoad();

    /**
     * @param fileQO
     * @return
     */
    List<SysFile> listFileNoPage(FileQO fileQO);

    /**
     * 选择文件开始上传操作
     *
     * @param file 文件
     * @param fileId 文件ID
     * @return SysFile
     */
    SysFile uploadConfigFile(MultipartFile file,Integer fileId,String userId);

    /**
     * 获取新版本
     *
     */
    void getNewVersion();

}
