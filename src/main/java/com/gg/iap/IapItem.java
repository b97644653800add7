/*
 * A plain record with public mutable fields and no checks, filled and read by other classes.
 */
package com.gg.iap;

/**
 * One in-app item of the config: its name there, its store product id, and CONSUMABLE or
 * NON_CONSUMABLE.
 */
public class IapItem {
    public String name;
    public String productId;
    public int type;
}
