package com.tencent.tcr.xr.base;

public final class R {
    private R() {
    }
}
