/*
 * Holds the process-wide server mode, starting as the online mode.
 */
package com.transsion.palmsdk;

public class PalmConstants {
    // 服务器环境, 由授权配置数据设置
    public static int SERVER_MODE = PalmID.SERVER_ONLINE;
}
