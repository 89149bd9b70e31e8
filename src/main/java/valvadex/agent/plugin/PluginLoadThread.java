/*
 * Runs one daemon thread that, after an optional start delay, repeatedly picks a class loader from
 * the classes already loaded in the JVM and rebuilds every plugin hook and custom task with it.
 * Each pass assigns the result of one PluginLoader.create per hook type to that hook's static
 * plugIn field, then hands the same loader to CustomTaskLoader. The chosen loader is cached weakly
 * and reused while it is still reachable. When no loader is found, null is used for that pass and
 * the search repeats after plugin_reload_interval. Without JVM instrumentation, the thread logs a
 * warning and stops before any loading.
 */
package valvadex.agent.plugin;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.plugin.x.ActionScript;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.plugin.x.CustomPool;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.plugin.x.LogSink;
import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class PluginLoadThread extends Thread {
	private static PluginLoadThread instance;

	/**
	 * Synchronized lazy start: the first call creates and starts the daemon thread, and later
	 * calls return it.
	 */
	public synchronized static PluginLoadThread getInstance() {
		if (instance == null) {
			instance = new PluginLoadThread();
			instance.setName("PluginLoadThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private boolean ok = true;

	public void run() {

		Configure conf = Configure.getInstance();

		// A positive plugin_reload_wait delays the first pass; zero or less starts at once.
		if (conf.plugin_reload_wait > 0) {
			ThreadUtil.sleep(conf.plugin_reload_wait);
		}

		// Class scanning needs getAllLoadedClasses, so without instrumentation the thread returns
		// and no plugin is loaded.
		if (JavaAgent.instrumentation == null) {
			Logger.println("PluginLoaderManager", "Warning JavaAgent.instrumentation is null, can not load plugins");
			return;
		}
		
		while (ok) {
			try {
				ClassLoader loader = null;
				if (JavaAgent.instrumentation != null) {
					loader = findParentClassLoader(conf.plugin_reload_interval);
				}
				// Runs even when no loader was found, in which case null is passed to every create
				// call.
				createPluginWithClassLoader(loader);

			} catch (NullPointerException t) {
				// A NullPointerException is logged with its stack trace and other errors only by
				// message; either way the loop sleeps and retries.
				Logger.println("PluginLoaderManager", 10, t.toString(), t);
			} catch (Throwable t) {
				Logger.println("PluginLoaderManager", 10, t.toString());
			}
			ThreadUtil.sleep(conf.plugin_reload_interval);
		}
	}



	private void createPluginWithClassLoader(ClassLoader loader) {

		// One flag object shared by all create calls of this pass.
		BOOLEAN modified = new BOOLEAN();

		PluginAppServiceStart.plugIn = (AppServiceStart) appServiceStart.create(loader, modified);
		PluginAppServiceEnd.plugIn = (AppServiceEnd) appServiceEnd.create(loader, modified);

		PluginHttpServiceStart.plugIn = (HttpServiceStart) httpServiceStart.create(loader, modified);
		PluginHttpServiceEnd.plugIn = (HttpServiceEnd) httpServiceEnd.create(loader, modified);

		PluginHttpCallStart.plugIn = (HttpCallStart) httpCallStart.create(loader, modified);
		PluginHttpCallEnd.plugIn = (HttpCallEnd) httpCallEnd.create(loader, modified);

		PluginExtraCounter.plugIn = (ExtraCounter) extraCounter.create(loader, modified);

		PluginTraceHelperStart.plugIn = (TraceHelperStart) traceHelperStart.create(loader, modified);
		PluginTraceHelperEnd.plugIn = (TraceHelperEnd) traceHelperEnd.create(loader, modified);

		PluginRemoteCall.plugIn = (RemoteCall) remoteCall.create(loader, modified);

		PluginCunstomPool.plugIn = (CustomPool) dbPool.create(loader, modified);

		PluginActionScript.plugIn = (ActionScript) actionScript.create(loader, modified);
		
		PluginLogSink.plugIn = (LogSink) logSink.create(loader, modified);
		
		// Custom tasks are loaded after the hooks, with the same loader.
		CustomTaskLoader.load(loader);
	}


	/**
	 * Held weakly so the agent does not keep a discarded application loader alive; once the
	 * reference is cleared, the next call scans again.
	 */
	private static WeakReference<ClassLoader> parentLoader = null;

	/**
	 * Returns the cached loader if it is still reachable; otherwise it scans the loaded classes in
	 * the order getAllLoadedClasses gives and caches the first match. With
	 * plugin_parent_class_prefix set, any class whose name starts with that prefix matches.
	 * Without it, a match is a class with a non-null loader whose name is under org.spring or
	 * org.apache, or whose loader's class name contains App.
	 */
	private ClassLoader findParentClassLoader(long interval) {
		if(parentLoader!=null && parentLoader.get()!=null) {
			 return  parentLoader.get(); 
		}
		String parentClassPrefix = Configure.getInstance().plugin_parent_class_prefix;
		boolean hasPclass = StringUtil.isNotEmpty(parentClassPrefix);
		
		Class[] klass = JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < klass.length; i++) {
			if (hasPclass == false) {
				if (klass[i].getClassLoader() != null) {
					String className = klass[i].getName();
					if (className.startsWith("org.spring") || className.startsWith("org.apache")) {

						parentLoader = new WeakReference<>(klass[i].getClassLoader());

						ClassLoader cl = klass[i].getClassLoader();

						Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
								+ ((cl == null) ? "SystemLoader" : cl.getClass().getName()));
						return parentLoader.get();
					} else if (klass[i].getClassLoader().getClass().getName().indexOf("App") >= 0) {
						// a loader whose class name contains "App"
						parentLoader = new WeakReference<>(klass[i].getClassLoader());

						ClassLoader cl = klass[i].getClassLoader();

						Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
								+ ((cl == null) ? "SystemLoader" : cl.getClass().getName()));
						return parentLoader.get();
					}
				}
			} else {
				// find the parent classloader
				if (klass[i].getName().startsWith(parentClassPrefix)) {
					// A matching class from the bootstrap loader gives a null loader. The weak
					// reference then holds null, so this call returns null and the next call scans
					// again.
					parentLoader = new WeakReference<>(klass[i].getClassLoader());
	
					ClassLoader cl = klass[i].getClassLoader();
					Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
							+ ((cl == null) ? "SystemLoader" : cl.getClass().getName()));
					return parentLoader.get();
				}
			}
		}
		// interval is used only in this message; the null return tells the caller that no loader
		// was found on this pass.
		Logger.println("plugin", "Classloader for plugins, try next=" + interval);
		return null;
	}

	/**
	 * Each loader below pairs a hook type with the parameter names given to setParamName, such as
	 * $ctx and $point.
	 */
	private PluginLoader appServiceStart = new PluginLoader(AppServiceStart.class)
			.setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader appServiceEnd = new PluginLoader(AppServiceEnd.class).setParamName(new String[] { "$ctx", "$rtn" });

	private PluginLoader httpServiceStart = new PluginLoader(HttpServiceStart.class)
			.setParamName(new String[] { "$ctx", "$req", "$res" });

	private PluginLoader httpServiceEnd = new PluginLoader(HttpServiceEnd.class)
			.setParamName(new String[] { "$ctx", "$req", "$res" });

	private PluginLoader httpCallStart = new PluginLoader(HttpCallStart.class)
			.setParamName(new String[] { "$ctx", "$req" });

	private PluginLoader httpCallEnd = new PluginLoader(HttpCallEnd.class).setParamName(new String[] { "$ctx", "$resp" });

	private PluginLoader extraCounter = new PluginLoader(ExtraCounter.class).setParamName(new String[] { "$pack" });

	private PluginLoader traceHelperStart = new PluginLoader(TraceHelperStart.class)
			.setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader traceHelperEnd = new PluginLoader(TraceHelperEnd.class).setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader remoteCall = new PluginLoader(RemoteCall.class).setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader dbPool = new PluginLoader(CustomPool.class)
			.setParamName(new String[] { "$id", "$pool", "$result" });

	private PluginLoader actionScript = new PluginLoader(ActionScript.class).setParamName(new String[] { "$id", "$value" });
	
	private PluginLoader logSink = new PluginLoader(LogSink.class).setParamName(new String[] { "$log" });

}
