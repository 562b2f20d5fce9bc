package com.soltevel.coslock.aliyunoss.service

/**
 * OSS 上传进度的界面显示。SettingActivity 只留了这个类型的字段（从未赋值），所以这里只有类型本身。
 */
class UIDisplayer
