/*
 * Writes buffered performance transactions and events to a JDBC database, reading the fields
 * marked with PerfField through reflection. The constructor reads connection settings under this
 * printer's name and opens a connection. It then records an ImportLog row for this creator and
 * host, and for each known row class it makes sure a table named after the class exists before
 * preparing its insert statement. startTransaction, endTransaction and eventPerformed fill the
 * inherited buffers, and outputWaitList writes the given lists in batches: events first, then
 * transactions together with queued event deletions. Subclasses supply the database type mapping
 * and the query used to test the cached connection.
 */
package org.callabex.printer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogFactory;
import org.callabex.importer.ImportLog;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfLog;
import org.callabex.log.IPerfTransaction;
import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfTable;
import org.callabex.util.JDBCUtil;

public abstract class DBPrinter extends AbstractPerfLogPrinter {
    
    /**
     * Connection settings, read once in the constructor from the configuration under this
     * printer's name and reused by getConnection each time it reconnects.
     */
    protected String driver; 
    protected String jdbcUrl;
    protected String user;
    protected String password;
    /**
     * creator and ip, together with the log name, form the lookup key for the ImportLog row;
     * creator falls back to "unknown" when not configured.
     */
    protected String creator;
    protected String ip;
    
    /**
     * Single cached connection; getConnection opens it on first use and replaces it when the test
     * query fails.
     */
    protected Connection conn = null;
    /**
     * Import marker; once its id is found or inserted, endTransaction copies it into each buffered
     * transaction's parentId.
     */
    protected ImportLog importLog = new ImportLog();

    /**
     * Row classes whose simple names are used as table names; set from the log instance in the
     * constructor, or from the first transaction or event seen if still null.
     */
    protected Class<?> classTransaction;
    protected Class<?> classEvent;
    
    /**
     * PerfField fields in superclass-first order; this one order fixes both the column list in the
     * insert SQL and the parameter indexes in addBatchParam, so both must come from the same list.
     */
    protected List<Field> fieldVecTransaction;
    protected List<Field> fieldVecEvent;
    
    protected String sqlInsertTransaction;
    protected String sqlInsertEvent;
    protected String sqlDeleteEvent;
    
    /**
     * Cleared whenever the connection is closed or replaced; outputTransaction, outputEvent and
     * addBatchDeleteEvent prepare them again when they find them null.
     */
    protected PreparedStatement psInsertTransaction;
    protected PreparedStatement psInsertEvent;
    protected PreparedStatement psDeleteEvent;
    
    /**
     * Fills fieldTypeMap, which createTable reads to rename the leading type word; called in the
     * constructor before any table can be created.
     */
    abstract protected void initFieldTypeMap();
    /**
     * Query that must return at least one row on a live connection; getConnection treats no row or
     * an exception as a dead connection.
     */
    abstract protected String getTestConnSql();
    
    /**
     * Keyed by the type word before any space or parenthesis, such as VARCHAR; an entry with a
     * blank value is ignored.
     */
    protected Map<String, String> fieldTypeMap = new HashMap<String, String>();
    
