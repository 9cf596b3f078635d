/*
 * Eager singleton that picks a TreeCopier by merge type: 0 copies the bundled tree file, 1 copies
 * nothing.
 */
package com.talletia.zdm.g.update.fumo.merge;

import android.content.Context;

public final class TreeCopierFactory {
	private static final TreeCopierFactory INSTANCE = new TreeCopierFactory();

	private TreeCopierFactory() {

	}

	public static TreeCopierFactory getInstance() {
		return INSTANCE;
	}

	public TreeCopier createCopier(Context context, int mergePlatType) {
		TreeCopier result  = null;
		switch (mergePlatType) {
			case 0: // 拷贝assets下的tree文件
				result = new TreeFileCopier(context);
				break;
			case 1: // 不拷贝
				result = new NoOpTreeCopier(context);
				break;
			default:
				// Any other value, for example 2, fails fast with IllegalArgumentException instead
				// of returning null.
				throw new IllegalArgumentException("Unknown mergeType");
		}
		return result;
	}
}
