package com.velvedex.core.tool.utils;

/**
 * 日期工具
 */
public class DateUtil extends cn.hutool.core.date.DateUtil {
}
