package com.soltevel.coslock.bean

/**
 * Describes one lock version record with its download URLs; is_force, status and method are raw
 * integers and updated_at is plain text.
 */
data class LockVersionBean(
    var id: Int,
    var version: String,
    var down_url: String,
    var url: String,
    var is_force: Int,
    var mini_version: String,
    var status: Int,
    var features: String,
    var version_name: String,
    var file_name: String,
    var method: Int,
    var updated_at: String
)
