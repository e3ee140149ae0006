/*
 * Implements ShowcaseDao by keeping the RoomDatabase passed to its constructor, set once and never
 * replaced.
 */
package yo.lib.model.landscape.cache;

import androidx.room.RoomDatabase;

@SuppressWarnings("unchecked")
public final class ShowcaseDao_Impl implements ShowcaseDao {
  private final RoomDatabase __db;

  public ShowcaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
