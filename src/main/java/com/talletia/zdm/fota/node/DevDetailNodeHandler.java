/*
 * Answers reads of the device-detail nodes: readNode finds the DevDetailReadNode constant whose
 * path equals the requested path, and that constant calls back into the shared instance. Reads
 * take two calls: with a null buffer the method returns the value's byte length, and with a buffer
 * it copies the bytes in and returns 0.
 */
package com.talletia.zdm.fota.node;

import com.talletia.zdm.protocol.tree.node.ReadNodeHandler;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class DevDetailNodeHandler implements ReadNodeHandler {
	protected static final DevDetailNodeHandler instance = new DevDetailNodeHandler();

	protected int readSwV(int rNuri, byte[] value) {
		int ret = 0;
		String swVer = DeviceInfoUtil.getVersion();
		final int valLen = swVer.getBytes().length;
		LogUtil.logDebug("readDevDetailSwV : " + swVer);

		if (value != null) {
			try {
				ByteBuffer buffer = ByteBuffer.wrap(value);
				buffer.put(swVer.getBytes());
			} catch (BufferOverflowException exception) {
				LogUtil.logDebug("catch BufferOverflowException: "
						+ exception.getLocalizedMessage());
				// A buffer shorter than the version bytes makes put fail, and the read then
				// reports -1 instead of copying part of the value.
				ret = -1;
			}
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected int readHwV(int rNuri, byte[] escapeKid) {
		return 0;
	}

	protected int readFwV(int rNuri, byte[] wakeBuf) {
		return 0;
	}

	@Override
	public int readNode(String path, int rNuri, byte[] escapeKid) {
		// Stays -1 when no constant's path matches.
		int ret = -1;
		for (NodeReadRegistry.DevDetailReadNode item : NodeReadRegistry.DevDetailReadNode.values()) {
			if (item.path.equals(path)) {
				ret = item.readValue(rNuri, escapeKid);
				LogUtil.logDebug("the object is " + item.name());
				break;
			}
		}
		return ret;
	}

}
