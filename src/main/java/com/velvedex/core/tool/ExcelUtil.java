/*
 * Reads the rows of the first sheet of an Excel file into beans, using a list of header-title to
 * field-name pairs.
 */
package com.velvedex.core.tool;

import cn.hutool.poi.excel.ExcelReader;

import com.velvedex.core.vo.ExcelColumnVo;

import java.io.File;
import java.util.List;

/**
 * Excel 读取
 */
public class ExcelUtil {

    /**
     * 读取第一个工作表, 按列标题对应字段
     */
    public static <T> List<T> readExcel(File file, List<ExcelColumnVo> columns, Class<T> clazz) {
        // try-with-resources closes the workbook once reading ends or fails.
        try (ExcelReader reader = cn.hutool.poi.excel.ExcelUtil.getReader(file, 0)) {
            // Each alias renames a header title to a bean field, so readAll fills that field from
            // the column with that title.
            columns.forEach(c -> reader.addHeaderAlias(c.getTitle(), c.getField()));
            return reader.readAll(clazz);
        }
    }
}
