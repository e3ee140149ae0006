/*
 * Implements AppdataDao by keeping the RoomDatabase passed to its constructor, set once and never
 * replaced.
 */
package yo.lib.model.appdata;

import androidx.room.RoomDatabase;

@SuppressWarnings("unchecked")
public final class AppdataDao_Impl implements AppdataDao {
  private final RoomDatabase __db;

  public AppdataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
