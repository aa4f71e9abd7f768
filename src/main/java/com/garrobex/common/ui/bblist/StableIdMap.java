package com.garrobex.common.ui.bblist;

import android.util.SparseLongArray;

import android.util.LongSparseArray;

/**
 * A bi-directional map of stable IDs to position in the BBListView.
 *
 * It is possible to get the position within the list of a given stable ID and vice-versa.
 */
public class StableIdMap {

  private LongSparseArray<Integer> idToPosition = new LongSparseArray<>();
  private SparseLongArray positionToId = new SparseLongArray();

  /**
   * Add a new stable ID mapping entry.
   * @param position item position of the child.
   * @param stableId stable ID of the item at the corresponding position.
   */
  public void put(int position, long stableId) {
    // Reusing a stable ID points it at the new position, but the old position keeps that ID in
    // positionToId until clearAll.
    idToPosition.put(stableId, position);
    // append is fastest when positions arrive in increasing order; out-of-order positions are
    // still stored.
    positionToId.append(position, stableId);
  }

  /**
   * Clear this mapping between stable IDs and positions.
   */
  public void clearAll() {
    if (idToPosition != null) {
      idToPosition.clear();
    }

    if (positionToId != null) {
      positionToId.clear();
    }
  }

  /**
   * Get the position in the list of the supplied stable ID.
   * @param stableId stable ID to query.
   * @return the position in the list of the ID.
   */
  public int getPosition(Long stableId) {
    // Returns -1 when the ID has no mapping.
    return idToPosition.get(stableId, -1);
  }

  /**
   * Get the stable ID at the given list position.
   * @param position list position to query.
   * @return the ID found at the given position.
   */
  public long getId(int position) {
    return positionToId.get(position, -1);
  }
}
