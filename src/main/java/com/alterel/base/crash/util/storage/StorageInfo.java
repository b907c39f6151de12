package com.alterel.base.crash.util.storage;

/** Bytes of the external storage. */
public class StorageInfo {
    public long available;
    public long total;
}
