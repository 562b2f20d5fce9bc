package com.soltevel.coslock.aliyunoss.service

/**
 * OSS 上传进度的界面显示（SettingActivity 的字段 mUIDisplayer 的类型）。
 */
class UIDisplayer
