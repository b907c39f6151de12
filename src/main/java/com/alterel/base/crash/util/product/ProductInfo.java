package com.alterel.base.crash.util.product;

public class ProductInfo {
    /** Set by CrashUtils.init from the dependence. */
    public static String productId;
}