    /**
     * Any setup failure is logged and swallowed, leaving later fields null; startTransaction,
     * eventPerformed and the output methods fill some of them in lazily.
     */
    public DBPrinter(String logName) {
        super(logName);
        
        try {
            driver = config.getDBDriver(getName());
            jdbcUrl = config.getDBUrl(getName());
            user = config.getDBUser(getName());
            password = config.getDBPassword(getName());
            creator = config.getDBCreator(getName()); //获取当前印记创建人
            if (creator == null) creator = "unknown";
            ip = InetAddress.getLocalHost().getHostAddress();
            // Must run before getPreparedStatement below, because createTable reads fieldTypeMap.
            initFieldTypeMap(); //初始化数据库数据类型字典表
            
            IPerfLog logInstance = PerfLogFactory.getPerfLog(logName);
            // If the factory has no log under this name, the configured class is instantiated
            // through its no-argument constructor, only to ask it for its row classes.
            if (logInstance == null) {
                String className = config.getClassByName(logName);
                @SuppressWarnings("rawtypes")
                Class tmpClass = Class.forName(className);
                logInstance = (IPerfLog)tmpClass.newInstance();
            }
            // getConnection stores the connection in the conn field and returns that field, so
            // this local and the field refer to the same object here.
            Connection conn = getConnection();
            
            // The import marker is prepared before the row tables, so its id can be copied into
            // transactions from the first endTransaction on.
            initImportLog(conn);
            
            classTransaction = logInstance.getTransactionClass();
            if (classTransaction != null) {
                fieldVecTransaction = getFieldList(classTransaction);
                sqlInsertTransaction = getSqlInsertTransaction();
                this.psInsertTransaction = getPreparedStatement(classTransaction, conn, sqlInsertTransaction);
            }
            
            classEvent = logInstance.getEventClass();
            if (classEvent != null) {
                fieldVecEvent = getFieldList(classEvent);
                sqlInsertEvent = getSqlInsertEvent();
                sqlDeleteEvent = getSqlDeleteEvent();
                this.psInsertEvent = getPreparedStatement(classEvent, conn, sqlInsertEvent);
                // Prepared directly, because getPreparedStatement has just made sure the event
                // table exists.
                this.psDeleteEvent = conn.prepareStatement(sqlDeleteEvent);
            }
        } catch (Exception ex) {
            PerfExceptionLogger.error(ex);
        }
    }

    /**
     * Fills the in-memory marker and creates the ImportLog table and its indexes if a probe fails.
     * It then reuses the id of a row matching log name, creator and host, or inserts a new row;
     * errors are logged, not thrown.
     */
    private void initImportLog(final Connection conn) {
        importLog.createTime = new Timestamp(System.currentTimeMillis());
        importLog.creator = creator;
        importLog.importTime = importLog.createTime;
        importLog.logName = this.getName();
        importLog.path = ip;
        
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        Statement st1 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        
        try {
            try {
                // The where 1=0 probe returns no rows and only checks that the table exists; any
                // exception is taken to mean it does not.
                ps1 = conn.prepareStatement("select 1 from ImportLog where 1=0");
                rs1 = ps1.executeQuery();
            } catch ( Exception ex ) {
                st1 = conn.createStatement(); //如果印记表不存在，则创建印记表
                createTable(st1, importLog.getClass()); //创建数据表
                createIndex(st1, importLog.getClass()); //创建索引
            }

            ps2 = conn.prepareStatement("select id from ImportLog where logName=? and creator=? and path=?"); //查询是否已经导入过
            ps2.setString(1, this.getName()); //日志名
            ps2.setString(2, creator); //创建人
            ps2.setString(3, ip); //路径
            rs2 = ps2.executeQuery();
            
            // Only the first matching row is read, so if there are duplicates the id comes from
            // whichever row the database returns first.
            if ( rs2.next() ) { //如果存在导入标记，则获取相应的id，否则插入一条新记录
                importLog.id = rs2.getString("id");
            } else { //如果未找到导入标记，则创建标记
                ps3 = conn.prepareStatement("insert into ImportLog (id, logName, creator, createTime, importTime, path) values (?, ?, ?, ?, ?, ?)");
                // Binds whatever importLog.id already holds; this method assigns no new id before
                // inserting.
                ps3.setString(1, importLog.id);                
                ps3.setString(2, importLog.logName);                
                ps3.setString(3, importLog.creator);                
                ps3.setTimestamp(4, importLog.createTime);                
                ps3.setTimestamp(5, importLog.importTime);                
                ps3.setString(6, importLog.path);
                ps3.executeUpdate();
            }
        } catch ( Exception ex ) {
            PerfExceptionLogger.error(ex);
        } finally {
            // Resources from branches that were not taken are still null when passed here.
            JDBCUtil.clearJDBC(rs1, ps1);
            JDBCUtil.clearJDBC(st1);
            JDBCUtil.clearJDBC(rs2, ps2);
            JDBCUtil.clearJDBC(ps3);
        }
    }

