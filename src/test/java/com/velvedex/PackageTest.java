/*
 * Integration tests for package version records, config file uploads and per-version default
 * configs, run on the application context that BaseTest provides. The first test depends on call
 * order: getNewVersion must create the package records before downloadDefaultVersion can fill in
 * their file paths. It swaps the deploy service's download base URL by reflection and restores it
 * in a finally block, so later downloads reach the working package server again.
 */
package com.velvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;

import com.velvedex.entity.SysFile;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.exception.BizException;
import com.velvedex.qo.FileQO;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

/** Packages and default configs. */
class PackageTest extends BaseTest {
    @Autowired
    IFileService fileService;
    @Autowired
    IVelveDexService velveDexService;
    @Autowired
    IVelvedexClusterConfigService configService;

    @Test
    void siteVersionsBecomeDownloadedSystemPackages() {
        // Records the versions the package server offers. The listing must then return them newest
        // first, and each download URL is the base URL followed by
        // velvedex-server-<version>.tar.gz.
        fileService.getNewVersion();
        List<SysFile> packages = fileService.listFileBySystemUpLoad();
        assertEquals(List.of("1.1.0", "1.0.0"), packages.stream().map(SysFile::getVersion).toList());
        SysFile v100 = packages.get(1);
        assertEquals("http://127.0.0.1:18080/velvedex-server-1.0.0.tar.gz", v100.getDownloadUrl());

        // Clearing the stored path lets the assertions below show whether downloadDefaultVersion
        // wrote a new one.
        fileService.lambdaUpdate().set(SysFile::getFilePath, null).eq(SysFile::getId, v100.getId()).update();
        // This address is expected to refuse connections. The call sits outside assertThrows, so
        // the test also requires a failed download not to throw, and the next assertion requires
        // the path to stay null.
        ReflectionTestUtils.setField(velveDexService, "downloadUrl", "http://127.0.0.1:1/");
        try {
            velveDexService.downloadDefaultVersion();
        } finally {
            ReflectionTestUtils.setField(velveDexService, "downloadUrl", "http://127.0.0.1:18080/");
        }
        assertNull(fileService.getById(v100.getId()).getFilePath());
        velveDexService.downloadDefaultVersion();
        assertTrue(new File(fileService.getById(v100.getId()).getFilePath()).length() > 0);

        FileQO qo = new FileQO();
        // With create user id -1 and version 1.0.0, the query returns exactly v100, the system
        // package recorded above.
        qo.setCreateUserId(-1);
        qo.setVersion("1.0.0");
        assertEquals(List.of(v100.getId()), fileService.listFileNoPage(qo).stream().map(SysFile::getId).toList());
        qo.setVersion(null);
        qo.setPageSize(1);
        // With a page size of 1, the total still counts both packages while the page holds one
        // record, so the total is taken over all matches.
        assertEquals(2, fileService.selectFilePage(qo).getTotal());
        assertEquals(1, fileService.selectFilePage(qo).getRecords().size());
    }

    @Test
    void uploadIsStoredAndRecorded() {
        String userId = user.getId().toString();
        SysFile file = fileService.uploadConfigFile(new MockMultipartFile("file", "a.properties", null, "k=v".getBytes()), null, userId);
        assertEquals("k=v", FileUtil.readUtf8String(file.getFilePath()));
        // Passing the existing id replaces that record's file instead of adding one, which the
        // single b.properties entry below confirms.
        fileService.uploadConfigFile(new MockMultipartFile("file", "b.properties", null, "k=w".getBytes()), file.getId(), userId);
        FileQO qo = new FileQO();
        qo.setCreateUserId(user.getId());
        List<SysFile> mine = fileService.listFileNoPage(qo);
        assertEquals(1, mine.size());
        assertEquals("b.properties", mine.get(0).getFileName());
    }

    @Test
    void defaultsAreListedGroupedAndCopied() {
        List<VelvedexClusterConfig> defaults = configService.listSysDefaultConfig("1.0.0");
        assertEquals(7, defaults.size());
        assertEquals("http-server.http.port", defaults.get(0).getProKeyName());
        List<Map> options = configService.listSysDefaultConfigOptions("1.0.0");
        assertEquals(1, options.size());
        assertEquals("通用配置", options.get(0).get("label"));
        assertEquals(4, ((List<?>) options.get(0).get("options")).size());

        // A random version under 9. keeps the target from matching any version copied in an
        // earlier run.
        String version = "9." + RandomUtil.randomNumbers(6);
        configService.copyDefaultConfig("1.0.0", version);
        // Copying the same pair twice still leaves 7 entries, so a repeated copy adds no
        // duplicates.
        configService.copyDefaultConfig("1.0.0", version);
        assertEquals(7, configService.listSysDefaultConfig(version).size());
        assertEquals("两个版本不能一致", assertThrows(BizException.class, () -> configService.copyDefaultConfig(version, version)).getMessage());
    }
}
