/*
 * Pairs one Excel header title with the bean field that its column fills.
 */
package com.velvedex.core.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Excel 列标题与字段的对应
 */
@Data
@AllArgsConstructor
public class ExcelColumnVo {
    private String title;
    private String field;
}