    @Override
    public void close() {
        // conn is not reset to null, so a later getConnection call finds the closed connection
        // through its test query and opens a new one.
        super.close();
        
        try {
            psInsertTransaction = null;
            psInsertEvent = null;
            psDeleteEvent = null;
            if (conn != null) conn.close();
        } catch (Exception ex) {
            PerfExceptionLogger.error(ex);
        }
    }

    /**
     * Only learns the transaction class and its SQL; the insert statement itself is prepared
     * later, in outputTransaction.
     */
    public void startTransaction(IPerfTransaction transaction) {
        if (classTransaction == null) {
            classTransaction = transaction.getClass();
            fieldVecTransaction = getFieldList(classTransaction);
            sqlInsertTransaction = getSqlInsertTransaction();
        }
    }

    public void endTransaction(IPerfTransaction transaction) {
        // Once vec_threshold transactions are buffered, further ones are dropped without notice;
        // each must be an AbstractPerfTransaction or the cast throws.
        if ( vecTransaction.size() < vec_threshold ) {
            AbstractPerfTransaction apt = (AbstractPerfTransaction)transaction;
            //把导入标记ID添加到事务对象
            if ( this.importLog != null && this.importLog.id != null ) { 
                // Links the transaction to this import's marker row; parentId is left as it was
                // when no marker id is known.
                apt.parentId = this.importLog.id;
            }
            vecTransaction.add( apt );
        }
    }

    public void eventPerformed(IPerfEvent event) {
        // When no event class came from the log instance, the first event seen fixes the event
        // class and both SQL strings.
        if (classEvent == null) {
            classEvent = event.getClass();
            fieldVecEvent = getFieldList(classEvent);
            sqlInsertEvent = getSqlInsertEvent();
            sqlDeleteEvent = getSqlDeleteEvent();
        }
        
        // Events past vec_threshold buffered entries are dropped without notice, as for
        // transactions.
        if ( vecEvent.size() < vec_threshold ) {
            vecEvent.add( (AbstractPerfEvent)event );
        }
    }

    @Override
    protected void outputWaitList(List<AbstractPerfTransaction> listT, List<AbstractPerfEvent> listE) {
        // Events are inserted before transactions are processed, so a delete queued for a filtered
        // transaction also removes rows written in this same call whose parentId matches. An
        // exception while writing events is logged and skips the transaction step.
        Connection connection = getConnection();
        
        try {
            this.outputEvent(connection, listE);

            this.outputTransaction(connection, listT);
        } catch( Exception ex ) {
            PerfExceptionLogger.error(ex);
        }
    }

    /**
     * Example: event class Foo gives delete from Foo where parentId = ?, so the event table needs
     * a parentId column.
     */
    private String getSqlDeleteEvent() {
        StringBuffer sb = new StringBuffer("delete from ");
        String table = classEvent.getSimpleName();
        sb.append( table );
        sb.append(" where parentId = ?");
        return sb.toString();
    }

    /**
     * Example: class Foo with annotated fields a and b gives insert into Foo (a, b) values (?, ?);
     * with no annotated fields the result is insert into Foo () values ().
     */
    private String getSqlInsertEvent() {
        StringBuffer sbStart = new StringBuffer("insert into ");
        StringBuffer sbEnd = new StringBuffer(" values (");
        
        String table = classEvent.getSimpleName();
        sbStart.append(table).append(" (");

        int size = fieldVecEvent.size();
        for(int i=0; i<size; i++) {
            Field field = fieldVecEvent.get(i);
            sbStart.append( field.getName() );
            sbEnd.append("?");
            if ( i < size-1 ) {
                sbStart.append(", ");
                sbEnd.append(", ");
            }
        }
        sbStart.append(")");
        sbEnd.append(")");
        return sbStart.append(sbEnd).toString();
    }

    /**
     * Same construction as getSqlInsertEvent, but over the transaction class and its field list.
     */
    private String getSqlInsertTransaction() {
        StringBuffer sbStart = new StringBuffer("insert into ");
        StringBuffer sbEnd = new StringBuffer(" values (");
        
        String table = classTransaction.getSimpleName();
        sbStart.append( table ).append(" (");
        int size = fieldVecTransaction.size();
        for(int i=0; i<size; i++) {
            Field field = fieldVecTransaction.get(i);
            sbStart.append( field.getName() );
            sbEnd.append("?");
            if ( i < size-1 ) {
                sbStart.append(", ");
                sbEnd.append(", ");
            }
        }
        sbStart.append(")");
        sbEnd.append(")");
        return sbStart.append(sbEnd).toString();
    }

