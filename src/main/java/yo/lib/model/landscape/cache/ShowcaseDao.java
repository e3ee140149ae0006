/*
 * Room DAO type for landscape showcases, handed out by OptionsDatabase.showcaseDao().
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;

@Dao
public interface ShowcaseDao {
}
