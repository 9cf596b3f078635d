/*
 * TreeCopier that does nothing, chosen by TreeCopierFactory for type 1 so no tree file is copied.
 */
package com.talletia.zdm.g.update.fumo.merge;

import android.content.Context;

/**
 * 空实现
 */
public class NoOpTreeCopier implements TreeCopier {
	private Context context;

	public NoOpTreeCopier(Context context) {
		this.context = context;
	}

	@Override
	public void copyTree() {
		//不执行操作
	}
}
