/*
 * Exposes one node that can be read and written by path, dispatching both directions through enum
 * tables. read goes to the first ReadEnum.FOTAMandatoryReadHandler constant whose property equals
 * the path and returns its result, or -1 if none does. write goes to the matching
 * WriteEnum.FOTAMandatoryWriteHandler constant. writeFOTAMandatory decodes the bytes with the
 * platform charset and logs them.
 */
package com.talletia.zdm.protocol.dm.mo;

import android.content.Context;

import com.talletia.zdm.engine.tree.handler.NodeIoException;
import com.talletia.zdm.engine.tree.handler.NodeReadHandler;
import com.talletia.zdm.engine.tree.handler.NodeWriteHandler;
import com.talletia.zdm.util.MyLog;

import java.nio.ByteBuffer;

public class FOTAMandatory implements NodeReadHandler, NodeWriteHandler {
	private Context context;
	protected final static FOTAMandatory fotamandatory = new FOTAMandatory();

	public FOTAMandatory() {
	}

	@Override
	public int read(String path, int offset, byte[] buffer)
			throws NodeIoException {
		int result = -1;
		for (ReadEnum.FOTAMandatoryReadHandler ah : ReadEnum.FOTAMandatoryReadHandler.values()) {
			if (ah.property.equals(path)) {
				result = ah.read(offset, buffer);
				MyLog.d("FOTAMandatory read is " + ah.name());
				break;
			}
		}
		return result;
	}

	@Override
	public int write(String path, int offset, byte[] data, int len)
			throws NodeIoException {
		// The handler's outcome is not checked, and 1 is returned whether or not any constant
		// matched the path.
		for (WriteEnum.FOTAMandatoryWriteHandler ah : WriteEnum.FOTAMandatoryWriteHandler.values()) {
			if (ah.property.equals(path)) {
				ah.write(offset, data);
				MyLog.d("FOTAMandatory write is " + ah.name());
				break;
			}
		}
		return 1;

	}

	private static final int Status_OK = 0;
	private static final int Status_Failed = -1;

	protected void writeFOTAMandatory(int offset, byte[] data)
			throws NodeIoException {
		String message = new String(data);
		MyLog.d("writeFOTAMandatory: " + message);
	}

	protected int readFOTAMandatory(int offset, byte[] buffer) {
		String msg = "";
		int length = msg.length();
		MyLog.d("readFOTAMandatory: " + msg);
		// A null buffer makes this a size query that returns the value's length; otherwise the
		// bytes are put at index 0 and Status_OK is returned.
		if (buffer != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.put(msg.getBytes());
			length = Status_OK;
			MyLog.d("value = " + msg);
		}
		return length;
	}

}
