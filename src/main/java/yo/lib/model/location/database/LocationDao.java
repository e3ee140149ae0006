/*
 * Room DAO type for stored locations, handed out by OptionsDatabase.locationDao().
 */
package yo.lib.model.location.database;

import androidx.room.Dao;

@Dao
public interface LocationDao {
}
