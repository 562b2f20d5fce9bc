/*
 * Groups seven mutable string fields that equality, hashing and copy all treat together.
 */
package com.soltevel.coslock.bean

data class Oss (var accessid: String,
           var host: String,
           var policy: String,
           var signature: String,
           var expire: String,
           var callback: String,
           var dir: String
)
