/*
 * Implements a reusable SQLite query that stores its bound arguments in typed arrays and later
 * replays them onto a real program. Instances come from a shared pool keyed by capacity. acquire
 * reuses the smallest pooled statement large enough for the argument count, or allocates a new
 * one. The caller then binds values and passes the statement to bindTo. release returns it to the
 * pool, which is trimmed back when it grows. All pool access happens under the pool's own lock.
 */
package app.statement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
   /**
    * Keyed by capacity, so putting a statement replaces any pooled one of the same capacity. At
    * most one statement per capacity is kept.
    */
   static final TreeMap<Integer, PooledStatement> statementPool = new TreeMap<>();
   private volatile String sql;
   int bindCount;
   final int capacity;
   // Per index: 1 null, 2 long, 3 double, 4 string, 5 blob.
   private final int[] bindTypes;
   final long[] longValues;
   final double[] doubleValues;
   final String[] stringValues;
   final byte[][] blobValues;

   private PooledStatement(int capacity) {
      this.capacity = capacity;
      // Bind indexes start at 1, so each array has one extra slot, and bindTo never reads index 0.
      int size = capacity + 1;
      this.bindTypes = new int[size];
      this.longValues = new long[size];
      this.doubleValues = new double[size];
      this.stringValues = new String[size];
      this.blobValues = new byte[size][];
   }

   public static PooledStatement acquire(String sql, int argCount) {
      synchronized(statementPool) {
         // Picks the smallest capacity at least argCount. For example, with capacities 2 and 8
         // pooled, a request for 3 takes the 8 and removes it from the pool so no other caller
         // gets it.
         Map.Entry<Integer, PooledStatement> entry = statementPool.ceilingEntry(argCount);
         if (entry != null) {
            statementPool.remove(entry.getKey());
            PooledStatement statement = entry.getValue();
            statement.prepare(sql, argCount);
            return statement;
         }
      }

      // Allocated outside the lock, with a capacity of exactly argCount.
      PooledStatement statement = new PooledStatement(argCount);
      statement.prepare(sql, argCount);
      return statement;
   }

   // Once more than 15 are pooled, drops the largest ones until 10 remain.
   private static void trimPool() {
      if (statementPool.size() > 15) {
         // Example: with 16 pooled, 6 are removed starting from the highest capacity, leaving 10.
         int toRemove = statementPool.size() - 10;
         Iterator<Integer> iterator = statementPool.descendingKeySet().iterator();

         while(true) {
            int remaining = toRemove - 1;
            if (toRemove <= 0) {
               return;
            }

            iterator.next();
            iterator.remove();
            toRemove = remaining;
         }
      }
   }

   @Override
   public void bindTo(SupportSQLiteProgram program) {
      // Only indexes up to bindCount are replayed. A type of 0, meaning an index never bound on a
      // newly allocated statement, binds nothing.
      for(int index = 1; index <= this.bindCount; ++index) {
         int type = this.bindTypes[index];
         if (type != 1) {
            if (type != 2) {
               if (type != 3) {
                  if (type != 4) {
                     if (type == 5) {
                        program.bindBlob(index, this.blobValues[index]);
                     }
                  } else {
                     program.bindString(index, this.stringValues[index]);
                  }
               } else {
                  program.bindDouble(index, this.doubleValues[index]);
               }
            } else {
               program.bindLong(index, this.longValues[index]);
            }
         } else {
            program.bindNull(index);
         }
      }
   }

   /**
    * Does not reset earlier bindings, so a reused statement keeps the values from its last use
    * until they are rebound or cleared.
    */
   void prepare(String sql, int bindCount) {
      this.sql = sql;
      this.bindCount = bindCount;
   }

   public void release() {
      synchronized(statementPool) {
         // The statement must not be used after this call, since acquire may hand it to another
         // caller.
         statementPool.put(this.capacity, this);
         trimPool();
      }
   }

   /**
    * Does nothing. A statement goes back to the pool only through release.
    */
   @Override
   public void close() {
   }

   @Override
   public String getSql() {
      return this.sql;
   }

   @Override
   public int getArgCount() {
      return this.bindCount;
   }

   @Override
   public void clearBindings() {
      // Marks every slot as null, including unused ones. The stored values stay in the arrays but
      // are no longer replayed.
      Arrays.fill(this.bindTypes, 1);
   }

   @Override
   public void bindString(int index, String value) {
      this.bindTypes[index] = 4;
      this.stringValues[index] = value;
   }

   @Override
   public void bindLong(int index, long value) {
      this.bindTypes[index] = 2;
      this.longValues[index] = value;
   }

   @Override
   public void bindBlob(int index, byte[] value) {
      this.bindTypes[index] = 5;
      this.blobValues[index] = value;
   }

   @Override
   public void bindNull(int index) {
      this.bindTypes[index] = 1;
   }

   @Override
   public void bindDouble(int index, double value) {
      this.bindTypes[index] = 3;
      this.doubleValues[index] = value;
   }
}
