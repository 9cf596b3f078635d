/*
 * Implements the device DAO on top of Room. The constructor builds two reusable statement adapters
 * over the shared database. Writes run through those adapters inside a transaction. Reads acquire
 * a pooled query, walk a cursor and copy each column into a new DeviceData. A write commits only
 * if the adapter call returns without throwing; otherwise endTransaction rolls it back. Each read
 * closes its cursor and returns its pooled statement in a finally block, so an exception during
 * mapping leaks neither.
 */
package com.talletia.livebudsapp.home.source.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DeviceDao_Impl implements DeviceDao {
  /**
   * Database shared by both adapters and all four methods; every transaction and query goes
   * through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceData> __insertionAdapterOfDeviceData;

  private final EntityDeletionOrUpdateAdapter<DeviceData> __deletionAdapterOfDeviceData;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Adapter for saveDeviceData; its statement binds seven parameters in the column order listed
    // in the INSERT text.
    this.__insertionAdapterOfDeviceData = new EntityInsertionAdapter<DeviceData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a save whose device_id already exists overwrite that row instead of
        // failing on the key conflict; device_id is the key the delete adapter matches on.
        return "INSERT OR REPLACE INTO `device_data` (`device_id`,`master_address`,`device_manufacturer`,`device_name`,`device_alias`,`device_type`,`device_user`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceData value) {
        // Each nullable string is bound as SQL NULL when absent. Positions 1 to 7 must stay in
        // step with the column list in the INSERT text.
        if (value.deviceAddress == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.deviceAddress);
        }
        if (value.deviceMasterAddress == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceMasterAddress);
        }
        if (value.deviceManufacturer == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceManufacturer);
        }
        if (value.deviceName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.deviceName);
        }
        if (value.deviceAlias == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.deviceAlias);
        }
        // deviceType is bound without a null check and widened to long.
        stmt.bindLong(6, value.deviceType);
        if (value.deviceUser == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.deviceUser);
        }
      }
    };
    // Adapter for removeBindDevice; only deviceAddress is read from the entity, so its other
    // fields do not affect which row is deleted.
    this.__deletionAdapterOfDeviceData = new EntityDeletionOrUpdateAdapter<DeviceData>(__db) {
      @Override
      public String createQuery() {
        // Deleting a device_id that has no row removes nothing and raises no error.
        return "DELETE FROM `device_data` WHERE `device_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceData value) {
        if (value.deviceAddress == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.deviceAddress);
        }
      }
    };
  }

  @Override
  public void saveDeviceData(DeviceData deviceData) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // block rolls the write back.
      __insertionAdapterOfDeviceData.insert(deviceData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeBindDevice(DeviceData deviceData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this entity's device_id; the affected-row count it yields is
      // not used here.
      __deletionAdapterOfDeviceData.handle(deviceData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceData getDeviceByAddress(String address) {
    final String _sql = "SELECT * FROM device_data WHERE device_id = ?";
    // Borrows a pooled statement sized for one argument; it must be released after use, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL, and device_id = NULL is never true in SQL, so in that case the
    // method returns null.
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once by name; a missing column throws here, before any row is
      // read.
      final int _cursorIndexOfDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceMasterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "master_address");
      final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "device_manufacturer");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alias");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
      final int _cursorIndexOfDeviceUser = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user");
      final DeviceData _result;
      // Only the first row is read. With no match the result is null, so callers must check it.
      if(_cursor.moveToFirst()) {
        _result = new DeviceData();
        _result.deviceAddress = _cursor.getString(_cursorIndexOfDeviceAddress);
        _result.deviceMasterAddress = _cursor.getString(_cursorIndexOfDeviceMasterAddress);
        _result.deviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
        _result.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _result.deviceAlias = _cursor.getString(_cursorIndexOfDeviceAlias);
        _result.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
        _result.deviceUser = _cursor.getString(_cursorIndexOfDeviceUser);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool on both a normal return and an
      // exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeviceData> getAllboundDevices() {
    final String _sql = "SELECT * FROM device_data";
    // Zero arguments, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceMasterAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "master_address");
      final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "device_manufacturer");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alias");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
      final int _cursorIndexOfDeviceUser = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<DeviceData> _result = new ArrayList<DeviceData>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row once, in the order
      // SQLite returns them.
      while(_cursor.moveToNext()) {
        final DeviceData _item;
        _item = new DeviceData();
        _item.deviceAddress = _cursor.getString(_cursorIndexOfDeviceAddress);
        _item.deviceMasterAddress = _cursor.getString(_cursorIndexOfDeviceMasterAddress);
        _item.deviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
        _item.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _item.deviceAlias = _cursor.getString(_cursorIndexOfDeviceAlias);
        _item.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
        _item.deviceUser = _cursor.getString(_cursorIndexOfDeviceUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
