/*
 * Supplies the concrete Room database behind AppDatabase, built around the single Nudge table and
 * one shared NudgeDao_Impl. The open delegate from createOpenDelegate runs createAllTables on a
 * fresh file, onValidateSchema to compare the table on disk with the expected columns, and onOpen
 * to start invalidation tracking. The invalidation tracker and clearAllTables both name Nudge as
 * the only table. getRequiredTypeConverterClasses reports the converters NudgeDao_Impl declares,
 * so Room can check when the database is built that they were supplied.
 */
package dev.talritec.nudgehog

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The implementation of AppDatabase that Room's builder loads by name, written as Room's compiler
 * would generate it: one table, Nudge, with the columns that NudgeDao_Impl reads and writes.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL_OF_REDUNDANT_BACKING_FIELD")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to nudgeDao and reused afterwards, so every caller of this database
   * shares one NudgeDao_Impl bound to it.
   */
  private val _nudgeDao: Lazy<NudgeDao> = lazy {
    NudgeDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 here matches the @Database version. The two hash arguments are the same string
    // that createAllTables writes into room_master_table, and Room compares it with the stored one
    // on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "4a75889ac1cec3297230e30138990059", "4a75889ac1cec3297230e30138990059") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column types follow the Nudge entity. id is the autoincrementing primary key whose
        // row id AppDatabase.save copies into a new nudge, and doodle is kept as TEXT through
        // DoodleConverter.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Nudge` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timeMillis` INTEGER NOT NULL, `doodle` TEXT NOT NULL, `acknowledged` INTEGER NOT NULL)")
        // IF NOT EXISTS and INSERT OR REPLACE make these steps repeatable: running them again
        // still leaves one master row holding the same hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a75889ac1cec3297230e30138990059')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only Nudge is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `Nudge`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so writes to Nudge are reported to its observers from the first
        // query on.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of Nudge and compares it with what TableInfo.read finds on disk.
      // Any difference in columns, types, nullability or primary key position fails the open, with
      // a message that shows both shapes.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsNudge: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null, primary-key position (1 for id, 0 for the
        // others), default value and origin.
        _columnsNudge.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNudge.put("timeMillis", TableInfo.Column("timeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNudge.put("doodle", TableInfo.Column("doodle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNudge.put("acknowledged", TableInfo.Column("acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two empty sets say that no foreign keys and no indices are expected.
        val _infoNudge: TableInfo = TableInfo("Nudge", _columnsNudge, mutableSetOf(), mutableSetOf())
        val _existingNudge: TableInfo = TableInfo.read(connection, "Nudge")
        if (!_infoNudge.equals(_existingNudge)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Nudge(dev.talritec.nudgehog.Nudge).
              | Expected:
              |""".trimMargin() + _infoNudge + """
              |
              | Found:
              |""".trimMargin() + _existingNudge)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables and no views, so Nudge is the only table whose changes are
    // tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Nudge")
  }

  public override fun clearAllTables() {
    // false says the schema has no foreign keys, which matches the empty foreign-key set in
    // onValidateSchema.
    super.performClear(false, "Nudge")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to the converter classes its implementation asks for, so a converter
    // missing from the builder is caught when the database is built.
    _typeConvertersMap.put(NudgeDao::class, NudgeDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun nudgeDao(): NudgeDao = _nudgeDao.value
}
