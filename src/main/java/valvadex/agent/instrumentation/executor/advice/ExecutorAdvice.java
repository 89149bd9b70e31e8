package valvadex.agent.instrumentation.executor.advice;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.instrumentation.executor.ExecutorCallDepthMap;
import valvadex.agent.instrumentation.executor.TaskClassFilter;
import valvadex.agent.instrumentation.executor.wrapper.ContextPropagatingCallable;
import valvadex.agent.instrumentation.executor.wrapper.ContextPropagatingRunnable;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

/**
 * Executor 작업 실행 추적 Advice
 *
 * ASM 메서드 어댑터에서 호출되며, 작업 전후로 컨텍스트를 관리합니다.
 *
 * 핵심 기능:
 * - beforeExecute: 제출 시점 컨텍스트 캡처 + 작업 래핑
 * - afterExecute: 호출 깊이 카운터 원복
 *
 */
public class ExecutorAdvice {

    /**
     * 작업 실행 전 호출
     *
     * execute() 메서드 진입 시점에 호출됩니다.
     * 1. 중첩 호출 방지 체크
     * 2. 제외 대상 확인
     * 3. 현재 TraceContext 획득
     * 4. TraceContext가 없으면 래핑하지 않음
     * 5. TraceContext가 있으면 ContextPropagatingRunnable로 래핑
     *
     * @param command 실행할 작업
     * @param executor Executor 인스턴스
     * @return 래핑된 작업 또는 원본 작업
     */
    public static Runnable beforeExecute(Runnable command, Executor executor) {
        // The counter is incremented before any check so that afterExecute's decrement always
        // balances it, even when the task is returned unwrapped. The counter is keyed by the
        // executor class, so nested execute calls on the same class see a depth greater than 0.
        int depth = ExecutorCallDepthMap.forClass(executor.getClass()).getAndIncrement();
        try {
            // 1. 중첩 호출 방지
            if (depth > 0) {
                return command;
            }

            // 2. 제외 대상 확인
            if (TaskClassFilter.shouldExclude(command)) {
                return command;
            }

            // 3. 설정 확인
            if (!ConfTrace.trace_executor_enabled) {
                return command;
            }

            // 4. 현재 TraceContext 획득
            TraceContext parentContext = TraceContextManager.getLocalContext();

            // 5. 컨텍스트가 없으면 래핑하지 않음
            if (parentContext == null) {
                return command;
            }

            // 6. 이미 ContextPropagatingRunnable로 래핑된 경우 재래핑 방지 (타입 체크)
            if (command instanceof ContextPropagatingRunnable) {
                return command;
            }

            // 7. 작업 이름 추출 (자식 트랜잭션 생성을 위해 필요)
            String taskName = getTaskName(command);

            // 7-1. mtid가 없으면 생성
            if (parentContext.mtid == 0) {
                parentContext.mtid = KeyGen.next();
                parentContext.mtid_build_checked = true;
            }

            // 8. ExecutorContext 생성 (자식 트랜잭션도 이 시점에 생성됨)
            ExecutorContext execContext = new ExecutorContext(parentContext);
            execContext.taskName = taskName;
            // The child transaction is created on the submitting thread, and the running thread
            // only activates it.
            execContext.initChildTransaction(taskName);

            // 9. Runnable 래핑
            Runnable wrappedCommand = new ContextPropagatingRunnable(command, execContext);

            if (ConfInstrumentation.debug_instrumentation_executor_enabled) {
                Logger.println("Executor", "beforeExecute WRAPPED: task=" + taskName +
                        ", parentTxid=" + parentContext.txid + (execContext.childContext != null ? ", childTxid=" + execContext.childContext.txid : ""));
            }

            return wrappedCommand;

        } catch (Throwable t) {
            Logger.println("Executor", 10, "beforeExecute ERROR: " + t);
            return command;
        }
    }

