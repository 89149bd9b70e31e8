package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Transforms classes off the thread that loads them: a queued class is redefined with its
 * original bytes once it is loaded, which brings it back through AgentTransformer as a
 * redefinition.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * The first call starts the thread; it is a daemon so it does not keep the JVM running.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setName("valvadex-async-runner");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

	/** loader is null for a bootstrap class. */
	public void add(ClassLoader loader, String className, byte[] classfile) {
		// The queue is unbounded, so offer never refuses a job.
		queue.offer(new Object[] { loader, className, classfile });
	}

	public void run() {
		while (true) {
			try {
				Object[] job = queue.take();
				redefine((ClassLoader) job[0], (String) job[1], (byte[]) job[2]);
			} catch (Throwable t) {
				Logger.println("ASYNC", 10, "async runner " + t);
			}
		}
	}

	private void redefine(ClassLoader loader, String className, byte[] classfile) throws Exception {
		// Class.forName waits while the loading thread is still defining the class.
		Class<?> c = Class.forName(className.replace('/', '.'), false, loader);
		JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, classfile));
	}
}
