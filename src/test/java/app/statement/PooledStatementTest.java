/*
 * Tests PooledStatement's static pool. acquire reuses a released statement with enough room,
 * bindTo replays stored bindings onto a SupportSQLiteProgram, and release trims the pool once it
 * grows too large.
 */
package app.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import androidx.sqlite.db.SupportSQLiteProgram;

public class PooledStatementTest {

  @Before
  public void emptyPool() {
    // The pool is static, so without clearing it, statements released by an earlier test would be
    // reused here.
    PooledStatement.statementPool.clear();
  }

  @Test
  public void acquireReusesAPooledStatementBigEnough() {
    PooledStatement small = PooledStatement.acquire("SELECT 1", 1);
    PooledStatement big = PooledStatement.acquire("SELECT 3", 3);
    small.release();
    big.release();
    // A request for 2 arguments can't use the size-1 statement. It takes the size-3 one, the only
    // pooled statement with room for 2, and gets the new SQL.
    PooledStatement reused = PooledStatement.acquire("SELECT ?, ?", 2);
    assertSame(big, reused);
    assertEquals("SELECT ?, ?", reused.getSql());
    // Only the size-1 statement is left in the pool, too small for 4, so a new statement is made.
    assertNotSame(small, PooledStatement.acquire("SELECT 4", 4));
  }

  @Test
  public void bindToCopiesEachBoundType() {
    byte[] blob = {1, 2};
    PooledStatement statement = PooledStatement.acquire("INSERT", 5);
    statement.bindNull(1);
    statement.bindLong(2, 7L);
    statement.bindDouble(3, 1.5);
    statement.bindString(4, "kim");
    statement.bindBlob(5, blob);
    List<String> bound = new ArrayList<>();
    statement.bindTo(new SupportSQLiteProgram() {
      @Override public void bindNull(int index) { bound.add(index + " null"); }
      @Override public void bindLong(int index, long value) { bound.add(index + " " + value); }
      @Override public void bindDouble(int index, double value) { bound.add(index + " " + value); }
      @Override public void bindString(int index, String value) { bound.add(index + " " + value); }
      // The blob is compared by identity: the same array is expected to pass through, not a copy.
      @Override public void bindBlob(int index, byte[] value) { bound.add(index + " " + (value == blob)); }
      @Override public void clearBindings() { }
      @Override public void close() { }
    });
    // Indexes are 1-based, as in SQLite, and each value arrives through the typed call that
    // matches it.
    assertEquals(List.of("1 null", "2 7", "3 1.5", "4 kim", "5 true"), bound);
  }

  @Test
  public void releasePastFifteenKeepsTheTenSmallest() {
    List<PooledStatement> statements = new ArrayList<>();
    // Statements of sizes 1 to 16 are released in order. The sixteenth release takes the pool past
    // 15, and only keys 1 to 10 should remain, so trimming drops the largest statements.
    for (int size = 1; size <= 16; size++) {
      statements.add(PooledStatement.acquire("SELECT", size));
    }
    statements.forEach(PooledStatement::release);
    Set<Integer> kept = new TreeSet<>();
    for (int size = 1; size <= 10; size++) {
      kept.add(size);
    }
    assertEquals(kept, PooledStatement.statementPool.keySet());
  }
}
