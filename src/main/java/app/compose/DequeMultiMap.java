/*
 * Groups values into one first-in, first-out queue per key. add appends to the key's queue and
 * creates it on first use; peek and poll read or remove that queue's head, returning null for
 * unknown or emptied keys. Drained queues stay in the map.
 */
package app.compose;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Deque;
import java.util.Map;

public class DequeMultiMap<K, V> {
  public interface Consumer<V> {
    void accept(V elem);
  }

  private final Map<K, Deque<V>> queues;

  public DequeMultiMap() {
    this.queues = Maps.newHashMap();
  }

  public void add(K key, V value) {
    Deque<V> queue = queues.get(key);
    if (queue == null) {
      queue = Lists.newLinkedList();
      queues.put(key, queue);
    }
    queue.add(value);
  }

  public V peek(K key) {
    Deque<V> queue = queues.get(key);
    return queue == null ? null : queue.peek();
  }

  public V poll(K key) {
    Deque<V> queue = queues.get(key);
    return queue == null ? null : queue.poll();
  }

  /**
   * Keys are visited in the hash map's unspecified order, and each key's values oldest first.
   */
  public void forEachValue(Consumer<V> consumer) {
    for (Map.Entry<K, Deque<V>> entry : queues.entrySet()) {
      for (V value : entry.getValue()) {
        consumer.accept(value);
      }
    }
  }
}
