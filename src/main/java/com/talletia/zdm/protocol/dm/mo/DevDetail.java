/*
 * Answers device-detail reads by path. read hands the path to the first
 * ReadEnum.DevDetailReadHandler constant whose property equals it and returns that constant's
 * result, or -1 when none matches.
 */
package com.talletia.zdm.protocol.dm.mo;

import com.talletia.zdm.engine.tree.handler.NodeIoException;
import com.talletia.zdm.engine.tree.handler.NodeReadHandler;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.MyLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class DevDetail implements NodeReadHandler {
	/**
	 * A shared instance built when the class loads; the public constructor still allows more
	 * instances.
	 */
	protected final static DevDetail devDetail = new DevDetail();

	public DevDetail() {
	}

	@Override
	public int read(String path, int offset, byte[] buffer)
			throws NodeIoException {
		int readResutl = -1;
		for (ReadEnum.DevDetailReadHandler e : ReadEnum.DevDetailReadHandler.values()) {
			if (e.property.equals(path)) {
				readResutl = e.read(offset, buffer);
				MyLog.d("the object is " + e.name());
				break;
			}
		}
		return readResutl;
	}

	protected int readDevDetailSwV(int offset, byte[] buffer)
			throws NodeIoException {
		String swv = DeviceInfoUtil.getVersionForServer();
		int length = swv.getBytes().length;
		MyLog.d("readDevDetailSwV : " + swv);
		// A null buffer is a size query, so the version's byte length is returned. Otherwise the
		// bytes go in at index 0 and 0 is returned, but a buffer shorter than the value raises
		// BufferOverflowException, reported as -1 (12 version bytes into a 10-byte buffer gives
		// -1).
		if (buffer != null) {
			try {
				ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

				byteBuffer.put(swv.getBytes());
				length = 0;
			} catch (BufferOverflowException bufferOverflowException) {
				MyLog.d("catch BufferOverflowException: "
						+ bufferOverflowException.getLocalizedMessage());
				length = -1;
			}
		}
		return length;
	}

	protected int readDevDetailFwV(int offset, byte[] buffer) {
		return 0;
	}

	protected int readDevDetailHwV(int offset, byte[] buffer) {
		return 0;
	}

}
