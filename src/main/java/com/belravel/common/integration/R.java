package com.belravel.common.integration;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static final int integration_common_library_app_name = 0x7f120465;
    }

}
