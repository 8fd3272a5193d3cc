/*
 * Installation package response; selectFilePage copies each SysFile row into one of these.
 */
package com.velvedex.vo;

import com.velvedex.entity.SysFile;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class FileVO extends SysFile {
    private static final long serialVersionUID = 1L;
}