    private void outputTransaction(final Connection conn, final List<AbstractPerfTransaction> listT) throws Exception {
        // Re-prepared after a reconnect has cleared it, creating the table if missing; nothing is
        // written when no transaction class is known.
        if ( this.psInsertTransaction == null ) {
            if ( this.classTransaction == null ) return;
            this.psInsertTransaction = this.getPreparedStatement(this.classTransaction, conn, this.sqlInsertTransaction);
        }

        int size = listT.size();
        for(int i=0; i<size; i++){
            AbstractPerfTransaction apt = listT.get(i);
            // The condition reduces to isFilter && !isOutput: such transactions go through the
            // cleanup branches, and every other transaction is inserted in full.
            if ( apt.isFilter && (!apt.isFilter || !apt.isOutput) ) {
                // Filtered, not output and isOutputSimply set: the row is still inserted, and
                // events with this id as parentId are queued for deletion.
                if ( apt.isFilter && !apt.isOutput && apt.isOutputSimply ) {//上一次简单输出的
                    this.addBatchParam(apt, this.psInsertTransaction, fieldVecTransaction);
                    this.addBatchDeleteEvent(apt.id);
                } else if ( apt.isFilter && !apt.isOutput && !apt.isOutputSimply ) {//上一次有详细输出的
                    // Filtered, not output and isOutputSimply clear: no row is inserted; only the
                    // deletion of its events is queued.
                    this.addBatchDeleteEvent(apt.id);
                }
            } else { //未被过滤或需要输出的事务，直接插入
                this.addBatchParam(apt, this.psInsertTransaction, fieldVecTransaction);
            }
        }
        
        // Runs even when nothing was added; queued deletes execute only after the transaction
        // inserts.
        this.psInsertTransaction.executeBatch();
        if ( this.psDeleteEvent != null ) {
            this.psDeleteEvent.executeBatch();
        }
    }

    /**
     * Prepares on the conn field rather than on the connection passed to the output methods;
     * outputWaitList gets both from getConnection. Returns without queuing when no event class is
     * known.
     */
    private void addBatchDeleteEvent(String transactId) throws Exception {
        if ( this.psDeleteEvent == null ) {
            if ( this.classEvent == null ) return;
            this.psDeleteEvent = this.conn.prepareStatement(this.sqlDeleteEvent);
        }
        this.psDeleteEvent.setString(1, transactId);
        this.psDeleteEvent.addBatch();
    }

    /**
     * Returns without writing when no event class is known; each event in the list is bound with
     * fieldVecEvent.
     */
    private void outputEvent(final Connection conn, final List<AbstractPerfEvent> listE) throws Exception {
        if ( this.psInsertEvent == null ) {
            if ( this.classEvent == null ) return;
            this.psInsertEvent = this.getPreparedStatement(this.classEvent, conn, this.sqlInsertEvent);
        }

        int size = listE.size();
        for(int i=0; i<size; i++) {
            Object item = listE.get(i);
            addBatchParam(item, psInsertEvent, fieldVecEvent);
        }
        psInsertEvent.executeBatch();
    }

