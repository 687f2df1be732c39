/*
 * Stores and reads Nudge rows for the NudgeDao interface on a Room database. Writes go through one
 * upsert adapter. It first tries an INSERT and, when the row already exists, runs an UPDATE keyed
 * by id. Both bind the doodle as text through one shared DoodleConverter. Each query prepares a
 * statement, looks up the four column indexes by name, maps each row back into a Nudge with the
 * same converter, and closes the statement in a finally block. Every read suspends except
 * getFutureNudgesBlocking, which blocks the calling thread.
 */
package dev.talritec.nudgehog

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
    "REMOVAL_OF_REDUNDANT_BACKING_FIELD")
public class NudgeDao_Impl(
  __db: RoomDatabase,
) : NudgeDao {
  private val __db: RoomDatabase

  /**
   * One converter instance serves every bind and every read, turning a Doodle into the text kept
   * in the doodle column and back again.
   */
  private val __doodleConverter: DoodleConverter = DoodleConverter()

  /**
   * Built once in init; the insert half runs first, and the update half runs only when the insert
   * hits an existing key.
   */
  private val __upsertAdapterOfNudge: EntityUpsertAdapter<Nudge>
  init {
    this.__db = __db
    this.__upsertAdapterOfNudge = EntityUpsertAdapter<Nudge>(object : EntityInsertAdapter<Nudge>() {
      // nullif(?, 0) binds an id of 0 as NULL; any other id is inserted as given.
      protected override fun createQuery(): String =
          "INSERT INTO `Nudge` (`id`,`timeMillis`,`doodle`,`acknowledged`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Nudge) {
        // Parameter positions 1 to 4 must match the column list in the INSERT; reordering either
        // side would store values in the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timeMillis)
        val _tmp: String = __doodleConverter.fromDoodle(entity.doodle)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.acknowledged)
      }
    }, object : EntityDeleteOrUpdateAdapter<Nudge>() {
      // The id is both set and matched with the same value, so an update never changes a row's
      // key.
      protected override fun createQuery(): String =
          "UPDATE `Nudge` SET `id` = ?,`timeMillis` = ?,`doodle` = ?,`acknowledged` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Nudge) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timeMillis)
        val _tmp: String = __doodleConverter.fromDoodle(entity.doodle)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.acknowledged)
        // The fifth parameter fills the WHERE clause; for example, a Nudge with id 7 rewrites only
        // row 7.
        statement.bindLong(5, entity.id)
      }
    })
  }

  /**
   * Runs writable (isReadOnly false) and inside a transaction, so the insert attempt and any
   * fallback update happen together; the result is whatever upsertAndReturnId returns.
   */
  public override suspend fun save(nudge: Nudge): Long {
    val __rowId: Long = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfNudge.upsertAndReturnId(_connection, nudge)
    }
    return __rowId
  }

  public override suspend fun getAll(): List<Nudge> {
    // Newest first, since timeMillis sorts descending; acknowledged rows are included.
    val _sql: String = "SELECT * FROM nudge ORDER BY timeMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Throws if the result lacks the column, so a schema change fails here instead of yielding
        // a wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfDoodle: Int = getColumnIndexOrThrow(_stmt, "doodle")
        val _columnIndexOfAcknowledged: Int = getColumnIndexOrThrow(_stmt, "acknowledged")
        val _result: MutableList<Nudge> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: Nudge
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpDoodle: Doodle
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDoodle)
          _tmpDoodle = __doodleConverter.toDoodle(_tmp)
          val _tmpAcknowledged: Long
          _tmpAcknowledged = _stmt.getLong(_columnIndexOfAcknowledged)
          _item = Nudge(_tmpId,_tmpTimeMillis,_tmpDoodle,_tmpAcknowledged)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when mapping throws, for example on a doodle string the converter rejects, so
        // the statement is still closed.
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): Nudge? {
    val _sql: String = "SELECT * FROM nudge WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statement parameter indexes start at 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfDoodle: Int = getColumnIndexOrThrow(_stmt, "doodle")
        val _columnIndexOfAcknowledged: Int = getColumnIndexOrThrow(_stmt, "acknowledged")
        val _result: Nudge?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpDoodle: Doodle
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDoodle)
          _tmpDoodle = __doodleConverter.toDoodle(_tmp)
          val _tmpAcknowledged: Long
          _tmpAcknowledged = _stmt.getLong(_columnIndexOfAcknowledged)
          _result = Nudge(_tmpId,_tmpTimeMillis,_tmpDoodle,_tmpAcknowledged)
        } else {
          // A missing id gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllActive(): List<Nudge> {
    // Any negative acknowledged counts as active; for example, rows with -1 and -2 both appear
    // here, newest first.
    val _sql: String = "SELECT * FROM nudge WHERE acknowledged < 0 ORDER BY timeMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfDoodle: Int = getColumnIndexOrThrow(_stmt, "doodle")
        val _columnIndexOfAcknowledged: Int = getColumnIndexOrThrow(_stmt, "acknowledged")
        val _result: MutableList<Nudge> = mutableListOf()
        while (_stmt.step()) {
          val _item: Nudge
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpDoodle: Doodle
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDoodle)
          _tmpDoodle = __doodleConverter.toDoodle(_tmp)
          val _tmpAcknowledged: Long
          _tmpAcknowledged = _stmt.getLong(_columnIndexOfAcknowledged)
          _item = Nudge(_tmpId,_tmpTimeMillis,_tmpDoodle,_tmpAcknowledged)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getAllActive, this matches only acknowledged exactly -1 and sorts oldest first. With
   * now = 1000, a row at 1500 with acknowledged -2 shows up in getAllActive but not here.
   * performBlocking keeps the caller's thread waiting until the query finishes.
   */
  public override fun getFutureNudgesBlocking(now: Long): List<Nudge> {
    // Strictly greater, so a nudge due exactly at now is left out, as are acknowledged ones.
    val _sql: String = "SELECT * FROM nudge WHERE timeMillis > ? AND acknowledged = -1 ORDER BY timeMillis"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfDoodle: Int = getColumnIndexOrThrow(_stmt, "doodle")
        val _columnIndexOfAcknowledged: Int = getColumnIndexOrThrow(_stmt, "acknowledged")
        val _result: MutableList<Nudge> = mutableListOf()
        while (_stmt.step()) {
          val _item: Nudge
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpDoodle: Doodle
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDoodle)
          _tmpDoodle = __doodleConverter.toDoodle(_tmp)
          val _tmpAcknowledged: Long
          _tmpAcknowledged = _stmt.getLong(_columnIndexOfAcknowledged)
          _item = Nudge(_tmpId,_tmpTimeMillis,_tmpDoodle,_tmpAcknowledged)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty, because the doodle converter is constructed inside this class rather than supplied
     * from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