    /**
     * 작업 실행 후 호출
     *
     * execute() 메서드 종료 시점에 호출됩니다 (finally 블록).
     * 카운터를 원복하여 중첩 호출 추적을 종료합니다.
     *
     * @param executor Executor 인스턴스
     */
    public static void afterExecute(Executor executor) {
        // 카운터 원복만 수행
        try {
            // The counter is only decremented, and any error is swallowed so that the original
            // return or rethrow goes ahead.
            ExecutorCallDepthMap.forClass(executor.getClass()).decrementAndGet();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 작업 이름 추출
     *
     * Runnable의 클래스명을 기반으로 읽기 쉬운 이름을 생성합니다.
     * - Lambda 표현식: "Lambda" (예: App$$Lambda$1 → "Lambda")
     * - 익명 클래스: "OuterClass$Anonymous" (예: App$1 → App$Anonymous)
     * - FutureTask: "FutureTask"
     * - 일반 클래스: 단순 클래스명 (FQCN 제거)
     *
     * @param command Runnable 인스턴스
     * @return 작업 이름
     */
    private static String getTaskName(Runnable command) {
        if (command == null) {
            return "UnknownTask";
        }

        String className = command.getClass().getName();

        // Lambda 표현식 확인 (예: App$$Lambda$1/0x0000000801f45040)
        if (className.indexOf("$$Lambda$") >= 0 || className.indexOf("$Lambda") >= 0) {
            return "Lambda";
        }

        // 익명 클래스 확인 (예: App$1 → App$Anonymous)
        int lastDollar = className.lastIndexOf('$');
        // A trailing '$' is skipped because it has no suffix to test.
        if (lastDollar >= 0 && lastDollar < className.length() - 1) {
            // $ 다음이 숫자로만 이루어져 있는지 확인
            boolean isAnonymous = true;
            for (int i = lastDollar + 1; i < className.length(); i++) {
                char c = className.charAt(i);
                // An all-digit suffix marks an anonymous class. For example, com.x.App$12 becomes
                // App$Anonymous, while App$Inner does not.
                if (c < '0' || c > '9') {
                    isAnonymous = false;
                    break;
                }
            }

            if (isAnonymous) {
                // OuterClass 추출
                String outerClass = className.substring(0, lastDollar);

                // FQCN에서 단순 클래스명만 추출
                int lastDot = outerClass.lastIndexOf('.');
                String simpleOuterClass = lastDot >= 0 ? outerClass.substring(lastDot + 1) : outerClass;

                return simpleOuterClass + "$Anonymous";
            }
        }

        // FutureTask 확인
        if (className.endsWith("FutureTask")) {
            return "FutureTask";
        }

        // 일반 클래스명 추출 (FQCN에서 단순 클래스명만)
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    // ========== Callable 지원 메서드 (submit용) ==========

    /**
     * Callable 제출 전 호출
     *
     * submit(Callable) 메서드 진입 시점에 호출됩니다.
     * 1. 중첩 호출 방지 체크
     * 2. 제외 대상 확인
     * 3. 현재 TraceContext 획득
     * 4. TraceContext가 없으면 래핑하지 않음
     * 5. TraceContext가 있으면 ContextPropagatingCallable로 래핑
     *
     * @param task 실행할 작업
     * @param executor Executor 인스턴스
     * @return 래핑된 작업 또는 원본 작업
     */
    public static Callable beforeSubmitCallable(Callable task, Executor executor) {
        // The counter is incremented before any check so that the after hook's decrement always
        // balances it.
        int depth = ExecutorCallDepthMap.forClass(executor.getClass()).getAndIncrement();
        try {
            // 1. 중첩 호출 방지
            if (depth > 0) {
                return task;
            }

            // 2. 제외 대상 확인
            if (TaskClassFilter.shouldExclude(task)) {
                return task;
            }

            // 3. 설정 확인
            if (!ConfTrace.trace_executor_enabled) {
                return task;
            }

            // 4. 현재 TraceContext 획득
            TraceContext parentContext = TraceContextManager.getLocalContext();

            // 5. 컨텍스트가 없으면 래핑하지 않음
            if (parentContext == null) {
                return task;
            }

            // 6. 이미 ContextPropagatingCallable로 래핑된 경우 재래핑 방지
            if (task instanceof ContextPropagatingCallable) {
                return task;
            }

            // 7. 작업 이름 추출
            String taskName = getTaskName(task);

            // 7-1. mtid가 없으면 생성
            if (parentContext.mtid == 0) {
                // A value of 0 means the parent has no mtid yet, so one is created before the
                // child transaction copies it.
                parentContext.mtid = KeyGen.next();
                parentContext.mtid_build_checked = true;
            }

            // 8. ExecutorContext 생성 (자식 트랜잭션도 이 시점에 생성됨)
            ExecutorContext execContext = new ExecutorContext(parentContext);
            execContext.taskName = taskName;
            execContext.initChildTransaction(taskName);

            // 9. Callable 래핑
            Callable wrappedTask = new ContextPropagatingCallable(task, execContext);

            if (ConfInstrumentation.debug_instrumentation_executor_enabled) {
                Logger.println("Executor", "beforeSubmitCallable WRAPPED: task=" + taskName +
                        ", parentTxid=" + parentContext.txid + (execContext.childContext != null ? ", childTxid=" + execContext.childContext.txid : ""));
            }

            return wrappedTask;

        } catch (Throwable t) {
            Logger.println("Executor", 10, "beforeSubmitCallable ERROR: " + t);
            return task;
        }
    }

    /**
     * Callable 제출 후 호출
     *
     * submit(Callable) 메서드 종료 시점에 호출됩니다.
     * 카운터를 원복합니다.
     *
     * @param executor Executor 인스턴스
     */
    public static void afterSubmitCallable(Executor executor) {
        try {
            ExecutorCallDepthMap.forClass(executor.getClass()).decrementAndGet();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Callable 작업 이름 추출
     */
    private static String getTaskName(Callable task) {
        // Unlike the Runnable variant, this one has no FutureTask case, so such classes fall
        // through to their simple name.
        if (task == null) {
            return "UnknownTask";
        }

        String className = task.getClass().getName();

        // Lambda 표현식 확인
        if (className.indexOf("$$Lambda$") >= 0 || className.indexOf("$Lambda") >= 0) {
            return "Lambda";
        }

        // 익명 클래스 확인
        int lastDollar = className.lastIndexOf('$');
        if (lastDollar >= 0 && lastDollar < className.length() - 1) {
            boolean isAnonymous = true;
            for (int i = lastDollar + 1; i < className.length(); i++) {
                char c = className.charAt(i);
                if (c < '0' || c > '9') {
                    isAnonymous = false;
                    break;
                }
            }

            if (isAnonymous) {
                String outerClass = className.substring(0, lastDollar);
                int lastDot = outerClass.lastIndexOf('.');
                String simpleOuterClass = lastDot >= 0 ? outerClass.substring(lastDot + 1) : outerClass;
                return simpleOuterClass + "$Anonymous";
            }
        }

        // 일반 클래스명 추출
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }
}
