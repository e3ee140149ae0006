/*
 * Room DAO type for app-data access, handed out by OptionsDatabase.appdataDao().
 */
package yo.lib.model.appdata;

import androidx.room.Dao;

@Dao
public interface AppdataDao {
}
