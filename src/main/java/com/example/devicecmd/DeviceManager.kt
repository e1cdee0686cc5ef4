/*
 * Keeps a list of SavedDevice records as one Gson JSON array under a single key in private
 * SharedPreferences. Every public operation reads the whole list through getSavedDevices, changes
 * a copy in memory, and writes the whole list back through saveDeviceList. Nothing in the class
 * serializes these read-modify-write cycles between callers. Entries are matched by deviceId, and
 * saveDevice replaces a match instead of adding a duplicate.
 */
package com.example.devicecmd

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 设备管理器 - 管理保存的设备
 */
class DeviceManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "device_manager"
        private const val KEY_SAVED_DEVICES = "saved_devices"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 已保存的设备
     */
    data class SavedDevice(
        val deviceId: String,
        val alias: String = "",      // 别名
        val model: String = "",      // 型号
        val lastSeen: Long = 0       // 最后活跃时间
    )

    /**
     * 获取所有保存的设备
     */
    fun getSavedDevices(): List<SavedDevice> {
        // A missing key defaults to an empty JSON array, so a fresh install reads as an empty
        // list.
        val json = prefs.getString(KEY_SAVED_DEVICES, "[]")
        return try {
            val type = object : TypeToken<List<SavedDevice>>() {}.type
            // Gson returns null for empty input, hence the elvis fallback; malformed JSON throws
            // and is caught below, so corrupt data reads as no devices and the next successful
            // save overwrites it.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 保存设备
     */
    fun saveDevice(device: SavedDevice): Boolean {
        val devices = getSavedDevices().toMutableList()
        
        // 检查是否已存在
        val existingIndex = devices.indexOfFirst { it.deviceId == device.deviceId }
        // An existing id is replaced at its list position, otherwise the device is appended.
        // Either way lastSeen becomes the current time, ignoring the caller's value, and alias and
        // model come wholly from the argument, so saving with default fields clears a stored
        // alias.
        if (existingIndex >= 0) {
            // 更新
            devices[existingIndex] = device.copy(lastSeen = System.currentTimeMillis())
        } else {
            // 添加
            devices.add(device.copy(lastSeen = System.currentTimeMillis()))
        }

        return saveDeviceList(devices)
    }

    /**
     * 删除设备
     */
    fun removeDevice(deviceId: String): Boolean {
        val devices = getSavedDevices().toMutableList()
        // removeAll drops every entry with this id, and the list is rewritten only when something
        // matched; the result says whether a match existed, not whether the write succeeded.
        val removed = devices.removeAll { it.deviceId == deviceId }
        if (removed) {
            saveDeviceList(devices)
        }
        return removed
    }

    /**
     * 更新设备最后活跃时间
     */
    fun updateLastSeen(deviceId: String, model: String = "") {
        val devices = getSavedDevices().toMutableList()
        val index = devices.indexOfFirst { it.deviceId == deviceId }
        // Unknown ids are ignored rather than added. An empty model keeps the stored one, so
        // updateLastSeen(id) refreshes only the timestamp.
        if (index >= 0) {
            val old = devices[index]
            devices[index] = old.copy(
                lastSeen = System.currentTimeMillis(),
                model = if (model.isNotEmpty()) model else old.model
            )
            saveDeviceList(devices)
        }
    }

    /**
     * 检查设备是否已保存
     */
    fun isDeviceSaved(deviceId: String): Boolean {
        return getSavedDevices().any { it.deviceId == deviceId }
    }

    /**
     * 设置设备别名
     */
    fun setDeviceAlias(deviceId: String, alias: String): Boolean {
        val devices = getSavedDevices().toMutableList()
        val index = devices.indexOfFirst { it.deviceId == deviceId }
        // An unknown id returns false without writing. An empty alias is stored and makes
        // getDisplayName fall back to the bare id.
        if (index >= 0) {
            devices[index] = devices[index].copy(alias = alias)
            return saveDeviceList(devices)
        }
        return false
    }

    /**
     * 获取设备显示名称（优先使用别名）
     */
    fun getDisplayName(deviceId: String): String {
        val device = getSavedDevices().find { it.deviceId == deviceId }
        // Alias "Kitchen" on id "ABCDEF123456" yields "Kitchen (123456)"; takeLast returns the
        // whole id when it has fewer than six characters.
        return if (device != null && device.alias.isNotEmpty()) {
            "${device.alias} (${deviceId.takeLast(6)})"
        } else {
            deviceId
        }
    }

    /**
     * 保存设备列表
     */
    private fun saveDeviceList(devices: List<SavedDevice>): Boolean {
        return try {
            val json = gson.toJson(devices)
            // apply updates the in-memory map at once and writes to disk in the background, so
            // true only means serialization and queueing did not throw.
            prefs.edit().putString(KEY_SAVED_DEVICES, json).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
}
