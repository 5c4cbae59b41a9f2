/*
 * Reports the free space on the internal data partition in bytes, as available blocks times block
 * size.
 */
package com.RalvoNix;

import android.os.Environment;
import android.os.StatFs;

// 手机内存状态
public class MemoryStatus {
	// 手机内部存储的可用空间(字节)
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
