/*
 * Manages installation package records. It lists them by query object with or without paging,
 * stores user uploads under a per-user directory, and registers versions announced by a download
 * site. The system list holds rows with createUserId -1 that are not marked deleted, sorted newest
 * first. getNewVersion uses that list to spot new versions. getNewVersion only inserts records
 * with download URLs; it fetches no package itself.
 */
package com.velvedex.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.velvedex.core.boot.utils.FileUploadUtils;
import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.entity.SysFile;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.FileMapper;
import com.velvedex.qo.FileQO;
import com.velvedex.service.IFileService;
import com.velvedex.vo.FileVO;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 安装包文件 服务实现类
 */
@Service
public class FileServiceImpl extends BaseServiceImpl<FileMapper, SysFile> implements IFileService {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Root directory for uploads; each user's files go to its "upload/<userId>" subfolder.
     */
    @Value("${velvedex.fileDir}")
    private String fileDir;

    /**
     * Base URL that is concatenated directly with "versions.json" and file names, so it needs a
     * trailing slash.
     */
    @Value("${velvedex.downloadUrl}")
    private String downloadUrl;

    @Override
    public IPage<FileVO> selectFilePage(FileQO fileQo) {
        // Pages are 1-based from the query, and each SysFile row is copied into a FileVO with the
        // same fields.
        return page(new Page<>(fileQo.getPageNo(), fileQo.getPageSize()), getQueryChainWrapper(fileQo))
                .convert(a -> BeanUtil.copyProperties(a, FileVO.class));
    }

    /**
     * 系统安装包, 新版本在前
     */
    @Override
    public List<SysFile> listFileBySystemUpLoad() {
        LambdaQueryWrapper<SysFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysFile::getCreateUserId, -1);
        wrapper.eq(SysFile::getIfDelete, false);
        List<SysFile> list = list(wrapper);
        // VersionComparator compares version segments numerically, so "1.10" sorts above "1.9";
        // reversed() puts the highest version first.
        list.sort(Comparator.comparing(SysFile::getVersion, VersionComparator.INSTANCE).reversed());
        return list;
    }

    @Override
    public List<SysFile> listFileNoPage(FileQO fileQO) {
        return list(getQueryChainWrapper(fileQO));
    }

    @Override
    public SysFile uploadConfigFile(MultipartFile file, Integer fileId, String userId) {
        // A null or unknown id starts a new record; an existing record is overwritten with the new
        // file's name and path.
        SysFile sysFile = fileId == null ? null : getById(fileId);
        if (sysFile == null) {
            sysFile = new SysFile();
        }
        try {
            // Example: userId "5" stores the file into fileDir + "/upload/5/".
            File upload = FileUploadUtils.getUploadFile(file, fileDir + "/upload/" + userId);
            sysFile.setFileName(upload.getName());
            sysFile.setFilePath(upload.getPath());
        } catch (Exception e) {
            // Any failure while storing the file becomes one BizException; the record is not saved
            // then.
            throw new BizException("文件上传失败!");
        }
        // userId must be numeric text, or Integer.valueOf throws NumberFormatException.
        sysFile.setCreateUserId(Integer.valueOf(userId));
        sysFile.setIfDelete(false);
        saveOrUpdate(sysFile);
        return sysFile;
    }

    /**
     * 下载站上新出现的版本记为系统安装包
     */
    @Override
    public void getNewVersion() {
        try {
            List<SysFile> known = listFileBySystemUpLoad();
            // versions.json is read as a JSON array of objects with "version" and "fileName"; the
            // GET gives up after 5000 ms.
            for (Object item : JSONUtil.parseArray(HttpUtil.get(downloadUrl + "versions.json", 5000))) {
                JSONObject json = (JSONObject) item;
                String version = json.getStr("version");
                // Only versions not already among the system packages loaded above are inserted.
                if (known.stream().noneMatch(a -> version.equals(a.getVersion()))) {
                    SysFile sysFile = new SysFile();
                    sysFile.setVersion(version);
                    sysFile.setFileName(json.getStr("fileName"));
                    // The download URL is the base URL followed directly by the file name.
                    sysFile.setDownloadUrl(downloadUrl + json.getStr("fileName"));
                    sysFile.setCreateUserId(-1);
                    sysFile.setIfDelete(false);
                    save(sysFile);
                }
            }
        } catch (Exception e) {
            // Any failure, such as no network, bad JSON or a missing field, ends the whole scan
            // and is only logged, so startup carries on.
            log.info("No new version from the download site:{}", e.getMessage());
        }
    }
}
