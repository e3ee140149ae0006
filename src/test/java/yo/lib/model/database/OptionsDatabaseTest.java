/*
 * Robolectric tests that build OptionsDatabase through Room on an SQLite file and check its
 * schema, open callbacks, foreign-key cascades, migration from version 3, destructive fallback,
 * table invalidation and table clearing. Most tests build from builder(), so they share the
 * options.db file name. writeVersion3File and addShowcaseWithGroups seed that file before a later
 * build reopens it. The helpers read sqlite_master and row counts straight from the
 * SupportSQLiteDatabase that open() returns, without going through the DAOs.
 */
package yo.lib.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsDatabaseTest {
  /**
   * The five tables the schema must hold, used both to check that they exist and to check that
   * each is empty after a rebuild or clear.
   */
  private static final List<String> TABLES =
      Arrays.asList("location", "landscape_showcase", "landscape_group", "landscape", "appdata_files");

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Every call uses the same file name, so a second build in one test reopens the file the first
   * build wrote. allowMainThreadQueries lets Room work run on the test thread; the clearing test
   * builds without it on purpose.
   */
  private RoomDatabase.Builder<OptionsDatabase> builder() {
    return Room.databaseBuilder(context, OptionsDatabase.class, "options.db").allowMainThreadQueries();
  }

  private static SupportSQLiteDatabase open(OptionsDatabase db) {
    return db.getOpenHelper().getWritableDatabase();
  }

  /**
   * sqlite_master lists indices as well as tables, so one set serves both checks, but it also
   * holds other entries, which is why callers use containsAll rather than equality.
   */
  private static Set<String> names(SupportSQLiteDatabase db) {
    final Set<String> names = new HashSet<>();
    try (Cursor c = db.query("SELECT name FROM sqlite_master")) {
      while (c.moveToNext()) {
        names.add(c.getString(0));
      }
    }
    return names;
  }

  private static long count(SupportSQLiteDatabase db, String table) {
    // A table name cannot be a bound parameter, so it is spliced in backticks; callers pass only
    // fixed names from TABLES.
    try (Cursor c = db.query("SELECT count(*) FROM `" + table + "`")) {
      c.moveToFirst();
      return c.getLong(0);
    }
  }

  /**
   * Adds showcase 1 and two groups, 1 and 2, that point at it, so a cascade from deleting the
   * showcase can be seen as the group count falling from 2 to 0.
   */
  private static void addShowcaseWithGroups(SupportSQLiteDatabase db) {
    db.execSQL("INSERT INTO landscape_showcase VALUES(?, ?, ?, ?, ?)", new Object[] {1, "t", 2, 0, 0});
    for (int groupId = 1; groupId <= 2; groupId++) {
      db.execSQL("INSERT INTO landscape_group (group_id, showcase_id, server_json, local_json) VALUES(?, ?, ?, ?)",
          new Object[] {groupId, 1, "{}", "{}"});
    }
  }

  /**
   * Counts how often Room reports creating and opening the file; one instance can be passed to two
   * builds so the counts span a reopen.
   */
  private static class CountingCallback extends RoomDatabase.Callback {
    final AtomicInteger created = new AtomicInteger();
    final AtomicInteger opened = new AtomicInteger();

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
      created.incrementAndGet();
    }

    @Override
    public void onOpen(@NonNull SupportSQLiteDatabase db) {
      opened.incrementAndGet();
    }
  }

  /** A Room-made file with one location row, taken back to version 3 by dropping appdata_files. */
  private void writeVersion3File() {
    // Opening through Room first gives the current schema; dropping one table and lowering the
    // version to 3 makes the next build see an older file that needs a migration to 4.
    final OptionsDatabase db = builder().build();
    final SupportSQLiteDatabase sdb = open(db);
    sdb.execSQL("INSERT INTO location VALUES(?, ?)", new Object[] {"home", "{}"});
    sdb.execSQL("DROP TABLE appdata_files");
    sdb.setVersion(3);
    db.close();
  }

  @Test
  public void newDatabaseCreatesTablesAndIndicesAndCallsOnCreateOnce() {
    final CountingCallback callback = new CountingCallback();
    // open() forces the file to be created here, which is what fires onCreate.
    final OptionsDatabase db = builder().addCallback(callback).build();
    final Set<String> names = names(open(db));
    assertTrue(names.containsAll(TABLES));
    assertTrue(names.containsAll(Arrays.asList(
        "index_location_locationId", "idx_showcase_id", "idx_group_id", "index_appdata_files_file_path")));
    // The first open of a missing file runs onCreate exactly once.
    assertEquals(1, callback.created.get());
    db.close();
  }

  @Test
  public void reopenedFileIsAcceptedWithForeignKeysOn() {
    final CountingCallback callback = new CountingCallback();
    final OptionsDatabase first = builder().addCallback(callback).build();
    addShowcaseWithGroups(open(first));
    first.close();

    // The reopen shares the callback, so created stays at 1 from the first build while opened
    // reaches 2, one per build.
    final OptionsDatabase db = builder().addCallback(callback).build();
    final SupportSQLiteDatabase sdb = open(db);
    assertEquals(1, callback.created.get());
    assertEquals(2, callback.opened.get());
    assertEquals(2, count(sdb, "landscape_group"));
    // Deleting showcase 1 must take both groups with it, which shows that the cascade is enforced
    // on the reopened connection.
    sdb.execSQL("DELETE FROM landscape_showcase WHERE id = ?", new Object[] {1});
    assertEquals(0, count(sdb, "landscape_group"));
    // Showcase 99 does not exist, so the group insert has to fail the foreign-key check.
    assertThrows(SQLiteConstraintException.class, () -> sdb.execSQL(
        "INSERT INTO landscape_group (group_id, showcase_id, server_json, local_json) VALUES(?, ?, ?, ?)",
        new Object[] {3, 99, "{}", "{}"}));
    db.close();
  }

  @Test
  public void migrationFromVersion3IsValidated() {
    writeVersion3File();
    // An empty 3-to-4 migration leaves appdata_files missing, and Room checks the schema after
    // migrating, so opening fails.
    final OptionsDatabase wrong = builder().addMigrations(new Migration(3, 4) {
      @Override
      public void migrate(@NonNull SupportSQLiteDatabase db) {
      }
    }).build();
    final IllegalStateException refused = assertThrows(IllegalStateException.class, () -> open(wrong));
    assertTrue(refused.getMessage().contains("Migration didn't properly handle appdata_files"));
    wrong.close();

    // This migration rebuilds the dropped table and its unique index to match the expected schema,
    // so validation passes, the version becomes 4 and the seeded location row is kept.
    final OptionsDatabase db = builder().addMigrations(new Migration(3, 4) {
      @Override
      public void migrate(@NonNull SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        db.execSQL("CREATE UNIQUE INDEX `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
      }
    }).build();
    final SupportSQLiteDatabase sdb = open(db);
    assertEquals(4, sdb.getVersion());
    assertEquals(1, count(sdb, "location"));
    db.close();
  }

  @Test
  public void destructiveFallbackRebuildsEmptyTables() {
    writeVersion3File();
    // No migration from 3 is given, so Room drops and recreates every table; the location row
    // seeded by writeVersion3File is lost and all five counts are 0.
    final OptionsDatabase db = builder().fallbackToDestructiveMigration().build();
    final SupportSQLiteDatabase sdb = open(db);
    assertTrue(names(sdb).containsAll(TABLES));
    for (String table : TABLES) {
      assertEquals(table, 0, count(sdb, table));
    }
    db.close();
  }

  @Test
  public void observerIsToldOfWritesToItsTableOnly() {
    // A direct executor runs the tracker's refresh on the calling thread, so told is filled before
    // each assertion runs.
    final OptionsDatabase db = builder().setQueryExecutor(Runnable::run).build();
    final SupportSQLiteDatabase sdb = open(db);
    final List<Set<String>> told = new ArrayList<>();
    db.getInvalidationTracker().addObserver(new InvalidationTracker.Observer("location") {
      @Override
      public void onInvalidated(@NonNull Set<String> tables) {
        told.add(tables);
      }
    });
    // Changes are picked up when a Room transaction ends, so each write goes through
    // runInTransaction; a write to appdata_files must not reach an observer of location.
    db.runInTransaction(() -> sdb.execSQL("INSERT INTO appdata_files VALUES(?, ?)", new Object[] {"f", "0"}));
    assertEquals(0, told.size());
    db.runInTransaction(() -> sdb.execSQL("INSERT INTO location VALUES(?, ?)", new Object[] {"home", "{}"}));
    // One write to location gives exactly one call, whose set holds only location.
    assertEquals(Arrays.asList(new HashSet<>(Arrays.asList("location"))), told);
    db.close();
  }

  @Test
  public void clearAllTablesEmptiesEveryTableOffTheMainThreadOnly() throws Exception {
    // Built without allowMainThreadQueries, so clearAllTables on the test thread is refused at the
    // end.
    final OptionsDatabase db = Room.databaseBuilder(context, OptionsDatabase.class, "options.db").build();
    final SupportSQLiteDatabase sdb = open(db);
    sdb.execSQL("INSERT INTO location VALUES(?, ?)", new Object[] {"home", "{}"});
    addShowcaseWithGroups(sdb);
    sdb.execSQL("INSERT INTO landscape (landscape_id, is_new, is_notified, is_reload_pending, timestamp, files_expiration_gmt)"
        + " VALUES(?, ?, ?, ?, ?, ?)", new Object[] {"l", 0, 0, 0, 0, 0});
    sdb.execSQL("INSERT INTO appdata_files VALUES(?, ?)", new Object[] {"f", "0"});
    // get() waits for the worker thread and rethrows anything it threw, so the counts below are
    // read only after the clear has finished.
    Executors.newSingleThreadExecutor().submit(db::clearAllTables).get();
    for (String table : TABLES) {
      assertEquals(table, 0, count(sdb, table));
    }
    // The same call on the test thread throws, and no tables are touched.
    assertThrows(IllegalStateException.class, db::clearAllTables);
    db.close();

    // The file still exists but is empty after the clear above, so showcase 1 can be inserted
    // again. This build uses TRUNCATE journaling and allows main-thread calls.
    final OptionsDatabase truncate = builder().setJournalMode(RoomDatabase.JournalMode.TRUNCATE).build();
    addShowcaseWithGroups(open(truncate));
    // Clearing inside an outer transaction with a non-WAL journal must still empty
    // landscape_group, checked through a second open() of the same database.
    truncate.runInTransaction(truncate::clearAllTables);
    assertEquals(0, count(open(truncate), "landscape_group"));
    truncate.close();
  }

  @Test
  public void daoGettersReturnOneInstancePerDatabase() {
    final OptionsDatabase db = builder().build();
    final OptionsDatabase other = Room.databaseBuilder(context, OptionsDatabase.class, "other.db").build();
    // Repeated calls on one database return the same DAO; a database built on other.db gets its
    // own instances.
    assertSame(db.locationDao(), db.locationDao());
    assertSame(db.showcaseDao(), db.showcaseDao());
    assertSame(db.landscapeDao(), db.landscapeDao());
    assertSame(db.appdataDao(), db.appdataDao());
    assertNotSame(db.locationDao(), other.locationDao());
    assertNotSame(db.showcaseDao(), other.showcaseDao());
    assertNotSame(db.landscapeDao(), other.landscapeDao());
    assertNotSame(db.appdataDao(), other.appdataDao());
  }
}
