/*
 * Holds the path tables that the read handlers search. Each enum constant pairs a node path with a
 * readValue override that forwards the buffer to the matching method on that handler's static
 * instance. A handler's readNode walks values(), compares path with equals and calls readValue on
 * the first match. Paths must therefore be unique within an enum, and a path absent from the enum
 * leaves the read at -1.
 */
package com.talletia.zdm.fota.node;

public class NodeReadRegistry {

	public enum DmAddrReadNode {
		SrvAddr("./DMAcc/ExampleCo/AppAddr/SrvAddr/Addr") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DmAddrNodeHandler.instance.readServerAddr(rNuri, value);
			}
		},
		SrvAddrType("./DMAcc/ExampleCo/AppAddr/SrvAddr/AddrType") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DmAddrNodeHandler.instance.readServerAddrType(rNuri,
						value);
			}
		};

		DmAddrReadNode(String path) {
			this.path = path;
		}

		/**
		 * Package-private so the handlers in this package can compare it directly; only the
		 * constructor sets it.
		 */
		String path;

		/**
		 * Returns whatever the handler method returns: a byte length for a null buffer, 0 after a
		 * copy, or -1 where the handler reports overflow.
		 */
		public abstract int readValue(int rNuri, byte[] value);
	}

	public enum DevInfoReadNode {
		DevId("./DevInfo/DevId") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevInfoNodeHandler.instance.readDevId(rNuri, value);
			}
		},
		Mod("./DevInfo/Mod") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevInfoNodeHandler.instance.readModel(rNuri, value);
			}
		},
		Lang("./DevInfo/Lang") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevInfoNodeHandler.instance.readLanguage(rNuri, value);
			}
		},
		Man("./DevInfo/Man") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevInfoNodeHandler.instance.readManufacturer(rNuri,
						value);
			}
		};

		DevInfoReadNode(String path) {
			this.path = path;
		}

		String path;

		public abstract int readValue(int rNuri, byte[] value);
	}

	public enum DevDetailReadNode {
		SwV("./DevDetail/SwV") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevDetailNodeHandler.instance.readSwV(rNuri, value);
			}
		},
		FwV("./DevDetail/FwV") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevDetailNodeHandler.instance.readFwV(rNuri, value);
			}
		},
		HwV("./DevDetail/HwV") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return DevDetailNodeHandler.instance.readHwV(rNuri, value);
			}
		};

		DevDetailReadNode(String path) {
			this.path = path;
		}

		String path;

		public abstract int readValue(int rNuri, byte[] value);
	}

	/**
	 * The same path appears in FotaMandatoryWriteNode, so this node can be both read and written.
	 */
	public enum FotaMandatoryReadNode {
		FotaM("./FOTA/Mandatory") {
			@Override
			public int readValue(int rNuri, byte[] value) {
				return FotaMandatoryNodeHandler.instance.readFotaMandatory(
						rNuri, value);
			}
		};

		FotaMandatoryReadNode(String path) {
			this.path = path;
		}

		String path;

		public abstract int readValue(int rNuri, byte[] value);
	}

}
