package valvadex.agent.trace.sql;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.IntKeyLinkedMap;

/**
 * SQL 트레이스를 위한 헬퍼 클래스
 * 분리된 컨텍스트나 특수한 상황에서 사용되는 유틸리티 메서드 제공
 */
public class TraceSQLHelper {

    // DB 제품 추출 결과 캐시 (dbcHash → dbProduct)
    private static IntKeyLinkedMap<String> dbProductCache = new IntKeyLinkedMap<String>().setMax(100);

    /**
     * 컨텍스트가 분리되었는지 확인
     *
     * @param ctx 트레이스 컨텍스트
     * @return 분리 여부
     */
    public static boolean isContextDetached(TraceContext ctx) {
        // 이미 닫혔거나 TraceContextManager에 해당 txid로 컨텍스트가 등록되어 있지 않으면 분리된 것으로 판단
        return ctx.closed || TraceContextManager.getContext(ctx.txid) == null;
    }

    /**
     * 분리된 컨텍스트용 서비스 이름 생성
     * 형식: [dbproduct.op] 원본서비스경로 + 접미어
     *
     * @param ctx     트레이스 컨텍스트
     * @param dbcHash DB 연결 해시
     * @param sql     SQL 쿼리
     * @return 변경된 서비스 이름
     */
    static String buildDetachedSqlServiceName(TraceContext ctx, int dbcHash, String sql) {
        // Produces strings such as "[mysql.select] /order/list" followed by the configured suffix,
        // so detached SQL can be grouped by product and operation.
        StringBuilder sb = new StringBuilder(64);
        sb.append("[");
        sb.append(extractDatabaseProduct(dbcHash));
        sb.append(".");
        // The operation comes back upper-case ("SELECT") and is lowered here, which gives
        // "mysql.select".
        sb.append(extractSqlOperation(sql).toLowerCase());
        sb.append("]");

        // 원본 서비스 이름 추가
        if (ctx.service_name != null && ctx.service_name.length() > 0) {
            sb.append(" ").append(ctx.service_name);
        }

        // 설정된 접미어 추가
        if (ConfTrace.trace_sql_detached_suffix != null && ConfTrace.trace_sql_detached_suffix.length() > 0) {
            sb.append(ConfTrace.trace_sql_detached_suffix);
        }

        return sb.toString();
    }

    /**
     * DB 제품명 추출 (mysql, oracle, postgresql, sqlserver 등)
     * DbcUrlMap에서 URL을 조회하여 제품 유형 추출
     *
     * @param dbcHash DB 연결 해시
     * @return DB 제품명 (알 수 없으면 "db")
     */
    static String extractDatabaseProduct(int dbcHash) {
        // dbcHash가 0인 경우 기본값 반환
        if (dbcHash == 0) {
            // A hash of 0 is never looked up or cached, so it always maps to the generic "db"
            // label.
            return "db";
        }

        // 캐시된 결과가 있으면 반환
        String cached = dbProductCache.get(dbcHash);
        if (cached != null) {
            return cached;
        }

        // URL 기반 제품 추출
        String url = DataTextAgent.DbcUrlMap.get(dbcHash);
        // Misses for unknown, short or non-JDBC URLs are not cached, so a URL registered later is
        // still picked up on the next call.
        if (url == null || url.length() < 6) {
            return "db";
        }

        // JDBC URL 형식 가정: jdbc:제품유형:...
        if (!url.startsWith("jdbc:")) {
            return "db";
        }

        int start = 5; // "jdbc:" 이후
        int end = url.indexOf(':', start);
        if (end == -1) {
            // With no second ':' the vendor is capped at 20 characters, so an odd URL cannot
            // produce an overly long label.
            end = Math.min(url.length(), start + 20); // 안전장치
        }

        if (end <= start) {
            return "db";
        }

        String vendor = url.substring(start, end);

        // 잘 알려진 DB 제품 매핑
        String result;
        if (vendor.startsWith("mysql")) {
            result = "mysql";
        } else if (vendor.startsWith("mariadb")) {
            result = "mariadb";
        } else if (vendor.startsWith("postgres")) {
            result = "postgresql";
        } else if (vendor.startsWith("oracle")) {
            result = "oracle";
        } else if (vendor.startsWith("sqlserver") || vendor.startsWith("microsoft")) {
            result = "sqlserver";
        } else if (vendor.startsWith("db2")) {
            result = "db2";
        } else if (vendor.startsWith("h2")) {
            result = "h2";
        } else if (vendor.startsWith("hsql")) {
            result = "hsqldb";
        } else if (vendor.startsWith("derby")) {
            result = "derby";
        } else if (vendor.startsWith("sqlite")) {
            result = "sqlite";
        } else if (vendor.startsWith("mongo")) {
            result = "mongodb";
        } else if (vendor.startsWith("redis")) {
            result = "redis";
        } else if (vendor.startsWith("tibero")) {
            result = "tibero";
        } else if (vendor.startsWith("altibase")) {
            result = "altibase";
        } else if (vendor.startsWith("cubrid")) {
            result = "cubrid";
        } else {
            // 기타 알 수 없는 DB
            result = (vendor.length() <= 15) ? vendor : "db";
        }

        // 캐시에 저장 후 반환
        dbProductCache.put(dbcHash, result);
        return result;
    }

