/*
 * Logs users in and registers them against sys_user. It stores BCrypt hashes and issues a JWT on
 * successful login.
 */
package com.velvedex.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.core.boot.utils.JwtTokenUtil;
import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.entity.User;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.UserMapper;
import com.velvedex.service.IUserService;
import com.velvedex.vo.UserVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户 服务实现类
 */
@Service
public class UserServiceImpl extends BaseServiceImpl<UserMapper, User> implements IUserService {

    /**
     * Supplies the issuer, secret and lifetime for the tokens made in login.
     */
    @Autowired
    private Audience audience;

    private User getByUserName(String userName) {
        LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(User::getUserName, userName);
        // If several rows share the name, getOne throws; register refuses duplicate names, which
        // keeps that from happening for users it creates.
        return getOne(wrapper);
    }

    @Override
    public UserVO login(User loginUserVO) {
        User user = getByUserName(loginUserVO.getUserName());
        // An unknown user, an empty password and a wrong password all give the same message, so
        // the response does not show which check failed.
        if (user == null || StrUtil.isEmpty(loginUserVO.getPassWord())
                || !BCrypt.checkpw(loginUserVO.getPassWord(), user.getPassWord())) {
            throw new BizException("用户名或密码错误!");
        }
        UserVO userVO = new UserVO();
        userVO.setId(user.getId());
        userVO.setUserName(user.getUserName());
        // The token carries the numeric id as text, which JwtTokenUtil later reads back into
        // LoginUserInfoDTO.
        userVO.setToken(JwtTokenUtil.createJWT(user.getId().toString(), user.getUserName(), audience));
        return userVO;
    }

    @Override
    public void register(User registVO) {
        // Blank also covers whitespace-only names and passwords.
        if (StrUtil.isBlank(registVO.getUserName()) || StrUtil.isBlank(registVO.getPassWord())) {
            throw new BizException("用户名和密码不能为空!");
        }
        if (getByUserName(registVO.getUserName()) != null) {
            throw new BizException("用户名已存在!");
        }
        User user = new User();
        user.setUserName(registVO.getUserName());
        // hashpw makes a fresh salt each time, so two users with the same password get different
        // hashes; checkpw in login reads the salt back from the stored hash.
        user.setPassWord(BCrypt.hashpw(registVO.getPassWord()));
        save(user);
    }
}
