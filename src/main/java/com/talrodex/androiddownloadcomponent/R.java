package com.talrodex.androiddownloadcomponent;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837670;
    }
    public static final class string {
        public static final int app_name=2131492899;
    }
    public static final class style {
        public static final int AppBaseTheme=2131558411;
        /** Application theme. */
        public static final int AppTheme=2131558412;
    }
}