    /**
     * SQL 문자열에서 작업 유형 추출 (SELECT, INSERT, UPDATE, DELETE등)
     *
     * @param sql SQL 쿼리
     * @return SQL 작업 유형
     */
    static String extractSqlOperation(String sql) {
        if (sql == null) {
            return "QUERY";
        }

        int len = sql.length();
        // 6글자 미만이면 QUERY로 처리
        if (len < 6) {
            return "QUERY";
        }

        // 앞부분 공백 & 개행 문자 건너뛰기
        int i = 0;
        while (i < len && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= len) {
            return "QUERY";
        }

        // 키워드 비교는 첫 글자부터 최대 10글자 범위 안에서만 수행
        int limit = Math.min(i + 10, len);
        // Only the first letter is upper-cased for the switch; matchKeyword upper-cases the
        // remaining letters itself.
        char c0 = Character.toUpperCase(sql.charAt(i));

        String result = null;

        // 첫 글자 기준 분기
        switch (c0) {
            case 'S':
                if (matchKeyword(sql, i, limit, "SELECT")) result = "SELECT";
                break;
            case 'I':
                if (matchKeyword(sql, i, limit, "INSERT")) result = "INSERT";
                break;
            case 'U':
                if (matchKeyword(sql, i, limit, "UPDATE")) result = "UPDATE";
                break;
            case 'D':
                if (matchKeyword(sql, i, limit, "DELETE")) result = "DELETE";
                break;
            case 'C':
                if (matchKeyword(sql, i, limit, "CALL")) result = "CALL";
                break;
            case 'M':
                if (matchKeyword(sql, i, limit, "MERGE")) result = "MERGE";
                break;
            case 'R':
                if (matchKeyword(sql, i, limit, "REPLACE")) result = "REPLACE";
                break;
            case 'T':
                if (matchKeyword(sql, i, limit, "TRUNCATE")) result = "TRUNCATE";
                break;
            case 'E':
                if (matchKeyword(sql, i, limit, "EXEC")) result = "EXEC";
                break;
            default:
                break;
        }

        // Unrecognised statements such as WITH or a leading comment fall back to QUERY.
        return (result != null) ? result : "QUERY";
    }

