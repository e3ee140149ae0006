/*
 * Implements LandscapeDao by keeping the RoomDatabase passed to its constructor, set once and
 * never replaced.
 */
package yo.lib.model.landscape.cache;

import androidx.room.RoomDatabase;

@SuppressWarnings("unchecked")
public final class LandscapeDao_Impl implements LandscapeDao {
  private final RoomDatabase __db;

  public LandscapeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
