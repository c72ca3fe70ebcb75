/*
 * Stores performance transactions and events in an embedded Derby database that opens a separate
 * database per calendar day. The constructor, or the first transaction or event seen, picks the
 * row class. It gathers the class's PerfField fields and builds the insert and delete SQL from
 * them. Queued rows are written in batches by outputWaitList: events first, then transactions,
 * whose filter flags decide whether the row is inserted, its events are deleted by parentId, or
 * both. getConnection moves to a new database when the day changes and drops the prepared
 * statements, so they are re-prepared and tables recreated on next use.
 */
package org.callabex.printer;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogFactory;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfLog;
import org.callabex.log.IPerfTransaction;
import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfTable;
import org.callabex.util.JDBCUtil;

public class DerbyPrinter
    extends AbstractPerfLogPrinter {

  /**
   * Connection settings are read once from the shared config when the class loads, so every
   * instance uses the same driver, base path and credentials.
   */
  private static String driver = config.getDerbyDriver();
  private static String path = config.getDerbyPath();
  private static String user = config.getDerbyUser();
  private static String password = config.getDerbyPassword();
  private Connection conn = null;
  /**
   * Day of the open connection as a YYYYMMDD integer from getConnDay; -1 means no connection has
   * been opened yet.
   */
  private int connDay = -1;
  private Class<?> classTransaction;
  private Class<?> classEvent;
  /**
   * PerfField fields in superclass-first order; the same list fixes both the column order in the
   * insert SQL and the parameter indexes used by addBatchParam.
   */
  private List<Field> fieldVecTransaction;
  private List<Field> fieldVecEvent;
  private String sqlInsertTransaction;
  private String sqlInsertEvent;
  private String sqlDeleteEvent;
  /**
   * These statements are nulled whenever the connection is replaced, and the output methods
   * prepare them again lazily on the next batch.
   */
  private PreparedStatement psInsertTransaction;
  private PreparedStatement psInsertEvent;
  private PreparedStatement psDeleteEvent;

  public DerbyPrinter(String logName) {
    super(logName);
    try {
      // If the log already names its transaction and event classes, the SQL and statements are
      // built here, which also creates missing tables; otherwise startTransaction and
      // eventPerformed learn the classes from the first object they see.
      IPerfLog logInstance = PerfLogFactory.getPerfLog(logName);

      Connection conn = getConnection();
      this.classTransaction = logInstance.getTransactionClass();
      if (this.classTransaction != null) {
        this.fieldVecTransaction = getFieldList(this.classTransaction);
        this.sqlInsertTransaction = this.getSqlInsertTransaction();
        this.psInsertTransaction = this.getPreparedStatement(this.
            classTransaction, conn, this.sqlInsertTransaction);
      }

      this.classEvent = logInstance.getEventClass();
      if (this.classEvent != null) {
        this.fieldVecEvent = this.getFieldList(this.classEvent);
        this.sqlInsertEvent = this.getSqlInsertEvent();
        this.sqlDeleteEvent = this.getSqlDeleteEvent();
        this.psInsertEvent = this.getPreparedStatement(this.classEvent, conn,
            this.sqlInsertEvent);
        // The delete statement is prepared straight on the connection because it targets the event
        // table, which getPreparedStatement has just ensured exists.
        this.psDeleteEvent = conn.prepareStatement(this.sqlDeleteEvent);
      }

    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
  }

  public void close() {
    super.close();
    try {
      // Statements are dropped before the connection is closed so nothing keeps a reference into
      // the closed connection.
      this.psInsertTransaction = null;
      this.psInsertEvent = null;
      this.psDeleteEvent = null;

      if (this.conn != null) {
        this.conn.close();
      }
    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
  }

  public void startTransaction(IPerfTransaction transaction) {
    // Only the first transaction fixes the class and SQL; later transactions are assumed to share
    // that class, because the field list and SQL are never rebuilt.
    if (this.classTransaction == null) {
      this.classTransaction = transaction.getClass();
      this.fieldVecTransaction = this.getFieldList(this.classTransaction);
      this.sqlInsertTransaction = this.getSqlInsertTransaction();
    }
  }

  public void endTransaction(IPerfTransaction transaction) {
    // Once the inherited queue holds vec_threshold entries, further transactions are dropped
    // rather than queued.
    if (this.vecTransaction.size() < vec_threshold) {
      this.vecTransaction.add((AbstractPerfTransaction) transaction);
    }
  }

  public void eventPerformed(IPerfEvent event) {
    if (this.classEvent == null) {
      this.classEvent = event.getClass();
      this.fieldVecEvent = this.getFieldList(this.classEvent);
      this.sqlInsertEvent = this.getSqlInsertEvent();
      this.sqlDeleteEvent = this.getSqlDeleteEvent();
    }
    // Events follow the same limit as transactions: beyond vec_threshold they are discarded.
    if (vecEvent.size() < vec_threshold) {
      this.vecEvent.add((AbstractPerfEvent) event);
    }
  }

  protected void outputWaitList(List<AbstractPerfTransaction> listT,
                                List<AbstractPerfEvent> listE) {
    // Fetching the connection first lets a day change or a failed probe replace it before any
    // batch is prepared against it.
    Connection connection = this.getConnection();
    try {
      // Events are inserted before transactions so that the delete-by-parentId batch run in
      // outputTransaction can remove events written in this same cycle.
      this.outputEvent(connection, listE);
      this.outputTransaction(connection, listT);
    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
  }

  private String getSqlDeleteEvent() {
    StringBuffer sb = new StringBuffer("delete from ");
    String table = this.classEvent.getSimpleName();
    sb.append(table);
    // Events are linked to their transaction through the parentId column, which
    // addBatchDeleteEvent binds to the transaction id.
    sb.append(" where parentId = ?");
    return sb.toString();
  }

  /**
   * Builds the column list and placeholder list in one pass; for fields a, b, c on class E it
   * yields insert into E (a, b, c) values (?, ?, ?).
   */
  private String getSqlInsertEvent() {
    StringBuffer sbStart = new StringBuffer("insert into ");
    StringBuffer sbEnd = new StringBuffer(" values (");

    String table = this.classEvent.getSimpleName();
    sbStart.append(table);
    sbStart.append(" (");

    int size = this.fieldVecEvent.size();

    Field field;
    for (int i = 0; i < size; i++) {
      field = this.fieldVecEvent.get(i);
      sbStart.append(field.getName());
      sbEnd.append("?");
      if (i < (size - 1)) {
        sbStart.append(", ");
        sbEnd.append(", ");
      }
    }
    sbStart.append(")");
    sbEnd.append(")");

    return sbStart.append(sbEnd).toString();
  }

  /**
   * Same construction as getSqlInsertEvent, using the transaction class and its field list.
   */
  private String getSqlInsertTransaction() {
    StringBuffer sbStart = new StringBuffer("insert into ");
    StringBuffer sbEnd = new StringBuffer(" values (");

    String table = this.classTransaction.getSimpleName();
    sbStart.append(table);
    sbStart.append(" (");

    int size = this.fieldVecTransaction.size();

    Field field;
    for (int i = 0; i < size; i++) {
      field = fieldVecTransaction.get(i);
      sbStart.append(field.getName());
      sbEnd.append("?");
      if (i < (size - 1)) {
        sbStart.append(", ");
        sbEnd.append(", ");
      }
    }
    sbStart.append(")");
    sbEnd.append(")");

    return sbStart.append(sbEnd).toString();
  }

  private void outputTransaction(Connection conn,
                                 List<AbstractPerfTransaction> listT) throws
      Exception {

    // A null statement means either a fresh connection or no transaction class known yet; in the
    // latter case there is nothing to write and the batch is skipped.
    if (this.psInsertTransaction == null) {
      if (this.classTransaction == null) {
        return;
      }
      this.psInsertTransaction = this.getPreparedStatement(this.classTransaction,
          conn, this.sqlInsertTransaction);
    }

    int size = listT.size();
    for (int i = 0; i < size; i++) {
      AbstractPerfTransaction apt = listT.get(i);

      // Three filter outcomes: unfiltered or filtered-and-output rows are inserted in full;
      // filtered rows marked isOutputSimply are inserted but their events are deleted; filtered
      // rows with neither flag only have their events deleted.
      if (apt.isFilter == false ||
          (apt.isFilter == true && apt.isOutput == true)) {
        addBatchParam(apt, this.psInsertTransaction, this.fieldVecTransaction);
      }
      else if (apt.isFilter == true && apt.isOutput == false &&
               apt.isOutputSimply == true) {
        addBatchParam(apt, this.psInsertTransaction, this.fieldVecTransaction);
        addBatchDeleteEvent(apt.id);
      }
      else if (apt.isFilter == true && apt.isOutput == false &&
               apt.isOutputSimply == false) {
        addBatchDeleteEvent(apt.id);
      }
    }

    // The delete batch runs after the insert batch, and only if a delete statement exists, which
    // requires a known event class.
    this.psInsertTransaction.executeBatch();
    if (this.psDeleteEvent != null) {
      this.psDeleteEvent.executeBatch();
    }
  }

  private void addBatchDeleteEvent(String transactId) throws Exception {
    if (this.psDeleteEvent == null) {
      if (this.classEvent == null) {
        return;
      }
      // Uses the instance connection, the same one outputWaitList obtained from getConnection.
      this.psDeleteEvent = this.conn.prepareStatement(this.sqlDeleteEvent);
    }
    this.psDeleteEvent.setString(1, transactId);
    this.psDeleteEvent.addBatch();
  }

  private void outputEvent(Connection conn, List<AbstractPerfEvent> listE) throws
      Exception {
    if (this.psInsertEvent == null) {
      if (this.classEvent == null) {
        return;            
      }
      this.psInsertEvent = this.getPreparedStatement(this.classEvent, conn,
          this.sqlInsertEvent);         
    }

    int size = listE.size();
    for (int i = 0; i < size; i++) {
      Object item = listE.get(i);
      this.addBatchParam(item, this.psInsertEvent, this.fieldVecEvent);
    }

    this.psInsertEvent.executeBatch();
  }

  /**
   * Binds each field of item to parameter j + 1 in field-list order, choosing the SQL type from
   * the PerfField type string, then adds one row to the batch.
   */
  private void addBatchParam(Object item, PreparedStatement ps,
                             List<Field> fieldVec) throws Exception {

    for (int j = 0; j < fieldVec.size(); j++) {
      Field field = fieldVec.get(j);
      Object value = field.get(item);
      PerfField perfField = field.getAnnotation(PerfField.class);
      String type = perfField.type();
      // Null values need an explicit SQL type for setNull, taken from the prefix of the declared
      // column type.
      if (value == null) {
        if (type.startsWith("VARCHAR")) {
          ps.setNull(j + 1, java.sql.Types.VARCHAR);
        }
        else if (type.startsWith("INTEGER")) {
          ps.setNull(j + 1, java.sql.Types.INTEGER);
        }
        else if (type.startsWith("BIGINT")) {
          ps.setNull(j + 1, java.sql.Types.BIGINT);
        }
        else if (type.startsWith("TIMESTAMP")) {
          ps.setNull(j + 1, java.sql.Types.TIMESTAMP);
        }
        else if (type.startsWith("CLOB")) {
          ps.setNull(j + 1, java.sql.Types.CLOB);
        }
      }
      else {
        if (type.startsWith("VARCHAR")) {

          String tmpStr = value.toString();
          // The length is read from between the parentheses of the type, so with VARCHAR(5) the
          // value abcdefg is cut to abcde before binding.
          String lenStr = type.substring(type.indexOf("(") + 1,
                                         type.indexOf(")"));
          int len = Integer.parseInt(lenStr);
          tmpStr = (tmpStr.length() <= len) ? tmpStr : tmpStr.substring(0, len);
          ps.setString(j + 1, tmpStr);
        }
        else if (type.startsWith("CLOB")) {
          // CLOB values are bound as strings without any length limit.
          ps.setString(j + 1, value.toString());
        }
        else {
          ps.setObject(j + 1, value);
        }
      }
    }

    ps.addBatch();
  }

  /**
   * Ensures the table for itemClass exists before preparing sql against it, then returns the
   * prepared statement.
   */
  private PreparedStatement getPreparedStatement(Class<?> itemClass,
                                                 Connection conn,
                                                 String sql) throws Exception {
    PreparedStatement ps = null;
    PreparedStatement tmpPS = null;
    Statement tmpSt = null;
    ResultSet tmpRS = null;
    try {
      tmpPS = conn.prepareStatement(
          "select 1 from sys.systables where tablename=?");
      // The catalog lookup uses the upper-cased simple class name because Derby stores unquoted
      // identifiers in upper case.
      tmpPS.setString(1, itemClass.getSimpleName().toUpperCase());
      tmpRS = tmpPS.executeQuery();

      if (!tmpRS.next()) {
        tmpSt = conn.createStatement();
        createTable(tmpSt, itemClass);
        createIndex(tmpSt, itemClass);
      }

    }
    catch (Exception ex) {
      // A failed lookup or create is only logged; the finally block still prepares the statement,
      // so any failure surfaces there.
      PerfExceptionLogger.error(ex);
    }
    finally {
      JDBCUtil.clearJDBC(tmpRS, tmpPS);
      JDBCUtil.clearJDBC(tmpSt);
      ps = conn.prepareStatement(sql);
    }

    return ps;
  }

  /**
   * Adds the optional primary key and secondary indexes declared in the class's PerfTable
   * annotation; classes without the annotation get neither.
   */
  private void createIndex(Statement st, Class<?> itemClass) throws Exception {
    PerfTable perfTable = itemClass.getAnnotation(PerfTable.class);
    if (perfTable == null) {
      return;
    }

    String className = itemClass.getSimpleName();

    String pkStr = perfTable.pk();
    if (!(pkStr == null || pkStr.trim().equals(""))) {

      StringBuffer sb = new StringBuffer("alter table ");
      sb.append(className);
      sb.append(" ADD CONSTRAINT PK_");
      sb.append(className);
      sb.append(" PRIMARY KEY (");
      sb.append(pkStr);
      sb.append(")");

      st.execute(sb.toString());
    }

    // Index definitions are separated by semicolons and numbered from 1; for class T with a;b,c
    // this creates IX_T_1 on (a) and IX_T_2 on (b,c).
    String indexStr = perfTable.indexVec();
    if (!(indexStr == null || indexStr.trim().equals(""))) {
      StringTokenizer token = new StringTokenizer(indexStr, ";");
      int indexNum = 1;
      while (token.hasMoreTokens()) {
        StringBuffer sb = new StringBuffer("create index IX_");
        sb.append(className);
        sb.append("_");
        sb.append(indexNum++);
        sb.append(" on ");
        sb.append(className);
        sb.append(" (");
        sb.append(token.nextToken());
        sb.append(") ");
        st.execute(sb.toString());
      }
    }
  }

  /**
   * Each column takes its name from the field and its SQL type verbatim from the PerfField type,
   * such as VARCHAR(5) or BIGINT.
   */
  private void createTable(Statement st, Class<?> itemClass) throws Exception {
    StringBuffer sb = new StringBuffer("create table ");
    sb.append(itemClass.getSimpleName());
    sb.append(" (");

    List<Field> fieldList = this.getFieldList(itemClass);

    int size = fieldList.size();
    for (int i = 0; i < size; i++) {
      Field field = fieldList.get(i);
      sb.append("\n");
      sb.append(field.getName());
      sb.append(" ");
      PerfField perfField = field.getAnnotation(PerfField.class);
      sb.append(perfField.type());
      sb.append(" ");
      if (i < size - 1) {
        sb.append(",");
      }
    }
    sb.append("\n )");

    st.execute(sb.toString());
  }

  private List<Field> getFieldList(Class<?> itemClass) {
    List<Field> fieldList = new ArrayList<Field> ();
    makeFieldList(itemClass, fieldList);
    return fieldList;

  }

  /**
   * Recurses to the top of the hierarchy before adding this class's fields, so inherited columns
   * come before subclass columns; fields without PerfField are skipped.
   */
  private void makeFieldList(Class<?> itemClass, List<Field> list) {
    Class<?> superClass = itemClass.getSuperclass();
    if (superClass != null) {
      makeFieldList(superClass, list);
    }

    Field[] fieldVec = itemClass.getDeclaredFields();
    PerfField perfField;
    for (int i = 0; i < fieldVec.length; i++) {
      perfField = fieldVec[i].getAnnotation(PerfField.class);
      if (perfField != null) {
        list.add(fieldVec[i]);
      }
    }
  }

  private Connection getConnection() {
    try {
      String version = config.getVersion();

      // The YYYYMMDD value is reformatted as YYYY-MM-DD and combined with the config version to
      // give one database directory per day; create=true makes Derby create it on first use.
      int tmpConnDay = this.getConnDay();
      String tmpStr = Integer.toString(tmpConnDay);
      tmpStr = tmpStr.substring(0, 4) + "-" + tmpStr.substring(4, 6) + "-" +
               tmpStr.substring(6);
      String urlNew = path + "/" + tmpStr + "." + version +
          ";create=true";

      String urlOld = "";
      if (this.conn != null) {
        tmpStr = Integer.toString(this.connDay);
        tmpStr = tmpStr.substring(0, 4) + "-" + tmpStr.substring(4, 6) + "-" +
            tmpStr.substring(6);
        // The shutdown=true URL names the previous day's database so it can be shut down once it
        // is left.
        urlOld = path + "/" +
            tmpStr + "." + version + ";shutdown=true";
      }

      Properties prop = new Properties();
      prop.put("user", user);
      prop.put("password", password);

      if (this.conn == null) {
        // create connect
        Class.forName(driver);
        this.conn = DriverManager.getConnection(urlNew, prop);
        this.connDay = tmpConnDay;
      }
      else { // existing connect
        if (tmpConnDay != this.connDay) {
          try {
            // shutdown old connect
            this.psInsertTransaction = null;
            this.psInsertEvent = null;
            this.psDeleteEvent = null;
            this.conn.close();
            // Connecting with a shutdown URL tells Derby to shut down that database; the finally
            // block opens the new day's database whatever that call does.
            DriverManager.getConnection(urlOld, prop);
          }
          finally { // create new connect
            this.conn = DriverManager.getConnection(urlNew, prop);
            this.connDay = tmpConnDay;
          }
        }
        else {
          Statement state = null;
          ResultSet rs = null;
          boolean connValid = false;
          try {
            state = this.conn.createStatement();
            // Same-day connections are checked with a trivial query against SYSIBM.SYSDUMMY1; any
            // exception or an empty result marks the connection invalid.
            rs = state.executeQuery("select 1 FROM SYSIBM.SYSDUMMY1");
            if (rs.next()) {
              connValid = true;
            }
          }
          catch (Exception e) {
            connValid = false;
          }
          finally {
            if (connValid) {
              JDBCUtil.clearJDBC(rs, state);
            }
            else {
              try {
                // shutdown old connect
                this.psInsertTransaction = null;
                this.psInsertEvent = null;
                this.psDeleteEvent = null;
                this.conn.close();
              }
              finally { // create new connect
                // A failed check reconnects to the same day's URL, and the statements nulled above
                // are re-prepared on the next output.
                this.conn = DriverManager.getConnection(urlNew, prop);
                this.connDay = tmpConnDay;
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
    // Errors are only logged, so the caller may receive the previous connection or null.
    return this.conn;
  }

  private int getConnDay() {
    Calendar calendar = Calendar.getInstance();
    // Packs the local date as year * 10000 + month * 100 + day; Calendar months start at 0, hence
    // the + 1, so month 3 day 7 ends in 0307.
    return calendar.get(Calendar.YEAR) * 10000 +
        (calendar.get(Calendar.MONTH) + 1) * 100 +
        calendar.get(Calendar.DAY_OF_MONTH);
  }

}
