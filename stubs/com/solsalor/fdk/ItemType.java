// Stand-in for the billing kit: the kind of an item.
package com.solsalor.fdk;

public enum ItemType {
    IN_APP
}
