/*
 * Reloads the custom counter tasks into CountCollector whenever the configured jar, its
 * modification time or the parent loader differs from the last call.
 */
package valvadex.agent.counter.task.custom;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

/**
 * Loads the user's counter tasks: every concrete public ICounterTask class of custom_task_jarfile
 * (relative to the agent home), on a loader below the application's, is made once and then run
 * by CountCollector each cycle. The jar is loaded again when it or the parent loader changes.
 */
public class CustomTaskLoader {
	private static File lastJar;
	private static long lastModified;
	private static ClassLoader lastParent;

	public static synchronized void load(ClassLoader parent) {
		Configure conf = Configure.getInstance();
		File jar = null;
		if (conf.custom_task_enabled && StringUtil.isNotEmpty(conf.custom_task_jarfile)) {
			jar = new File(conf.custom_task_jarfile);
			if (jar.isAbsolute() == false) {
				jar = new File(Configure.getHomeDir(), conf.custom_task_jarfile);
			}
			if (jar.canRead() == false) {
				jar = null;
			}
		}
		// A disabled setting, an empty path or an unreadable jar empties the task array only if a
		// jar was loaded before.
		if (jar == null) {
			if (lastJar != null) {
				CountCollector.customTasks = new ICounterTask[0];
				lastJar = null;
				Logger.println("CustomTask", "custom tasks removed");
			}
			return;
		}
		if (jar.equals(lastJar) && jar.lastModified() == lastModified && parent == lastParent) {
			return;
		}
		// The jar is recorded before loading, so a jar that fails is not retried until it or the
		// parent changes.
		lastJar = jar;
		lastModified = jar.lastModified();
		lastParent = parent;

		List<ICounterTask> tasks = new ArrayList<ICounterTask>();
		JarFile jf = null;
		try {
			ClassLoader cl = new URLClassLoader(new URL[] { jar.toURI().toURL() },
					parent != null ? parent : CustomTaskLoader.class.getClassLoader());
			jf = new JarFile(jar);
			Enumeration<JarEntry> en = jf.entries();
			while (en.hasMoreElements()) {
				String name = en.nextElement().getName();
				if (name.endsWith(".class") == false) {
					continue;
				}
				// Removes the six characters of ".class" and turns the path into a class name, for
				// example "a/b/MyTask.class" becomes "a.b.MyTask".
				name = name.substring(0, name.length() - 6).replace('/', '.');
				try {
					// The class is not initialized here, so classes that are not tasks run no
					// static code; any class that fails is logged and skipped.
					Class<?> c = Class.forName(name, false, cl);
					int mod = c.getModifiers();
					if (ICounterTask.class.isAssignableFrom(c) && Modifier.isPublic(mod) && !Modifier.isAbstract(mod)) {
						tasks.add((ICounterTask) c.newInstance());
						Logger.println("CustomTask", "loaded " + name);
					}
				} catch (Throwable t) {
					Logger.println("CustomTask", name + " " + t);
				}
			}
		} catch (Throwable t) {
			Logger.println("CustomTask", jar + " " + t);
		} finally {
			FileUtil.close(jf);
		}
		// The array is replaced as a whole even after a failure, so it then holds only the tasks
		// made so far.
		CountCollector.customTasks = tasks.toArray(new ICounterTask[tasks.size()]);
	}
}
