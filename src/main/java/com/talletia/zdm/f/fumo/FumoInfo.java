/*
 * Holds the firmware-update state and package details kept in a device management tree, addressing
 * every node through a shared path prefix. serialize writes only the state node, while deserialize
 * reads back the state plus the package URLs, data, version and name. Both methods cast the given
 * StateSerializer to DmTreeHandler to open the tree, so the serializer passed in must be that
 * type. setPrefix must be called before either method, since every node path is built from the
 * prefix.
 */
package com.talletia.zdm.f.fumo;

import com.talletia.zdm.engine.tree.store.StateSerializer;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.util.log.Logger;

import java.io.Serializable;

public class FumoInfo implements Serializable {
	private String state;
	private String downloadAndUpdatePkgUrl;
	private String pkgData;;
	private String pkgVersion;
	private String pkgName;
	private String downloadPkgUrl;
	/**
	 * Root path placed before each relative node path; left null, string concatenation gives
	 * "null/State" instead of a real node.
	 */
	private String prefix = null;

	/**
	 * Plain concatenation with no separator added, so a prefix "./A" and uri "/State" give
	 * "./A/State"; relative paths here therefore start with a slash.
	 */
	private String withPrefix(String uri) {
		return prefix + uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDownloadAndUpdatePkgUrl() {
		return downloadAndUpdatePkgUrl;
	}

	public void setDownloadAndUpdatePkgUrl(String downloadAndupdatePkgurl) {
		this.downloadAndUpdatePkgUrl = downloadAndupdatePkgurl;
	}

	public void setPkgData(String pkgData) {
		this.pkgData = pkgData;
	}

	public String getDownloadPkgUrl() {
		return downloadPkgUrl;
	}

	public void setDownloadPkgUrl(String downloadPkgUrl) {
		this.downloadPkgUrl = downloadPkgUrl;
	}

	public void setPkgVersion(String pkgVersion) {
		this.pkgVersion = pkgVersion;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	/**
	 * Persists only the state; the URLs and package fields are not written back.
	 */
	public void serialize(StateSerializer serializer) {
                Logger.debug(this,"Fumomomo serialize");
		// Opens the tree only when it is not already open, then closes it after the write in both
		// cases.
		if (((DmTreeHandler)serializer).isOpen()) {
                        Logger.error(this,"serialize isOpen == true");
                } else {
                        Logger.error(this,"serialize isOpen == false");
                        ((DmTreeHandler)serializer).openTree();
                }
		serializer.write(withPrefix("/State"), getState());
                ((DmTreeHandler)serializer).closeTree();
	}

	/**
	 * Unlike serialize, this opens the tree without checking isOpen, then fills six fields from
	 * nodes under the prefix.
	 */
	public void deserialize(StateSerializer serializer) {
                Logger.debug(this,"Fumomomo deserialize");
		((DmTreeHandler)serializer).openTree();
		setState(serializer.read(withPrefix("/State")));

		String downloadAndupdatePkgurl = serializer
				.read(withPrefix("/DownloadAndUpdate/PkgURL"));
		Logger.info(this,"downloadAndupdatePkgurl from Tree : " + downloadAndupdatePkgurl);
		setDownloadAndUpdatePkgUrl(downloadAndupdatePkgurl);
		setPkgData(serializer.read(withPrefix("/Update/PkgData")));

		setDownloadPkgUrl(serializer.read(withPrefix("/Download/PkgURL")));

		setPkgVersion(serializer.read(withPrefix("/PkgVersion")));

		setPkgName(serializer.read(withPrefix("/PkgName")));
	}
}
