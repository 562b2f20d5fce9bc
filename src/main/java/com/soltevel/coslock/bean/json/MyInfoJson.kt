/*
 * Holds only a mutable uid; as a plain class, equality is by reference.
 */
package com.soltevel.coslock.bean.json

class MyInfoJson (var uid: Int)
