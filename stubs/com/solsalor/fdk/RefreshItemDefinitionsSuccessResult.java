// Stand-in for the billing kit: the details of the items asked for.
package com.solsalor.fdk;

import java.util.List;

public class RefreshItemDefinitionsSuccessResult {
    private final List<Item> items;

    RefreshItemDefinitionsSuccessResult(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
