/*
 * Picks the article ids newer than the last notified one, sorted ascending and without duplicates,
 * and computes the new high-water mark. Before any earlier notification, nothing counts as unseen.
 */
package xyz.cyvalin.mobile;

import java.util.TreeSet;

final class ArticleCursor {
  static long[] unseen(boolean hasNotifiedBefore, long notified, long[] published) {
    if (!hasNotifiedBefore) return new long[0];
    TreeSet<Long> newer = new TreeSet<>();
    for (long id : published) if (id > notified && id > 0) newer.add(id);
    long[] result = new long[newer.size()];
    int index = 0;
    for (long id : newer) result[index++] = id;
    return result;
  }

  static long newest(long notified, long[] published) {
    long latest = notified;
    for (long id : published) if (id > latest) latest = id;
    return latest;
  }
}
