/*
 * Room database that hands out four DAOs, for locations, landscape showcases, landscapes and app
 * data, each through an abstract getter. Room supplies the concrete subclass, and the tests check
 * that each getter returns one instance per database.
 */
package yo.lib.model.database;

import androidx.room.RoomDatabase;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.location.database.LocationDao;

public abstract class OptionsDatabase extends RoomDatabase {
  public abstract LocationDao locationDao();

  public abstract ShowcaseDao showcaseDao();

  public abstract LandscapeDao landscapeDao();

  public abstract AppdataDao appdataDao();
}
