package com.weldetix.app.data

/**
 * Available download mirror prefixes. DIRECT is the un-prefixed official origin;
 * CUSTOM lets the user enter their own prefix.
 */
enum class DownloadMirror(
    val label: String,
    val prefix: String,
    val hint: String,
) {
    GH_FAST("国内高速镜像 1 (ghfast)", "https://ghfast.top/",
        "适合国内移动/联通/电信直连下载"),
    GH_PROXY("国内高速镜像 2 (gh-proxy)", "https://gh-proxy.com/",
        "备用国内加速节点"),
    DIRECT("GitHub 官方源", "", "适合已开启网络加速环境"),
    /**
     * This prefix is a marker, not a URL. The real prefix comes from user input.
     */
    CUSTOM("自定义镜像前缀", "CUSTOM", "可自行填写私有加速地址"),
}
