/*
 * Pairs writable node paths with writeValue overrides that forward the written bytes to the
 * matching handler's static instance; each handler's writeNode picks the constant whose path
 * equals the request.
 */
package com.talletia.zdm.fota.node;

public class NodeWriteRegistry {

	public enum DmAddrWriteNode {
		SrvAddr("./DMAcc/ExampleCo/AppAddr/SrvAddr/Addr") {
			@Override
			public void writeValue(int wNuri, byte[] value) {
				DmAddrNodeHandler.instance.writeServerAddr(wNuri, value);
			}
		};

		DmAddrWriteNode(String path) {
			this.path = path;
		}

		String path;

		public abstract void writeValue(int wNuri, byte[] value);
	}

	public enum FotaMandatoryWriteNode {
		FotaM("./FOTA/Mandatory") {
			@Override
			public void writeValue(int wNuri, byte[] value) {
				FotaMandatoryNodeHandler.instance.writeFotaMandatory(wNuri,
						value);
			}
		};

		FotaMandatoryWriteNode(String path) {
			this.path = path;
		}

		String path;

		public abstract void writeValue(int wNuri, byte[] value);
	}

}
