package com.brasaren.dock;

public final class R {
	public static final class array {
		public static final int mediaAppBlackList = 0x7f0a0000;
		public static final int mediaAppWhiteList = 0x7f0a0001;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
	}

	public static final class string {
		public static final int app_name = 0x7f0d0024;
	}
}
