// Stand-in for the SIT SDK's InsuredSumItem: a sum item, the item it writes and the items it adds up.
package kd.sdk.sit.hcsi.common;

import java.util.List;

public class InsuredSumItem {

    private Long itemId;
    private List<Long> entryItemIds;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public List<Long> getEntryItemIds() {
        return entryItemIds;
    }

    public void setEntryItemIds(List<Long> entryItemIds) {
        this.entryItemIds = entryItemIds;
    }
}
