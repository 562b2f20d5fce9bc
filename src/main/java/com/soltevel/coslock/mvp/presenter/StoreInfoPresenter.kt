package com.soltevel.coslock.mvp.presenter

/**
 * 门店信息
 */
class StoreInfoPresenter
