/*
 * Keeps the configured file directory in a static field so static code can build per-host download
 * directories, and serves those directories over HTTP under the DOWN_PATH prefix.
 */
package com.velvedex.core.boot.config;

import com.velvedex.core.boot.utils.Constant;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 下载目录: 主机日志下载到本地后经 {@link Constant#DOWN_PATH} 访问
 */
@Configuration
public class FileConfig implements WebMvcConfigurer {
    /**
     * Static, and filled by the setter below when Spring creates this bean; until then a call to
     * getDownPath gets a null parent and resolves against the working directory.
     */
    private static String fileDir;

    @Value("${velvedex.fileDir}")
    public void setFileDir(String dir) {
        fileDir = dir;
    }

    public static String getDownPath(String ip) {
        return new File(fileDir, "down/" + ip).getAbsolutePath() + "/";
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler(Constant.DOWN_PATH.getCode() + "**")
                .addResourceLocations("file:" + getDownPath(""));
    }
}
