/*
 * Reports device identity values for tree reads addressed by path: manufacturer, model, default
 * locale and an IMEI-prefixed device id. read hands the path to the first
 * ReadEnum.DevInfoReadHandler constant whose property equals it and returns -1 if none does. Each
 * reader follows the same two-step convention. A null buffer asks for the value's byte length in
 * the platform charset. A non-null buffer receives the bytes from index 0, and Status_OK is
 * returned.
 */
package com.talletia.zdm.protocol.dm.mo;

import com.talletia.zdm.engine.tree.handler.NodeIoException;
import com.talletia.zdm.engine.tree.handler.NodeReadHandler;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.MyLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class DevInfo implements NodeReadHandler {
	private static final int Status_OK = 0;
	private static final int Status_Failed = -1;
	protected final static DevInfo devInfo = new DevInfo();

	public DevInfo() {
	}

	protected int readDevInfoMan(int offset, byte[] buffer) {
		String manufacturer = DeviceInfoUtil.getMan();
		int length = manufacturer.getBytes().length;
		MyLog.d("readDevInfoMan : " + manufacturer);
		// Unlike readDevDetailSwV, nothing catches here, so a buffer shorter than the value lets
		// BufferOverflowException propagate to the caller of read.
		if (buffer != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.put(manufacturer.getBytes());
			length = Status_OK;
			MyLog.d("device Man is: " + manufacturer);
		}
		return length;
	}

	protected int readDevInfoMod(int offset, byte[] buffer) {
		String model = DeviceInfoUtil.getModel();
		int length = model.getBytes().length;
		MyLog.d("readDevInfoMod : " + model);
		if (buffer != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.put(model.getBytes());
			length = Status_OK;
			MyLog.d("device model is: " + model);
		}
		return length;
	}

	protected int readDevInfoLang(int offset, byte[] buffer) {
		// Locale.toString gives forms such as "en_US" or just "en", so the reported length depends
		// on whether a country is set.
		String language = Locale.getDefault().toString();
		int length = language.getBytes().length;
		MyLog.d("readDevInfoLang : " + language);
		if (buffer != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.put(language.getBytes());
			length = Status_OK;
			MyLog.d("device Lang is: " + language);
		}
		return length;
	}

	protected int readDevInfoDevID(int offset, byte[] buffer) {
		// The "IMEI:" prefix adds five bytes to the length that a size query reports.
		String deviceid = "IMEI:" + DeviceInfoUtil.getDeviceId();
		int length = deviceid.getBytes().length;
		MyLog.d("readDevInfoDevID : " + deviceid);
		if (buffer != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.put(deviceid.getBytes());
			length = Status_OK;
			MyLog.d("deviceId is: " + deviceid);
		}
		return length;
	}

	@Override
	public int read(String path, int offset, byte[] buffer)
			throws NodeIoException {
		int readResutl = -1;
		for (ReadEnum.DevInfoReadHandler e : ReadEnum.DevInfoReadHandler.values()) {
			if (e.property.equals(path)) {
				readResutl = e.read(offset, buffer);
				MyLog.d("the object is " + e.name());
				break;
			}
		}
		return readResutl;
	}
}
