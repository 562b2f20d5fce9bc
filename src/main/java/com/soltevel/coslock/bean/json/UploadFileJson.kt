package com.soltevel.coslock.bean.json

/**
 * 上传文件，dir 为存放目录
 */
data class UploadFileJson(
    var uid: Int,
    var dir: String
)
