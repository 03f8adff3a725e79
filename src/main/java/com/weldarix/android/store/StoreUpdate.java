/*
 * Carries one snapshot of store presence: which stores were entered, left or are currently
 * occupied, as ids and optionally as Store objects, plus statuses and a timestamp. The
 * constructors normalise every empty list to null, so a field is either null or holds at least one
 * element. changed() relies on that to report whether any store was entered or left.
 */
package com.weldarix.android.store;

import com.weldarix.android.entity.StoreStatus;
import com.weldarix.android.entity.repo.Store;

import java.util.Date;
import java.util.List;

public class StoreUpdate {
    public List<Long> enteringStoreIds;
    public List<Long> leavingStoreIds;
    public List<Long> inStoreIds;
    public List<Store> enteringStores;
    public List<Store> leavingStores;
    public List<Store> inStores;
    public List<StoreStatus> statuses;
    public Date timeStamp;

    /**
     * Leaves every field null, so changed() returns false.
     */
    public StoreUpdate() {
    }

    /**
     * Only entering and leaving ids count; an update with just inStoreIds or statuses reports no
     * change.
     */
    public boolean changed() {
        return (this.enteringStoreIds != null && !this.enteringStoreIds.isEmpty())
                || (this.leavingStoreIds != null && !this.leavingStoreIds.isEmpty()); 

    }

    /**
     * The Store lists stay null here; only ids, statuses and the timestamp are filled.
     */
    public StoreUpdate(List<Long> enteringStoreIds,
                       List<Long> leavingStoreIds,
                       List<Long> inStoreIds,
                       List<StoreStatus> statuses,
                       Date timeStamp
    ) {
        // An empty list becomes null, e.g. passing an empty entering list and a null leaving list
        // makes changed() false. Non-empty lists are stored by reference, so later changes to them
        // show through.
        this.enteringStoreIds = (enteringStoreIds == null || enteringStoreIds.isEmpty()) ? null : enteringStoreIds;
        this.leavingStoreIds = (leavingStoreIds == null || leavingStoreIds.isEmpty()) ? null : leavingStoreIds;
        this.inStoreIds = (inStoreIds == null || inStoreIds.isEmpty()) ? null : inStoreIds;
        this.statuses = (statuses == null || statuses.isEmpty()) ? null : statuses;
        this.timeStamp = timeStamp;
    }

    public StoreUpdate(List<Long> enteringStoreIds,
                       List<Long> leavingStoreIds,
                       List<Long> inStoreIds,
                       List<Store> enteringStores,
                       List<Store> leavingStores,
                       List<Store> inStores,
                       List<StoreStatus> statuses,
                       Date timeStamp
    ) {
        this.enteringStoreIds = (enteringStoreIds == null || enteringStoreIds.isEmpty()) ? null : enteringStoreIds;
        this.leavingStoreIds = (leavingStoreIds == null || leavingStoreIds.isEmpty()) ? null : leavingStoreIds;
        this.inStoreIds = (inStoreIds == null || inStoreIds.isEmpty()) ? null : inStoreIds;
        this.statuses = (statuses == null || statuses.isEmpty()) ? null : statuses;
        // Store lists get the same empty-to-null rule as the id lists.
        this.enteringStores = (enteringStores == null || enteringStores.isEmpty()) ? null : enteringStores;
        this.leavingStores = (leavingStores == null || leavingStores.isEmpty()) ? null : leavingStores;
        this.inStores = (inStores == null || inStores.isEmpty()) ? null : inStores;
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "StoreUpdate [enteringStoreIds=" + enteringStoreIds + ", leavingStoreIds=" + leavingStoreIds + ", inStoreIds=" + inStoreIds + ", enteringStores=" + enteringStores + ", leavingStores=" + leavingStores + ", inStores=" + inStores + ", statuses=" + statuses + ", timeStamp=" + timeStamp + "]";
    }

}
