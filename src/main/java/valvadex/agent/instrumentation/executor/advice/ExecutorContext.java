package valvadex.agent.instrumentation.executor.advice;

import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.SysJMX;

/**
 * Executor 컨텍스트 캡슐
 *
 * T1(제출 스레드)의 컨텍스트를 저장하고 T2(실행 스레드)로 전파하기 위한 객체입니다.
 */
public class ExecutorContext {

    /**
     * T1의 TraceContext (부모)
     */
    public final TraceContext parentContext;

    /**
     * 제출 시점 타임스탬프
     */
    public final long submitTime;

    /**
     * 제출 스레드 이름 (디버깅용)
     */
    public final String submitThreadName;

    /**
     * 작업 이름
     */
    public String taskName;

    /**
     * 자식 트랜잭션 컨텍스트
     * initChildTransaction()에서 생성되어 activateContext()에서 활성화됨
     */
    public TraceContext childContext;

    /**
     * 비동기 컨텍스트 활성화 상태
     * CAS 기반 중복 활성화 방지
     */
    private final AtomicBoolean activated = new AtomicBoolean(false);

    /**
     * ExecutorContext 생성자
     *
     * @param parentContext 현재 스레드의 TraceContext
     */
    public ExecutorContext(TraceContext parentContext) {
        // The parent context is captured on the submitting thread. The fields set here read that
        // thread's state, so construction must happen at submit time.
        this.parentContext = parentContext;
        this.submitTime = System.currentTimeMillis();
        this.submitThreadName = Thread.currentThread().getName();
        this.taskName = "UnknownTask";
    }

    /**
     * 자식 트랜잭션 초기화
     *
     * startTxForExecutor()를 호출하여 자식 트랜잭션 컨텍스트만 생성합니다.
     * 실제 활성화(ThreadLocal 설정)는 activateContext()에서 수행됩니다.
     *
     * @param taskName 작업 이름
     */
    public void initChildTransaction(String taskName) {
        // 이미 초기화된 경우 스킵 (중복 방지)
        if (this.childContext != null) {
            return;
        }

        this.taskName = taskName;

        // 자식 컨텍스트 생성 (아직 ThreadLocal에 설정하지 않음)
        this.childContext = TxTraceBackground.startTxForExecutor(parentContext, taskName);

        if (this.childContext != null) {
            // background 모드: 활성 트랜잭션 목록에 추가하지 않음
            if (ConfTrace.trace_executor_background_enabled) {
                // In background mode the child transaction is left out of the active transaction
                // list.
                this.childContext.addActiveTxListEnabled = false;
            }

            if (ConfInstrumentation.debug_instrumentation_executor_enabled) {
                Logger.println("Executor", "initChildTransaction txid=" + this.childContext.txid
                        + ", mcaller_txid=" + this.childContext.mcaller_txid
                        + ", task=" + taskName);
            }
        }
    }

    /**
     * 자식 TraceContext를 ThreadLocal에 활성화 (멱등성 보장)
     *
     * 자식 컨텍스트를 T2의 현재 스레드 ThreadLocal에 설정합니다.
     *
     * CAS 기반 중복 방지:
     * - 첫 호출 시에만 ThreadLocal에 설정
     * - 재진입/중첩 호출은 스킵 (null 반환)
     *
     * @return 자식 TraceContext (활성화 성공 시) 또는 null (이미 활성화됨/실패 시)
     */
    public TraceContext activateContext() {
        // CAS: 첫 호출만 성공
        if (!activated.compareAndSet(false, true)) {
            return null;
        }

        if (this.childContext == null) {
            // childContext가 없으면 다시 초기화 시도
            initChildTransaction(this.taskName);
        }

        if (this.childContext != null) {
            // The child was made on the submitting thread, so its CPU and allocation are taken
            // again here on the worker, under the same switches as TxTraceBackground.
            Configure conf = Configure.getInstance();
            if (conf.trace_cpu_endpoint_enabled) {
                this.childContext.start_cpu = SysJMX.getCurrentThreadCPU();
            }
            if (conf.trace_malloc_endpoint_enabled) {
                this.childContext.start_malloc = SysJMX.getCurrentThreadAllocBytes();
            }
            // ThreadLocal에 자식 트랜잭션 설정
            TraceContextManager.start(this.childContext);
            return this.childContext;
        }

        return null;
    }

    /**
     * 자식 트랜잭션 비활성화 및 정리
     *
     * endTx()를 호출하여 자식 트랜잭션을 완료 처리하고,
     * ThreadLocal에서 자식 컨텍스트를 정리합니다.
     *
     * 활성화 상태 검증:
     * - activateContext()가 한 번도 호출되지 않은 경우 호출 무시
     *
     * @param error 발생한 예외 (null if successful)
     */
    public void deactivateContext(Throwable error) {
        // Deactivation is skipped when activation never happened. The flag is never reset, so
        // deactivation can run more than once after a single activation.
        if (!activated.get()) {
            return;
        }
        try {
            if (this.childContext != null) {
                TxTraceBackground.endTx(this.childContext, null, error);
            }
        } finally {
            // 트랜잭션 종료 후 ThreadLocal 정리
            if (this.childContext != null) {
                // The thread-local cleanup runs in finally, so the running thread is cleared even
                // if endTx throws.
                TraceContextManager.end(this.childContext.txid);
            } else {
                // With no child context, any context still on this thread is detached instead.
                TraceContextManager.detach();
            }
        }
    }

    @Override
    public String toString() {
        return "ExecutorContext{" +
                "taskName='" + taskName + '\'' +
                ", submitTime=" + submitTime +
                ", submitThread='" + submitThreadName + '\'' +
                '}';
    }
}
