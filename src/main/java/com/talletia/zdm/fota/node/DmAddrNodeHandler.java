/*
 * Serves reads of the management server address and its address type, and writes of the address.
 * These go through the DmAddrReadNode and DmAddrWriteNode constants, which call back into the
 * shared instance. The address is kept in ConfigStore under server_addr, so a write changes what
 * later reads return, and a write also sets key_server_modified. Reads return the byte length when
 * given a null buffer; otherwise they copy the bytes and return 0.
 */
package com.talletia.zdm.fota.node;

import android.content.Context;

import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.protocol.tree.node.ReadNodeHandler;
import com.talletia.zdm.protocol.tree.node.WriteNodeHandler;
import com.talletia.zdm.util.LogUtil;

import java.nio.ByteBuffer;

public class DmAddrNodeHandler implements ReadNodeHandler, WriteNodeHandler {
	protected static final DmAddrNodeHandler instance = new DmAddrNodeHandler();

	private Context context;

	protected int readServerAddr(int rNuri, byte[] value) {
		int ret = 0;
		String serverAddr = ConfigStore.getInstance(null).getString("server_addr", "");

		final int valLen = serverAddr.getBytes().length;
		LogUtil.logDebug("the server address is: " + serverAddr);
		if (value != null) {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			buffer.put(serverAddr.getBytes());
		} else {
			ret = valLen;
		}
		return ret;
	}

	protected void writeServerAddr(int wNuri, byte[] value) {
		// The whole array is decoded with the platform default charset, so the len passed to
		// writeNode does not limit what is stored.
		String serverAddr = new String(value);
		LogUtil.logDebug("writeDmAccAppAddrAddr: " + serverAddr);
		ConfigStore.getInstance(context).setBoolean("key_server_modified", true);
		ConfigStore.getInstance(context).setString("server_addr", serverAddr);
	}

	protected int readServerAddrType(int rNuri, byte[] value) {
		int ret = 0;
		// The type is always the fixed text URI, so the size query returns 3.
		String addrType = "URI";
		final int valLen = addrType.length();
		LogUtil.logDebug("the server address type is: " + addrType);
		if (value != null) {
				ByteBuffer buffer = ByteBuffer.wrap(value);
				buffer.put(addrType.getBytes());
		} else {
			ret = valLen;
		}
		return ret;
	}

	/**
	 * Read node for acquiring the node value with the continuous parameters.
	 *
	 * @see com.talletia.zdm.protocol.tree.node.ReadNodeHandler#readNode(java.lang.String, int,
	 * byte[])
	 */
	@Override
	public int readNode(String path, int rNuri, byte[] value) {
		// Stays -1 when no DmAddrReadNode path matches.
		int ret = -1;

		for (NodeReadRegistry.DmAddrReadNode item : NodeReadRegistry.DmAddrReadNode
				.values()) {
			if (item.path.equals(path)) {
				ret = item.readValue(rNuri, value);
				LogUtil.logDebug("the object is " + item.name());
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
		// Returns 1 whether or not a constant matched the path, because writeValue gives no result
		// to pass on.
		int ret = 1;
		for (NodeWriteRegistry.DmAddrWriteNode item : NodeWriteRegistry.DmAddrWriteNode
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