    /**
     * Binds each field of item to parameter j+1 in fieldVec order, then adds one batch row; the
     * type text comes from PerfField, so each field in fieldVec must carry that annotation.
     */
    private void addBatchParam(final Object item, 
                               final PreparedStatement ps, 
                               final List<Field> fieldVec) throws Exception {
        
        for(int j=0; j<fieldVec.size(); j++) {
            Field field = fieldVec.get(j);
            Object value = field.get(item);
            PerfField perfField = field.getAnnotation(PerfField.class);
            String type = perfField.type();
            
            // Null gets a typed setNull only for these five type prefixes; for a null of any other
            // type no parameter is set in this step.
            if ( value == null ) {
                if ( type.startsWith("VARCHAR") ) {
                    ps.setNull(j+1, Types.VARCHAR);
                }
                else if ( type.startsWith("INTEGER") ) {
                    ps.setNull(j+1, Types.INTEGER);
                }
                else if ( type.startsWith("BIGINT") ) {
                    ps.setNull(j+1, Types.BIGINT);
                }
                else if ( type.startsWith("TIMESTAMP") ) {
                    ps.setNull(j+1, Types.TIMESTAMP);
                }
                else if ( type.startsWith("CLOB")) {
                    ps.setNull(j+1, Types.CLOB);
                }
            } else {
            	if ( type.startsWith("VARCHAR") ) {
                    String tmpStr = value.toString();
                    // Cuts text to the length in parentheses: for VARCHAR(5), abcdefg is bound as
                    // abcde. A VARCHAR type without a parenthesised number makes parsing throw.
                    String lenStr = type.substring(type.indexOf("(")+1, type.indexOf(")"));
                    int len = Integer.parseInt(lenStr);
                    tmpStr = tmpStr.length() <= len ? tmpStr : tmpStr.substring(0, len);
                    ps.setString(j+1, tmpStr);
            	} else if(type.startsWith("CLOB")) {
            		// CLOB values are bound as text without truncation; every other type goes
            		// through setObject unchanged.
            		ps.setString(j+1, value.toString());
                } else {
                    ps.setObject(j+1, value);
                }
            }
        }
        ps.addBatch();
    }

    /**
     * Probes for a table named after the class and creates the table and its indexes when the
     * probe fails; creation errors are only logged, and sql is prepared regardless.
     */
    private PreparedStatement getPreparedStatement(final Class<?> itemClass, 
                                                   final Connection conn, 
                                                   final String sql) throws Exception {
        PreparedStatement tmpPS = null;
        Statement tmpSt = null;
        ResultSet tmpRS = null;
        
        try {
            try {
                tmpPS = conn.prepareStatement( new StringBuilder("select 1 from ")
                                               .append(itemClass.getSimpleName())
                                               .append(" where 1=0")
                                               .toString());
                tmpRS = tmpPS.executeQuery();
            } catch (Exception e) { //没有相应的日志数据表，则生成相关的数据表和索引
                tmpSt = conn.createStatement();
                createTable(tmpSt, itemClass);
                createIndex(tmpSt, itemClass);
            }
        } catch (Exception ex) {
            PerfExceptionLogger.error(ex);
        } finally {
            JDBCUtil.clearJDBC(tmpRS, tmpPS);
            JDBCUtil.clearJDBC(tmpSt);
        }

        return conn.prepareStatement(sql);
    }

    /**
     * Skipped for classes without PerfTable. Example: class Foo with indexVec a;b,c gets create
     * index IX_Foo_1 on Foo (a) and IX_Foo_2 on Foo (b,c), and a non-blank pk adds the constraint
     * PK_Foo.
     */
    private void createIndex(final Statement st, final Class<?> itemClass) throws Exception {
        PerfTable perfTable = itemClass.getAnnotation(PerfTable.class);
        if ( perfTable == null ) return;
        
        String className = itemClass.getSimpleName();
        String pkStr = perfTable.pk();
        if ( pkStr != null && !pkStr.trim().equals("")) {
            StringBuffer sb = new StringBuffer("alter table ");
            sb.append(className)
            .append(" ADD CONSTRAINT PK_")
            .append(className)
            .append(" PRIMARY KEY (")
            .append(pkStr)
            .append(")")
            ;
            st.execute(sb.toString());
        }
        
        String indexStr = perfTable.indexVec();
        if ( indexStr != null && !indexStr.trim().equals("")) {
            StringTokenizer token = new StringTokenizer(indexStr, ";");
            
            int indexNum = 1;
            while ( token.hasMoreTokens() ) {
                StringBuffer sb = new StringBuffer("create index IX_");
                sb.append(className)
                .append("_")
                .append(indexNum++)
                .append(" on ")
                .append(className)
                .append(" (")
                .append(token.nextToken())
                .append(") ")
                ;
                st.execute(sb.toString());
            }
        }
    }
    
