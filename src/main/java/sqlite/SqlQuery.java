package sqlite;

public interface SqlQuery {
   String getSql();

   void bindTo(SqlProgram program);
}
