/*
 * Empty class with no properties or members, so its instances carry no data.
 */
package com.soltevel.coslock.bean

class CategoryInfoBean
