/*
 * Supplies the device-information values for node reads: the device id, model, locale and vendor.
 * readNode matches the path against the DevInfoReadNode constants, whose readValue calls the
 * matching method on the shared instance. Each read method works in two calls. A null buffer asks
 * for the size and gets the byte length back. A buffer of that size then receives the bytes, and
 * the call returns 0.
 */
package com.talletia.zdm.fota.node;

import com.talletia.zdm.protocol.tree.node.ReadNodeHandler;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

public class DevInfoNodeHandler implements ReadNodeHandler {
	protected static final DevInfoNodeHandler instance = new DevInfoNodeHandler();

	protected int readDevId(int rNuri, byte[] value) {
		int ret = 0;
		String deviceId = DeviceInfoUtil.resolveDeviceId();
		// The prefix is part of the value, so the size reported for a 15-digit id is 20 bytes.
		deviceId = "IMEI:" + deviceId;
		final int valLen = deviceId.getBytes().length;
		LogUtil.logDebug("readDevInfoDevID : " + deviceId);
		if (value != null) {
			// An undersized buffer makes put throw BufferOverflowException, which propagates out
			// of this method rather than becoming -1.
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(deviceId.getBytes());
			LogUtil.logDebug("deviceId is: " + deviceId);
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected int readModel(int rNuri, byte[] value) {
		int ret = 0;
		String model = DeviceInfoUtil.resolveModel();
		final int valLen = model.getBytes().length;
		LogUtil.logDebug("readDevInfoMod : " + model);
		if (value != null) {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(model.getBytes());
			LogUtil.logDebug("device model is: " + model);
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected int readLanguage(int rNuri, byte[] value) {
		int ret = 0;
		// The value is the default Locale's toString form, such as en_US, so it follows the system
		// locale at the moment of the read.
		String language = Locale.getDefault().toString();
		final int valLen = language.getBytes().length;
		LogUtil.logDebug("readDevInfoLang : " + language);
		if (value != null) {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(language.getBytes());
			LogUtil.logDebug("device Lang is: " + language);
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected int readManufacturer(int rNuri, byte[] value) {
		int ret = 0;
		String manufacturer = DeviceInfoUtil.getVendor();
		final int valLen = manufacturer.getBytes().length;
		LogUtil.logDebug("readDevInfoMan : " + manufacturer);
		if (value != null) {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(manufacturer.getBytes());
			LogUtil.logDebug("device Man is: " + manufacturer);
		} else {
			ret = valLen;
		}
		return ret;
	}

	@Override
	public int readNode(String path, int rNuri, byte[] value) {
		// -1 signals a path that matches no DevInfoReadNode constant.
		int ret = -1;
		for (NodeReadRegistry.DevInfoReadNode item : NodeReadRegistry.DevInfoReadNode.values()) {
			if (item.path.equals(path)) {
				ret = item.readValue(rNuri, value);
				LogUtil.logDebug("the object is " + item.name());
				break;
			}
		}
		return ret;
	}

}
