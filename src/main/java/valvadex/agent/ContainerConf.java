/*
 * Stores a container id in a properties file named container.conf and reads it back into KubeUtil.
 * main takes the id and an optional path, picks a target directory and writes the file. load reads
 * the file when it exists, setting the container id, its hash key and the valvadex.container
 * system property. The VALVADEX_CONTAINER_CONF_PATH environment variable overrides the directory
 * for both reading and writing. A counter caps how many times load actually reads.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import valvadex.agent.tools.KubeUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

public class ContainerConf {

    /**
     * The modification time of the file most recently written by save.
     */
    private static long lasttime = -1;

    private static final String VALVADEX_HOME = "valvadex.home";
    private static final String FILE_CONF_CONTAINER = "container.conf";
    private static final String ENV_CONTAINER_CONF_PATH = "VALVADEX_CONTAINER_CONF_PATH";

    // ContainerConf.load 를 11회만 호출하기 위해서.
    private static int count = 11;

    /**
     * The last resource URL found by getURL.
     */
    private static URL url;
    /**
     * The target directory chosen by main and passed to save.
     */
    private static String jarFilePath;

    /**
     * args[0] is the container id. With two args, the file goes in the directory of args[1]. With
     * one arg, it goes in the directory of the jar holding this class. The
     * VALVADEX_CONTAINER_CONF_PATH env var overrides either.
     */
    public static void main(String[] args) {
        Logger.println("kube-exec-containerId", "run with args=" + java.util.Arrays.toString(args));

        if (args == null) {
            Logger.println("kube-exec-containerId", "args is null");
            return;
        }

        // Resets the read budget that load consumes back to 11.
        initializeCount();

        int length = args.length;

        // The directory is args[1] up to its last '/'; for example, "/opt/w/agent.jar" gives
        // "/opt/w". Without a '/' past index 0, jarFilePath keeps its earlier value. On a first
        // run that value is null, and the file then resolves against the working directory.
        // Argument counts other than one or two write nothing.
        if (length == 2) {
            String path = args[1];
            int i = path.lastIndexOf("/");
            if (i > 0) {
                jarFilePath = path.substring(0, i);

                Logger.println("kube-exec-containerId", "args jar dir=" + jarFilePath);
            }
            save(jarFilePath, args[0]);

        } else if (length == 1) {
            getJarFilePath();
            save(jarFilePath, args[0]);

        }
    }

    private static void initializeCount() {
        count = 11;
    }

    private static void getJarFilePath() {
        // Loads the class by name and asks its loader for its own .class resource, which locates
        // the jar holding it.
        URL url = getURL(ContainerConf.class.getName(), "valvadex/agent/ContainerConf.class");

        String filePath = getFilePathFromURL(url);
        jarFilePath = getJarFilePath(filePath);
    }

    /**
     * Scans backwards for '!' and then the next '/' to its left. Example:
     * "/opt/w/agent.jar!/valvadex/agent/ContainerConf.class" gives "/opt/w". With no match, rem
     * stays 0 and the result is empty.
     */
    private static String getJarFilePath(String fullJarFilePath) {
        char[] textChar = fullJarFilePath.toCharArray();
        int len = textChar.length;

        // Stays 0 when no '/' precedes a '!', which makes the substring empty.
        int rem = 0;
        boolean flag = false;

        // Scans from the end; index 0 and 1 are never examined.
        for (int i = len - 1; i > 1; i--) {
            if (textChar[i] == '!') {
                flag = true;
            }

            // A '/' to the right of '!' is skipped because flag is still false there, so the cut
            // falls at the first '/' left of '!'.
            if (textChar[i] == '/' && flag) {
                rem = i;
                break;
            }
        }

        String jarFilePath = fullJarFilePath.substring(0, rem);

        Logger.println("kube-exec-containerId", "current jar dir=" + jarFilePath);
        return jarFilePath;
    }

    /**
     * Strips a "jar:file:" or "file:" prefix. Escapes such as %20 are decoded; "+" stays a plus
     * sign.
     */
    private static String getFilePathFromURL(URL url) {
        String uriStr = null;
        try {
            uriStr = URLDecoder.decode(url.toURI().toString().replace("+", "%2B"), "UTF-8");
        } catch (Exception use) {
            use.printStackTrace();
        }

        assert (uriStr != null);

        String result;
        if (uriStr.startsWith("jar:")) {
            // Assumes jar URLs begin "jar:file:". For example,
            // "jar:file:/opt/w/agent.jar!/valvadex/agent/ContainerConf.class" becomes
            // "/opt/w/agent.jar!/valvadex/agent/ContainerConf.class", which getJarFilePath then
            // cuts to "/opt/w".
            result = uriStr.substring("jar:file:".length());
        } else if (uriStr.startsWith("file:")) {
            result = uriStr.substring("file:".length());
        } else {
            result = uriStr;
        }
        Logger.println("kube-exec-containerId", "uri=" + result);
        return result;
    }

    private static URL getURL(String className, String fileName) {
        try {
            Class<?> clazz = Class.forName(className);

            ClassLoader classLoader = clazz.getClassLoader();
            // A class loaded by the bootstrap loader reports a null loader, so the system loader
            // is asked instead.
            if (classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }

            if (classLoader == null) {
                Logger.println("kube-exec-containerId", "classLoader=" + classLoader);
                return null;
            }

            url = classLoader.getResource(fileName);

        } catch (ClassNotFoundException cnfe) {
            Logger.println("kube-exec-containerId", cnfe);
        }

        Logger.println("kube-exec-containerId", "url=" + url);

        assert (url != null);
        return url;
    }

    public static boolean containerConfExist() {
        return getContainerConfFile().exists();
    }

    public static void load() {
        // Short-circuiting means count drops only when the file exists. At most 11 reads happen
        // per reset, and later calls do nothing even if the file changes.
        if (containerConfExist() && count-- > 0) {
            load(getContainerConfFile());
        }
    }

    public static void save(String path, String containerId) {
        String envPath = System.getenv(ENV_CONTAINER_CONF_PATH);

        // The environment variable wins over the given path, matching the lookup in
        // getContainerConfFile.
        path = (null != envPath && envPath.length() > 0 ? envPath : path);

        Logger.println("kube-exec-containerId", "container.conf save path=" + path);

        File containerConf = new File(path, FILE_CONF_CONTAINER);

        save(containerConf, containerId);

        if (containerConf.lastModified() == lasttime)
            return;
        lasttime = containerConf.lastModified();
    }

    /**
     * Overwrites any existing file with a single containerId property under the "created from kube
     * exec" header. Errors are logged, and the stream is closed either way.
     */
    private static void save(File containerConf, String containerId) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(containerConf);
            Properties prop = new Properties();
            prop.put("containerId", containerId);
            prop.store(out, "created from kube exec");
        } catch (Exception e) {
            Logger.println("kube-exec-containerId", e);
        } finally {
            FileUtil.close(out);
        }
    }

    private static void load(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            Properties prop = new Properties();

            try {
                // A read error is ignored, and whatever keys were parsed are still used.
                prop.load(in);
            } catch (Exception e) {
            }

            String containerId = prop.getProperty("containerId");

            // Ids of 5 characters or fewer are ignored. A valid id sets container_id,
            // container_key and the valvadex.container system property.
            if (containerId != null && containerId.length() > 5) {
                KubeUtil.container_id = containerId;
                // container_key is derived from the id with HashUtil.hash.
                KubeUtil.container_key = HashUtil.hash(KubeUtil.container_id);

                // A value already set to a different id, for example on the command line, is
                // replaced by the file's id; an equal value is left as is.
                String propertyContainerId = System.getProperty("valvadex.container");
                if (propertyContainerId == null) {
                    System.setProperty("valvadex.container", KubeUtil.container_id);
                } else if (!propertyContainerId.equals(KubeUtil.container_id)) {
                    System.setProperty("valvadex.container", KubeUtil.container_id);
                }

                Logger.println("kube-exec-containerId",
                        "containerId=" + containerId + "  KubeUtil.container_id=" + KubeUtil.container_id);
            }

        } catch (Exception e) {
        } finally {
            FileUtil.close(in);
        }
    }

    /**
     * Lookup order: VALVADEX_CONTAINER_CONF_PATH env var, then the valvadex.home property, then the
     * current directory.
     */
    private static File getContainerConfFile() {
        String envPath = System.getenv(ENV_CONTAINER_CONF_PATH);
        if (null != envPath && envPath.length() > 0) {
            Logger.println("kube-exec-containerId", "env path=" + envPath);
            return new File(envPath, FILE_CONF_CONTAINER);
        }

        // Falls back to the current directory when valvadex.home is unset.
        String home = System.getProperty(VALVADEX_HOME, ".");
        return new File(home, FILE_CONF_CONTAINER);
    }


}
