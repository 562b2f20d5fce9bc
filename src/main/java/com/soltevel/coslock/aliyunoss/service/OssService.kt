package com.soltevel.coslock.aliyunoss.service

/**
 * OSS 上传服务（SettingActivity 的字段 mService 的类型）。
 */
class OssService
