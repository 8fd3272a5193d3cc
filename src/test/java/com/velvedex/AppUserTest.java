/*
 * Checks two things: that the application context starts with its services wired, an empty version
 * table, seeded default configuration for 1.0.0 and two downloaded system packages; and that
 * registration, login and token checks refuse bad input. BaseTest runs first and registers and
 * logs in a fresh user, so every service call here runs as that user unless a test binds another
 * token.
 */
package com.velvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvedex.entity.SysFile;
import com.velvedex.entity.User;
import com.velvedex.exception.BizException;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.service.IVersionService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Start and users. */
class AppUserTest extends BaseTest {
    @Autowired
    IFileService fileService;
    @Autowired
    IVelveDexService velveDexService;
    @Autowired
    IVelvedexClusterService clusterService;
    @Autowired
    IVelvedexClusterConfigService configService;
    @Autowired
    IVersionService versionService;

    @Test
    void startsWithTablesSeedAndDownloadedPackages() {
        assertNotNull(velveDexService);
        assertNotNull(clusterService);
        // The version table starts empty, so any row left here by other code would fail the count
        // of 0.
        assertEquals(0, versionService.count());
        assertFalse(configService.listSysDefaultConfig("1.0.0").isEmpty());
        List<SysFile> packages = fileService.listFileBySystemUpLoad();
        // Packages come back newest first, 1.1.0 before 1.0.0; ClusterTest relies on this order
        // when it takes index 0 as the upgrade target.
        assertEquals(List.of("1.1.0", "1.0.0"), packages.stream().map(SysFile::getVersion).toList());
        // The failure message is the path itself, so a missing download names the file that is
        // absent.
        packages.forEach(p -> assertTrue(new File(p.getFilePath()).isFile(), p.getFilePath()));
    }

    @Test
    void registerLoginAndToken() throws Exception {
        // A user registered a moment ago owns no hosts yet, so the list is empty while a valid
        // token is bound.
        assertTrue(ecsService.listByUserId().isEmpty());
        User taken = new User();
        taken.setUserName(user.getUserName());
        taken.setPassWord("other");
        // The user name is already taken by the fresh user, so registration is refused even though
        // the password differs.
        assertThrows(BizException.class, () -> userService.register(taken));
        User wrong = new User();
        wrong.setUserName(user.getUserName());
        wrong.setPassWord("wrong");
        assertThrows(BizException.class, () -> userService.login(wrong));

        // With no token, the bound request has no Authorization header and a user-scoped listing
        // throws; an altered token is refused the same way.
        bindToken(null);
        assertThrows(BizException.class, () -> ecsService.listByUserId());
        bindToken(user.getToken() + "x");
        assertThrows(BizException.class, () -> ecsService.listByUserId());
    }
}
