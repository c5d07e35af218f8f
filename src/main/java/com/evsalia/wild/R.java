package com.evsalia.wild;

public final class R {
	public static final class style {
		public static final int AppBaseTheme = 0x7f030005;
		public static final int AppTheme = 0x7f030006;
	}
	public static final class string {
		public static final int app_name = 0x7f05001a;
	}
}
