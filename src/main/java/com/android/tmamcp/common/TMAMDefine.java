package com.android.tmamcp.common;

/**
 * The type every protection check carries; ProtectCheck implements it.
 */
public interface TMAMDefine {

}
