/*
 * Contract for putting tree.xml into the app's private files directory.
 */
package com.talletia.zdm.g.update.fumo.merge;

public interface TreeCopier {
	/**
	 * 拷贝tree.xml到/data/data/packName/files下
	 */
	void copyTree();

}
