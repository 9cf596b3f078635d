/*
 * Keeps the FOTA mandatory flag readable and writable as a node. readNode and writeNode match the
 * path against the FotaMandatory read and write constants, which call back into the shared
 * instance, while the value itself is held by MandatoryStatus. Reads follow the size-then-copy
 * pattern of the other handlers: a null buffer returns the byte length, and a buffer receives the
 * bytes and 0 is returned.
 */
package com.talletia.zdm.fota.node;

import android.content.Context;

import com.talletia.zdm.application.AppContextHolder;
import com.talletia.zdm.update.MandatoryStatus;
import com.talletia.zdm.protocol.tree.node.ReadNodeHandler;
import com.talletia.zdm.protocol.tree.node.WriteNodeHandler;
import com.talletia.zdm.util.LogUtil;

import java.nio.ByteBuffer;

public class FotaMandatoryNodeHandler implements ReadNodeHandler,
		WriteNodeHandler {
	protected static final FotaMandatoryNodeHandler instance = new FotaMandatoryNodeHandler();

	/**
	 * Taken once, when the static instance is created. If the holder has no context then, reads
	 * report "0" and writes are dropped for the life of the instance.
	 */
	private final Context context = AppContextHolder.getContext();

	protected int readFotaMandatory(int rNuri, byte[] value) {
		int ret = 0;
		String fotaMandatoryValue = "0";
		if (context != null) {
			fotaMandatoryValue = MandatoryStatus.getMandatoryValue(context,
					"0");
		}
		final int valLen = fotaMandatoryValue.getBytes().length;
		LogUtil.logDebug("readFOTAMandatory: " + fotaMandatoryValue);
		if (value != null) {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(fotaMandatoryValue.getBytes());
			LogUtil.logDebug("value = " + fotaMandatoryValue);
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected void writeFotaMandatory(int wNuri, byte[] value) {
		// The whole array is decoded with the default charset; the len given to writeNode is not
		// applied.
		String fotaMandatoryValue = new String(value);
		LogUtil.logDebug("writeFOTAMandatory: " + fotaMandatoryValue);
		if (context != null) {
			MandatoryStatus.setMandatoryValue(context, fotaMandatoryValue);
		}
	}

	/**
	 * Read node for acquiring the node value with the continuous parameters.
	 *
	 * @see com.talletia.zdm.protocol.tree.node.ReadNodeHandler#readNode(java.lang.String, int,
	 * byte[])
	 */
	@Override
	public int readNode(String path, int rNuri, byte[] value) {
		// Stays -1 when the path is not ./FOTA/Mandatory.
		int ret = -1;

		for (NodeReadRegistry.FotaMandatoryReadNode item : NodeReadRegistry.FotaMandatoryReadNode
				.values()) {
			if (item.path.equals(path)) {
				ret = item.readValue(rNuri, value);
				LogUtil.logDebug("FOTAMandatory read is " + item.name());
				break;
			}
		}
		return ret;
	}

	/**
	 * Write node for setting the node value with the continuous parameters.
	 *
	 * @see com.talletia.zdm.protocol.tree.node.WriteNodeHandler#writeNode(java.lang.String, int,
	 * byte[], int)
	 */
	@Override
	public int writeNode(String path, int wNuri, byte[] value, int len) {
		// 1 is returned even when no constant matched.
		int ret = 1;
		for (NodeWriteRegistry.FotaMandatoryWriteNode item : NodeWriteRegistry.FotaMandatoryWriteNode
				.values()) {
			if (item.path.equals(path)) {
				item.writeValue(wNuri, value);
				LogUtil.logDebug("FOTAMandatory write is " + item.name());
				break;
			}
		}
		return ret;
	}
}
