/*
 * Builds and opens the SQLite database behind OptionsDatabase through Room, holding five tables:
 * locations, landscape showcases with their groups, landscapes, and appdata file expirations.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates the schema at
 * version 4 and configures each opened connection, while createInvalidationTracker lists the same
 * five tables for change tracking. clearAllTables empties every table in one transaction and then
 * compacts the file. Each of the four DAO getters builds its DAO lazily, passing this database,
 * and caches it in a volatile field.
 */
package yo.lib.model.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.appdata.AppdataDao_Impl;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationDao_Impl;

@SuppressWarnings("unchecked")
public final class OptionsDatabase_Impl extends OptionsDatabase {
  /**
   * Each DAO field starts null and is assigned at most once by its getter; volatile lets the
   * getter's unlocked read see a DAO that another thread assigned under the lock.
   */
  private volatile LocationDao _locationDao;

  private volatile ShowcaseDao _showcaseDao;

  private volatile LandscapeDao _landscapeDao;

  private volatile AppdataDao _appdataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 4 passed here is the schema version the helper compares with the version stored
    // in the file, to decide between creating, migrating or opening as is.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The location and appdata_files tables get a separate unique index on their key column
        // besides the primary key, and validateMigration expects these indices by name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_location_locationId` ON `location` (`locationId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_showcase` (`id` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `is_first_load` INTEGER NOT NULL, `version_check_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Each landscape_group row belongs to a showcase, so deleting a landscape_showcase row
        // cascades to its groups, but only on connections where onOpen has switched foreign keys
        // on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_id` INTEGER NOT NULL, `showcase_id` INTEGER NOT NULL, `server_json` TEXT NOT NULL, `local_json` TEXT NOT NULL, FOREIGN KEY(`showcase_id`) REFERENCES `landscape_showcase`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `idx_showcase_id` ON `landscape_group` (`showcase_id`)");
        // group_id is unique across all groups, so one group id cannot be stored twice even under
        // different showcases, while the autoincrement id stays the row key.
        _db.execSQL("CREATE UNIQUE INDEX `idx_group_id` ON `landscape_group` (`group_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape` (`landscape_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `is_notified` INTEGER NOT NULL, `is_reload_pending` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `portrait_info` TEXT, `landscape_info` TEXT, `files_expiration_gmt` INTEGER NOT NULL, PRIMARY KEY(`landscape_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
        // room_master_table holds one row whose identity string matches the one passed to
        // RoomOpenHelper below, so a later open can tell whether the file's schema matches this
        // code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b9ad7cc81b5fea15dc53a6e0b9832630\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the five entity tables are dropped, and room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_showcase`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_group`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape`");
        _db.execSQL("DROP TABLE IF EXISTS `appdata_files`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs any callbacks registered on the database builder, after the tables have been
        // created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the connection, enables foreign key enforcement (which SQLite leaves off per
        // connection by default) and starts invalidation tracking before user callbacks run, so
        // the callbacks see a fully configured database.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected description of each table and compares it with what TableInfo.read
        // finds on disk after a migration, and the first mismatch throws with both descriptions.
        // In each Column, the boolean means NOT NULL and the last argument is the column's
        // position in the primary key: 1 for the key column, 0 otherwise.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(2);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1));
        _columnsLocation.put("json", new TableInfo.Column("json", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(1);
        _indicesLocation.add(new TableInfo.Index("index_location_locationId", true, Arrays.asList("locationId")));
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (! _infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle location(yo.lib.model.location.database.LocationEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeShowcase = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeShowcase.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLandscapeShowcase.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0));
        _columnsLandscapeShowcase.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0));
        _columnsLandscapeShowcase.put("is_first_load", new TableInfo.Column("is_first_load", "INTEGER", true, 0));
        _columnsLandscapeShowcase.put("version_check_timestamp", new TableInfo.Column("version_check_timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeShowcase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscapeShowcase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscapeShowcase = new TableInfo("landscape_showcase", _columnsLandscapeShowcase, _foreignKeysLandscapeShowcase, _indicesLandscapeShowcase);
        final TableInfo _existingLandscapeShowcase = TableInfo.read(_db, "landscape_showcase");
        if (! _infoLandscapeShowcase.equals(_existingLandscapeShowcase)) {
          throw new IllegalStateException("Migration didn't properly handle landscape_showcase(yo.lib.model.landscape.cache.ShowcaseEntity).\n"
                  + " Expected:\n" + _infoLandscapeShowcase + "\n"
                  + " Found:\n" + _existingLandscapeShowcase);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeGroup = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLandscapeGroup.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0));
        _columnsLandscapeGroup.put("showcase_id", new TableInfo.Column("showcase_id", "INTEGER", true, 0));
        _columnsLandscapeGroup.put("server_json", new TableInfo.Column("server_json", "TEXT", true, 0));
        _columnsLandscapeGroup.put("local_json", new TableInfo.Column("local_json", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeGroup = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the child and parent columns, mirroring ON DELETE CASCADE and ON UPDATE NO ACTION in
        // createAllTables.
        _foreignKeysLandscapeGroup.add(new TableInfo.ForeignKey("landscape_showcase", "CASCADE", "NO ACTION", Arrays.asList("showcase_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLandscapeGroup = new HashSet<TableInfo.Index>(2);
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_showcase_id", false, Arrays.asList("showcase_id")));
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_group_id", true, Arrays.asList("group_id")));
        final TableInfo _infoLandscapeGroup = new TableInfo("landscape_group", _columnsLandscapeGroup, _foreignKeysLandscapeGroup, _indicesLandscapeGroup);
        final TableInfo _existingLandscapeGroup = TableInfo.read(_db, "landscape_group");
        if (! _infoLandscapeGroup.equals(_existingLandscapeGroup)) {
          throw new IllegalStateException("Migration didn't properly handle landscape_group(yo.lib.model.landscape.cache.GroupEntity).\n"
                  + " Expected:\n" + _infoLandscapeGroup + "\n"
                  + " Found:\n" + _existingLandscapeGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscape = new HashMap<String, TableInfo.Column>(8);
        _columnsLandscape.put("landscape_id", new TableInfo.Column("landscape_id", "TEXT", true, 1));
        _columnsLandscape.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0));
        _columnsLandscape.put("is_notified", new TableInfo.Column("is_notified", "INTEGER", true, 0));
        _columnsLandscape.put("is_reload_pending", new TableInfo.Column("is_reload_pending", "INTEGER", true, 0));
        _columnsLandscape.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        // portrait_info and landscape_info are the only nullable columns in any table, matching
        // their lack of NOT NULL in the create statement, so a migration that makes them NOT NULL
        // fails this check.
        _columnsLandscape.put("portrait_info", new TableInfo.Column("portrait_info", "TEXT", false, 0));
        _columnsLandscape.put("landscape_info", new TableInfo.Column("landscape_info", "TEXT", false, 0));
        _columnsLandscape.put("files_expiration_gmt", new TableInfo.Column("files_expiration_gmt", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscape = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscape = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscape = new TableInfo("landscape", _columnsLandscape, _foreignKeysLandscape, _indicesLandscape);
        final TableInfo _existingLandscape = TableInfo.read(_db, "landscape");
        if (! _infoLandscape.equals(_existingLandscape)) {
          throw new IllegalStateException("Migration didn't properly handle landscape(yo.lib.model.landscape.cache.LandscapeInfoEntity).\n"
                  + " Expected:\n" + _infoLandscape + "\n"
                  + " Found:\n" + _existingLandscape);
        }
        final HashMap<String, TableInfo.Column> _columnsAppdataFiles = new HashMap<String, TableInfo.Column>(2);
        _columnsAppdataFiles.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1));
        // expiration_gmt is stored as TEXT, unlike the INTEGER files_expiration_gmt column in
        // landscape, and this check requires that type.
        _columnsAppdataFiles.put("expiration_gmt", new TableInfo.Column("expiration_gmt", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppdataFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppdataFiles = new HashSet<TableInfo.Index>(1);
        _indicesAppdataFiles.add(new TableInfo.Index("index_appdata_files_file_path", true, Arrays.asList("file_path")));
        final TableInfo _infoAppdataFiles = new TableInfo("appdata_files", _columnsAppdataFiles, _foreignKeysAppdataFiles, _indicesAppdataFiles);
        final TableInfo _existingAppdataFiles = TableInfo.read(_db, "appdata_files");
        if (! _infoAppdataFiles.equals(_existingAppdataFiles)) {
          throw new IllegalStateException("Migration didn't properly handle appdata_files(yo.lib.model.appdata.AppdataFileEntity).\n"
                  + " Expected:\n" + _infoAppdataFiles + "\n"
                  + " Found:\n" + _existingAppdataFiles);
        }
      }
    }, "b9ad7cc81b5fea15dc53a6e0b9832630", "1d32ba1b7e754a0dbdbbd8c3dab96d54");
    // The options carry the file name from the configuration and the RoomOpenHelper above as the
    // callback, and the configured factory then builds the actual helper, which calls the delegate
    // when the database is opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables, since the tracker watches writes to them to tell
    // observers which tables changed.
    return new InvalidationTracker(this, "location","landscape_showcase","landscape_group","landscape","appdata_files");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Each table is emptied in turn. Deleting landscape_showcase also cascades into
      // landscape_group where foreign keys are enforced, and the next delete removes any group
      // rows that remain.
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `landscape_showcase`");
      _db.execSQL("DELETE FROM `landscape_group`");
      _db.execSQL("DELETE FROM `landscape`");
      _db.execSQL("DELETE FROM `appdata_files`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block always ends the transaction, which rolls back if
      // setTransactionSuccessful was not reached, and it restores foreign key enforcement on older
      // devices.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint moves logged pages into the main file. VACUUM then rebuilds the file
      // to reclaim freed space, but it is skipped while an outer transaction is still open,
      // because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    // Double-checked creation: the fast path returns the cached DAO without locking, and otherwise
    // the null test is repeated under this database's monitor, so concurrent first callers get a
    // single instance.
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public ShowcaseDao showcaseDao() {
    // Same lazy single-instance pattern as locationDao, sharing the lock on this database object.
    if (_showcaseDao != null) {
      return _showcaseDao;
    } else {
      synchronized(this) {
        if(_showcaseDao == null) {
          _showcaseDao = new ShowcaseDao_Impl(this);
        }
        return _showcaseDao;
      }
    }
  }

  @Override
  public LandscapeDao landscapeDao() {
    // Same lazy pattern; the LandscapeDao_Impl is created on first use and reused afterwards.
    if (_landscapeDao != null) {
      return _landscapeDao;
    } else {
      synchronized(this) {
        if(_landscapeDao == null) {
          _landscapeDao = new LandscapeDao_Impl(this);
        }
        return _landscapeDao;
      }
    }
  }

  @Override
  public AppdataDao appdataDao() {
    // Same lazy pattern for the appdata DAO, which holds this database for its queries on
    // appdata_files.
    if (_appdataDao != null) {
      return _appdataDao;
    } else {
      synchronized(this) {
        if(_appdataDao == null) {
          _appdataDao = new AppdataDao_Impl(this);
        }
        return _appdataDao;
      }
    }
  }
}
