/*
 * Rewrites class bytes as they load by passing them through a list of bytecode adapters chosen
 * from hook configuration flags. A single lazily created instance builds the adapter list when it
 * is constructed. A configuration observer rebuilds the list whenever the hook signature changes.
 * For each class, transform first filters by name prefix, ignore lists and bootstrap rules, and
 * queues selected JDK classes with AsyncRunner instead. It then optionally weaves the class and
 * runs each adapter in list order, re-serializing the bytes after every adapter that wraps the
 * writer. A thread-local loader and a static class name record what is being processed.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapReturnLoginASM;
import valvadex.agent.asm.CapReturnWClientIDASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.CollectionHolderASM;
import valvadex.agent.asm.CompletableFutureASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.DebugMethodASM;
import valvadex.agent.asm.DynaMethodASM;
import valvadex.agent.asm.DynaServiceASM;
import valvadex.agent.asm.ExceptionCreateASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.GtidArgsASM;
import valvadex.agent.asm.GtidReturnASM;
import valvadex.agent.asm.HttpJakartaASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpValveASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.HttpcNameASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionCloseASM;
import valvadex.agent.asm.JDBCConnectionNativeASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodComponentASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.ServiceBackgroundASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.TraceNameASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.LoggerUtilASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.reactor.MethodReactorASM;
import valvadex.agent.asm.reactor.ServiceReactorASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.ExecutorInstrumentation;
import valvadex.agent.instrumentation.rmi.RmiASM;
import valvadex.agent.instrumentation.rmi.RmiTargetObjectASM;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
    /**
     * Holds the defining loader only for the duration of a transform call on the current thread.
     * It is set at the start of transform and cleared in its finally block.
     */
    public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
    private static AgentTransformer instance;

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance, and the
     * constructor's reload runs once.
     */
    public static synchronized AgentTransformer getInstance() {
        if (instance == null) {
            instance = new AgentTransformer();
        }
        return instance;
    }

    /**
     * reload replaces this list in a single assignment and never mutates it. transform iterates a
     * local copy of the reference, so a reload during a transform cannot change the list being
     * walked.
     */
    public List<IASM> asms = new ArrayList<IASM>();
    /**
     * The last hook signature seen. The observer compares against it to decide whether the adapter
     * list must be rebuilt.
     */
    private int hook_signature;

    private AgentTransformer() {
        // Makes sure the Configure singleton exists before reload reads the ConfHook flags.
        Configure.getInstance();
        reload();

        hook_signature = ConfHook.getHookSignature();
        // Rebuilds only when the hook signature differs. Configuration changes that leave hook
        // settings alone keep the current adapter list.
        ConfObserver.add("AgentTransformer", new Runnable() {
            public void run() {
                if (ConfHook.getHookSignature() != hook_signature) {
                    reload();
                }
                hook_signature = ConfHook.getHookSignature();

            }
        });

        // This set is filled only here, at construction, so toggling the async flag later does not
        // add or remove entries. Keys are String.hashCode values of slash-separated internal
        // names, the same form transform receives.
        if (ConfHook._enable_asm_async) {
            asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
            asynchook.put("sun/net/www/http/HttpClient".hashCode());
            asynchook.put("java/net/Socket".hashCode());
            asynchook.put("java/io/FileInputStream".hashCode());
            asynchook.put("java/io/FileOutputStream".hashCode());
            asynchook.put("java/lang/Thread".hashCode());
            asynchook.put("java/sql/DriverManager".hashCode());
            asynchook.put("java/util/logging/Logger".hashCode());
            asynchook.put("java/util/logging/LogRecord".hashCode());
        }
    }

    /**
     * The order of additions is the order transform applies adapters, and each adapter sees the
     * previous one's output. For example, with http and jdbc enabled, TraceNameASM runs before
     * JDBCStatementASM.
     */
    public void reload() {
        List<IASM> temp = new ArrayList<IASM>();

        if (ConfHook._enable_asm_http) {
            temp.add(new TraceNameASM());
            temp.add(new GtidArgsASM());
            temp.add(new GtidReturnASM());
            temp.add(new HttpServiceASM());
            temp.add(new HttpJakartaASM());
            temp.add(new HttpValveASM());
        }
        if (ConfHook._enable_asm_nonhttp) {
            temp.add(new ServiceASM());
            temp.add(new ServiceReactorASM());
            temp.add(new ServiceBackgroundASM());

        }
        if (ConfHook._enable_asm_jdbc) {
            temp.add(new JDBCCallableStatementASM());
            temp.add(new JDBCPreparedStatementASM());
            temp.add(new JDBCStatementASM());
            temp.add(new JDBCResultSetASM());
            temp.add(new JDBCConnectionOpenASM());
            temp.add(new JDBCConnectionCloseASM());
            temp.add(new JDBCConnectionNativeASM());

            temp.add(new ConnectionPoolASM());
            // The DriverManager hook requires both the jdbc group and its own flag.
            if (ConfHook.hook_drivermanager_enabled) {
                temp.add(new JDBCDriverManagerOpenASM());
            }
        }
        if (ConfHook._enable_asm_httpc) {
            temp.add(new HttpcNameASM());
            temp.add(new HttpcASM());
            temp.add(new SocketASM());
        }
        if (ConfHook._enable_asm_method) {
            temp.add(new MethodLogASM());
            temp.add(new MethodASM());
            temp.add(new MethodStatASM());
            temp.add(new JspServletASM());

            // method capture
            temp.add(new CapArgsASM());
            temp.add(new CapReturnASM());
            temp.add(new CapReturnWClientIDASM());
            temp.add(new CapReturnLoginASM());
            temp.add(new CapThisASM());
            temp.add(new MethodErrorASM());
            temp.add(new DebugMethodASM());

            temp.add(new MethodComponentASM());
        }
        if (ConfHook._enable_asm_etc) {
            temp.add(new TraceHelperASM());
            temp.add(new TraceHelperStartASM());
            temp.add(new TraceHelperEndASM());
            temp.add(new FileOpenASM());
            temp.add(new SpringExceptionHandlerASM());
            temp.add(new CustomLeakOpenASM());
            temp.add(new CustomLeakCloseASM());
            temp.add(new CollectionHolderASM());
            temp.add(new CompletableFutureASM());
            temp.add(new ExceptionCreateASM());

        }

        if (ConfHook._enable_asm_dyna) {
            temp.add(new DynaServiceASM());
            temp.add(new DynaMethodASM());
            // Each enabled async kind adds its own AsyncWrapSubTxASM, built from that
            // functional-interface descriptor and the kind's patterns and point. This gives up to
            // five instances, and only when the dyna group is on.
            if (ConfHook._has_async_supplier) {
                temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Supplier;",
                        ConfHook.hook_async_supplier_patterns,
                        ConfHook.hook_async_supplier_point
                ));
            }
            if (ConfHook._has_async_runnable) {
                temp.add(new AsyncWrapSubTxASM("Ljava/lang/Runnable;",
                        ConfHook.hook_async_runnable_patterns,
                        ConfHook.hook_async_runnable_point
                ));
            }
            if (ConfHook._has_async_consumer) {
                temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Consumer;",
                        ConfHook.hook_async_consumer_patterns,
                        ConfHook.hook_async_consumer_point
                ));
            }
            if (ConfHook._has_async_future) {
                temp.add(new AsyncWrapSubTxASM("Ljava/util/concurrent/Future;",
                        ConfHook.hook_async_future_patterns,
                        ConfHook.hook_async_future_point
                ));
            }
            if (ConfHook._has_async_function) {
                temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Function;",
                        ConfHook.hook_async_function_patterns,
                        ConfHook.hook_async_function_point
                ));
            }

        }
        if (ConfHook.hooklog_enabled) {
            temp.add(new LogBackASM());
            temp.add(new TomcatLogASM());
            temp.add(new LogCustomASM());
            temp.add(new LogSinkLog4jASM());
            temp.add(new LoggerUtilASM());
        }

        if (ConfHook.hook_thread_start_enabled) {
            temp.add(new ThreadStartASM());
        }
        if (ConfHook.hook_reactor_methods_enabled) {
            temp.add(new MethodReactorASM());
        }
        if (ConfInstrumentation.instrumentation_rmi_enabled) {
            temp.add(new RmiASM());
            temp.add(new RmiTargetObjectASM());
        }
        if (ConfInstrumentation.instrumentation_executor_enabled) {
            temp.add(new ExecutorInstrumentation());
        }

        asms = temp;
    }

    private IntSet asynchook = new IntSet();
    /**
     * Set just before the adapter loop and not cleared in this class, so it names the last class
     * that reached the adapters.
     */
    public static String hookingClass;

    /**
     * A null return tells the JVM to keep the class bytes as they are; every early exit and every
     * failure path returns null.
     */
    public byte[] transform(final ClassLoader loader, String className, Class classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws IllegalClassFormatException {
        try {

            // Set before any early return so that the finally block always has something to clear.
            hookingCtx.set(loader);
            // The JVM may pass a null name; such classes are left untouched.
            if (className == null)
                return null;

            // These filters apply only to first-time loads, and ignoreInstrument still applies to
            // redefinitions. For example, java/net/Socket on first load is queued to AsyncRunner
            // and returned unchanged. When it is later redefined, it skips this block, passes
            // ignoreInstrument because it is in asynchook, and goes through the adapters.
            if (classBeingRedefined == null) {
                if (asynchook.contains(className.hashCode())) {
                    AsyncRunner.getInstance().add(loader, className, classfileBuffer);
                    return null;
                }
                // Classes from the bootstrap loader pass only if they match an allowed prefix.
                if (loader == null && isBootstrapAllowed(className) == false) {
                    return null;
                }
            }

            if (ignoreInstrument(className, loader == null)) {
                return null;
            }
            // On Java 9 and later, while TraceSQL still uses the java8 implementation, the first
            // load of java/sql/Driver or java/sql/Connection triggers SqlTraceFactory.create with
            // that class's loader.
            if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8
                    && ("java/sql/Driver".equals(className) || "java/sql/Connection".equals(className))) {
                TraceSQL.isql = SqlTraceFactory.create(loader);

            }
            // This first parse records only the header fields into classDesc. Both getClassWriter
            // and the adapters receive classDesc.
            final ClassDesc classDesc = new ClassDesc();
            ClassReader cr = new ClassReader(classfileBuffer);
            cr.accept(new ClassVisitor(IASM.API) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName,
                                  String[] interfaces) {
                    super.visit(version, access, name, signature, superName, interfaces);
                    classDesc.version = version;
                    classDesc.access = access;
                    classDesc.name = name;
                    classDesc.superName = superName;
                    classDesc.interfaces = interfaces;
                }
            }, 0);
            classDesc.classBeingRedefined = classBeingRedefined;
            // Interfaces are skipped using the reader's access flags, before any weaving happens.
            if (AsmUtil.isInterface(cr.getAccess())) {
                return null;
            }
            // Kept so the dump step can tell by reference identity whether any stage produced new
            // bytes.
            byte[] originClassfileBuffer = classfileBuffer;
            // Weaving runs before the adapters, which then read the woven bytes.
            if (WeaveMain.hasWeave()) {
                classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);

            }
            hookingClass = className;
            ClassWriter cw = getClassWriter(classDesc);
            ClassVisitor cv = cw;
            List<IASM> workAsms = asms;
            // An adapter that returns the writer itself declines and costs nothing. An adapter
            // that returns a wrapper triggers a full re-parse of the current bytes through that
            // wrapper with EXPAND_FRAMES. Its output becomes the new bytes, and a fresh writer is
            // made for the next adapter. With three adapters where only the second wraps, the
            // class is re-parsed once.
            for (int i = 0, max = workAsms.size(); i < max; i++) {
                cv = workAsms.get(i).transform(cv, className, classDesc);
                if (cv != cw) {
                    cr = new ClassReader(classfileBuffer);
                    cr.accept(cv, ClassReader.EXPAND_FRAMES);
                    classfileBuffer = cw.toByteArray();
                    // A used writer already holds a whole class, so the next adapter needs a new
                    // one.
                    cv = cw = getClassWriter(classDesc);
                }
            }

            // Dumps are written only when the bytes changed, to the dump base under the dotted
            // name; for example, com/a/B becomes com.a.B.class. Save errors are swallowed so that
            // dumping never fails the transform.
            if (ConfHook.hook_dump_enabled) {
                if (classfileBuffer != null && originClassfileBuffer != classfileBuffer) {
                    try {
                        File dumpFile = new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class");
                        FileUtil.save(dumpFile, classfileBuffer);
                    } catch (Throwable t2) {

                    }
                }
            }
            return classfileBuffer;
        } catch (STOP stop) {
        } catch (Throwable t) {
            // Because hook_err_stack starts at 1, the first failure is logged with its stack
            // trace. Later failures log only the message, unless the debug flag is on.
            if (ConfHook.debug_hook_error_enabled || hook_err_stack > 0) {
                hook_err_stack--;
                Logger.println("ClassFileTransformer", "Transformer " + className + " " + t, t);
            } else {
                Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t);
            }
        } finally {
            // Runs on every exit path, including normal returns, so no loader lingers on the
            // thread.
            hookingCtx.set(null);

        }
        return null;
    }

    /**
     * The number of failures still to be logged with a full stack trace.
     */
    private static int hook_err_stack = 1;

    /**
     * Entries match by prefix. "java/util/concurrent/ThreadPoolExecutor" also admits
     * ThreadPoolExecutor$Worker. "Executors$" admits only nested classes of Executors, not
     * Executors itself.
     */
    private static final String[] BOOTSTRAP_ALLOW_PREFIXES = {
            "sun/rmi/server/", "sun/rmi/transport/",
            "java/util/concurrent/ThreadPoolExecutor",
            "java/util/concurrent/AbstractExecutorService",
            "java/util/concurrent/ForkJoinPool",
            "java/util/concurrent/CompletableFuture",
            "java/util/concurrent/Executors$",
            "java/util/concurrent/ScheduledThreadPoolExecutor",
            "java/util/concurrent/ThreadPerTaskExecutor"
    };

    /**
     * A linear scan that returns true at the first matching prefix.
     */
    private static boolean isBootstrapAllowed(String className) {
        for (String prefix : BOOTSTRAP_ALLOW_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Agent classes under valvadex/ are skipped, except valvadex/v1/. A bootstrap class is skipped
     * unless it is in asynchook or allowed by prefix.
     */
    public boolean ignoreInstrument(String className, boolean isBoot) {
        if (className.startsWith("valvadex/")) {
            if (className.startsWith("valvadex/v1/"))
                return false;
            else
                return true;
        }
        // Classes under org/hyperic/ are always skipped, before the configured ignore lists are
        // consulted.
        if (className.startsWith("org/hyperic/"))
            return true;

        if (ConfHook.isBciIgnorePackages(className))
            return true;

        if (ConfHook.hook_ignore_classes.hasKey(className))
            return true;

        // isBoot=true: loader가 null인 클래스
        if (isBoot && asynchook.contains(className.hashCode()) == false
                && isBootstrapAllowed(className) == false) {
            return true;
        }

        return false;
    }

    /**
     * Class files at version V1_6 or older get only max stack and locals recomputed. Newer ones
     * also get stack map frames recomputed; for example, a version 52 class takes the default
     * branch.
     */
    public static ClassWriter getClassWriter(ClassDesc classDesc) {
        ClassWriter cw;
        switch (classDesc.version) {
            case Opcodes.V1_1:
            case Opcodes.V1_2:
            case Opcodes.V1_3:
            case Opcodes.V1_4:
            case Opcodes.V1_5:
            case Opcodes.V1_6:
            case 45:
                cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
                break;
            default:
                cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                break;
        }
        return cw;
    }
}
