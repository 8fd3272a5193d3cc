/*
 * Boots the Spring application with MyBatis mapper scanning, caching and scheduling turned on, and
 * registers a pagination interceptor for MariaDB SQL. It also runs a one-time startup task. That
 * task first records any versions newly listed on the download site, then asks the deployment
 * service to download the default version, so the second call can see the rows the first one
 * saved.
 */
package com.velvedex;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类
 */
@SpringBootApplication
@MapperScan("com.velvedex.mapper")
@EnableCaching
@EnableScheduling
public class VelveDexApplication {

    public static void main(String[] args) {
        SpringApplication.run(VelveDexApplication.class, args);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Without this inner interceptor, page() calls would fetch every row; the dialect decides
        // how the LIMIT clause is written.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }

    /**
     * 启动后查一次下载站: 记录新版本并下载
     */
    @Bean
    public ApplicationRunner checkDownloadSite(IFileService fileService, IVelveDexService velveDexService) {
        // Spring calls an ApplicationRunner once, after the context has fully started, so both
        // services and the database are ready here.
        return args -> {
            fileService.getNewVersion();
            velveDexService.downloadDefaultVersion();
        };
    }
}
