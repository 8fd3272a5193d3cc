/*
 * Saves an uploaded multipart file into a directory. It creates the directory and an empty target
 * file first, and keeps only the last path segment of the client's file name.
 */
package com.velvedex.core.boot.utils;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传
 */
public class FileUploadUtils {

    /**
     * 把上传的文件存到目录下
     */
    public static File getUploadFile(MultipartFile file, String dir) throws IOException {
        // FileUtil.getName drops any directory part the client sent, so "a/b/pkg.tar.gz" is stored
        // as "pkg.tar.gz" inside dir.
        File dest = getAbsoluteFile(dir, FileUtil.getName(file.getOriginalFilename()));
        file.transferTo(dest);
        return dest;
    }

    /**
     * 确保目录(及文件)存在
     */
    public static File getAbsoluteFile(String dir, String fileName) {
        File folder = FileUtil.mkdir(dir);
        // A null fileName returns the created folder itself; otherwise the file is touched into
        // existence so transferTo has a target.
        return fileName == null ? folder : FileUtil.touch(folder, fileName);
    }
}
