package com.talletia.zdm.f.fumo;

/**
 * Operation the FUMO session should perform
 * 
 *
 */
public enum FumoOperation {

	/** no operation, do nothing */
	FUMO_OPERATION_UNDEFINED,

	/** do only download operation */
	FUMO_OPERATION_DOWNLOAD,

	/** download and update operation */
	FUMO_OPERATION_DOWNLOAD_AND_UPDATE,

	/** do only update operation */
	FUMO_OPERATION_UPDATE;

}
