// Stand-in for the billing kit: an item asked for by id.
package com.solsalor.fdk;

public class ItemDefinition {
    private final ItemType type;
    private final String itemId;

    private ItemDefinition(ItemType type, String itemId) {
        this.type = type;
        this.itemId = itemId;
    }

    public static ItemDefinition of(ItemType type, String itemId) {
        return new ItemDefinition(type, itemId);
    }

    public String getItemId() {
        return itemId;
    }
}
