/*
 * Declares the Room data-access contract for the device_data table: save or replace a bound
 * device, delete one, look one up by its device_id, and list every stored row. Room supplies the
 * implementation behind it.
 */
package com.talletia.livebudsapp.home.source.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;

import java.util.List;

@Dao
public interface DeviceDao {

    /**
     * 存储绑定设备信息
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveDeviceData(DeviceData deviceData);

    /**
     * 移除已绑定设备，删除数据库数据
     */
    @Delete
    void removeBindDevice(DeviceData deviceData);

    /**
     * 根据设备地址查找设备
     */
    @Query("SELECT * FROM device_data WHERE device_id = :address")
    DeviceData getDeviceByAddress(String address);

    /**
     * 获取绑定列表
     */
    @Query("SELECT * FROM device_data")
    List<DeviceData> getAllboundDevices();
}
