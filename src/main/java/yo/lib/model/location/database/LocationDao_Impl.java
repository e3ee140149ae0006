/*
 * Implements LocationDao by keeping the RoomDatabase passed to its constructor, set once and never
 * replaced.
 */
package yo.lib.model.location.database;

import androidx.room.RoomDatabase;

@SuppressWarnings("unchecked")
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