    /**
     * 매칭 시도: sql의 start 위치부터 limit까지 탐색해서 keyword와 대소문자 구분 없이 일치하는지 확인
     * SQL 키워드를 판별할 때, 바로 뒤에 공백이나 문장 끝이 오는지 확인하여
     * CALL_SOMETHING 같은 변수에 속은 오매칭을 방지함
     *
     * @return 키워드가 일치하면 true
     */
    static boolean matchKeyword(String sql, int start, int limit, String keyword) {
        int keyLen = keyword.length();

        // 남은 길이가 키워드보다 같거나 길어야 함
        if (start + keyLen > limit || start + keyLen > sql.length()) {
            return false;
        }

        // 대소문자 무시하고 글자 하나씩 비교
        for (int i = 0; i < keyLen; i++) {
            // Only the SQL character is upper-cased, so keyword must be given in upper case.
            if (Character.toUpperCase(sql.charAt(start + i)) != keyword.charAt(i)) {
                return false;
            }
        }

        // 완벽히 글자가 같아도, 부분 일치 오매칭 방지 (예: SELECTORS)
        // 키워드 길이만큼 더한 바로 다음 위치의 글자가 공백(띄어쓰기, 개행) 인지 확인
        if (start + keyLen < sql.length()) {
            char nextChar = sql.charAt(start + keyLen);
            if (!Character.isWhitespace(nextChar)) {
                return false; // 뒤에 공백이 아니면 다른 단어의 시작일 뿐임
            }
        }

        return true;
    }

    /**
     * SQL 스텝 추가 및 종료 처리
     *
     * @param ctx  트레이스 컨텍스트
     * @param step SQL 스텝
     * @param thr  예외
     */
    static void addSqlStepAndEnd(TraceContext ctx, SqlStepX step, Throwable thr) {
        try {
            // 스텝 시작 시각 초기화
            step.start_time = 0;
            addSqlStep(ctx, step, thr, ctx.sqlText);
            TxTrace.endSqlTx(ctx, thr);
        } catch (Throwable t) {
            // Any failure is logged rather than thrown, so tracing can never break the
            // application's own JDBC call.
            Logger.println("TR-SQL-END", 30, "Failed to add SQL step and end trace", t);
        }
    }

    /**
     * Records the statement's error or slowness and adds its step and counters to the context;
     * returns the error recorded for thr, if any.
     */
    static ErrorArg addSqlStep(TraceContext ctx, SqlStepX step, Throwable thr, String sql) {
        ErrorArg err = null;
        if (thr != null && ConfTrace.trace_sql_exception_enabled) {
            // The driver error code is read even when it is 0, so it can be sent with the
            // error.
            int sqlErrorCode = TraceSQL.isql.getErrorCode(thr);
            // Codes in the ignore set suppress error recording, but the step is still added below.
            if (sqlErrorCode != 0 && ConfTrace.ignore_sql_error_code_set.contains(sqlErrorCode)) {
                // SQL 에러 코드가 0이 아니고 ignore_sql_error_code_set 에 포함된 경우 에러로 처리하지 않음
            } else {
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;

                arg.message = thr.getMessage();
                arg.setTraceCtx(ctx);
                arg.sqlErrorCode = sqlErrorCode;
                arg.appendSql(step.hash);

                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().jdbc(ctx, sql, arg);
                ctx.handleSqlErrorStack(thr);
                err = arg;
            }
        } else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
            ErrorArg arg = new ErrorArg();
            arg.exception = VALVADEX_ERROR.slow_sql;
            arg.message = VALVADEX_ERROR.slow_sql.getMessage();
            arg.setTraceCtx(ctx);
            arg.appendSql(step.hash);
            step.error = StatError.getInstance().addError(arg);
            ExceptionAlert.getInstance().jdbc(ctx, sql, arg);
        }

        // The step is added to the profile and the counters are updated here, so a caller that
        // ends the transaction next sees the final SQL count and time.
        ctx.profile.add(step);
        ctx.executed_dbc = step.dbc;
        ctx.executed_sqlhash = step.hash;
        ctx.sql_count++;
        ctx.sql_time += step.elapsed;
        StatSql.getInstance().addSqlTime(ctx.service_hash, step.dbc, step.hash, step.elapsed, step.error != 0);
        return err;
    }
}
