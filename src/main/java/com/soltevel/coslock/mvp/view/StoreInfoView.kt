/*
 * Declares an empty interface with no view or presenter members.
 */
package com.soltevel.coslock.mvp.view

interface StoreInfoView {

}