    /**
     * 根据不同类型的JDBC，把pojo对象的属性类型，映射为数据库相应的类型
     * @param st 实始化好的statement对象
     * @param itemClass pojo对象的类
     * @throws Exception
     */
    private void createTable(final Statement st, final Class<?> itemClass) throws Exception {
        StringBuffer sb = new StringBuffer("create table ");
        sb.append( itemClass.getSimpleName() )
            .append(" (");
        
        List<Field> fieldList = getFieldList(itemClass);
        int size = fieldList.size();
        
        for(int i=0; i<size; i++) {
            Field field = fieldList.get(i);
            sb.append("\n").append( field.getName() )
                .append(" ");
            
            PerfField perfField = field.getAnnotation(PerfField.class);
            String fieldType = perfField.type(); //字段类型
            // Only the text before the first space or parenthesis is looked up: for VARCHAR(50)
            // the key is VARCHAR, and a mapped name M turns the column type into M(50).
            StringTokenizer token = new StringTokenizer(fieldType, " (");
            String sourceType = token.nextToken(); //获取字段类型，不包括字段长度
            String destType = fieldTypeMap.get(sourceType); //检查是否有映射的类型
            if ( destType != null && destType.trim().length() > 0 ) { //如果有字段映射，则用映射的字段替换
                fieldType = fieldType.replaceFirst(sourceType, destType);
            }
            sb.append(fieldType).append(" ");
            
            // Commas go only between columns, so the last column is followed by the closing
            // parenthesis.
            if ( i < size-1 ) sb.append(",");
        }
        sb.append("\n )");
        st.execute(sb.toString());
    }
    
    private List<Field> getFieldList(final Class<?> itemClass) {
        List<Field> fieldList = new ArrayList<Field>();
        makeFieldList(itemClass, fieldList);
        return fieldList;
    }

    /**
     * 递归获取POJO及其父类的字段列表
     * @param itemClass POJO的类
     * @param list 字段列表
     */
    private void makeFieldList(final Class<?> itemClass, final List<Field> list) {
        // Recursing first puts superclass fields ahead of the class's own, so inherited columns
        // come first in the table, the insert SQL and the bindings.
        Class<?> superClass = itemClass.getSuperclass();
        if ( superClass != null ) {
            makeFieldList(superClass, list);
        }
        
        Field[] fieldVec = itemClass.getDeclaredFields();
        for(int i=0; i<fieldVec.length; i++) {
            PerfField perfField = fieldVec[i].getAnnotation(PerfField.class);
            if ( perfField != null ) {
                list.add(fieldVec[i]);
            }
        }
    }

    /**
     * Opens the connection on first use; later calls run the test query and reconnect if it fails.
     * Errors are logged and the current conn is returned, which may be null.
     */
    private Connection getConnection() {
        try {
            Properties prop = new Properties();
            prop.put("user", user);
            prop.put("password", password);
            if ( conn == null ) {
                // The driver class is loaded by name only for the first connection.
                Class.forName(driver);
                conn = DriverManager.getConnection(jdbcUrl, prop);
            } else {
                Statement state = null;
                ResultSet rs = null;
                boolean connValid = false;
                try {
                    state = conn.createStatement();
                    rs = state.executeQuery(getTestConnSql());
                    if ( rs.next() ) {
                        connValid = true;
                    }
                } catch( Exception e) {
                    connValid = false;
                } finally {
                    if ( connValid ) {
                        // Released here only on the valid path; on the invalid path they belong to
                        // the connection that is about to be closed.
                        JDBCUtil.clearJDBC(rs, state);
                    } else {
                        try {
                            // Statements prepared on the old connection cannot be reused, so they
                            // are dropped and the output methods prepare them again on the new
                            // one.
                            psInsertTransaction = null;
                            psInsertEvent = null;
                            psDeleteEvent = null;
                            conn.close();
                        } finally {
                            // In finally, so a new connection is attempted even when closing the
                            // old one throws.
                            conn = DriverManager.getConnection(jdbcUrl, prop);
                        }
                    }
                }
            }
        } catch ( Exception ex ) {
            PerfExceptionLogger.error(ex);
        }
        return conn;
    }
}
