/*
 * A command-line helper that prints class path information for the class loader chosen when the
 * class initializes. run dispatches on the first argument. -path and -classpath print the
 * java.class.path property, and -urls and -classurls print the loader's URLs through getURLs.
 * Anything else is looked up as a resource name and its URL printed.
 */
package com.galvitor.utils;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import sun.misc.Unsafe;

public class Classpath
{
    /**
     * The thread's context loader when set, otherwise the loader of this class; fixed once, when
     * the class initializes.
     */
    private static final ClassLoader classLoader;

    static {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        if (cl == null) {
            cl = Classpath.class.getClassLoader();
        }

        classLoader = cl;
    }

    public static void main(String[] args)
        throws Exception
    {
        // With no arguments nothing is printed.
        if (args != null && args.length > 0) {
            run(args);
        }
    }

    public static void run(String []args) {
        // args needs at least one element, or ArrayIndexOutOfBoundsException is thrown.
        String firstArg = args[0];

        switch (firstArg) {
        case "-path":
        case "-classpath":
            System.out.println(System.getProperty("java.class.path"));
            break;

        case "-urls":
        case "-classurls": {
            URL [] urls = getURLs(classLoader);

            if (urls != null) {
                for (URL url : urls) {
                    System.out.println(url);
                }
            } else {
                System.err.println("The current classloader is not an instance of URLClassLoader.");
            }
            break;
        }

        default: {
            URL url = classLoader.getResource(firstArg);

            if (url != null) {
                System.out.println(url);
            } else {
                System.err.printf("The resource '%s' wasn't found in the classpath.\n", firstArg);
            }
            break;
        }
        }
    }

    /**
     * Returns the loader's search URLs, or null when they cannot be obtained. A URLClassLoader
     * answers directly; the JDK's built-in application loader is not one, so its URLs are read
     * from internal fields.
     */
    public static URL [] getURLs(ClassLoader cl) {
        if (cl instanceof URLClassLoader) {
            return ((URLClassLoader) cl).getURLs();
        }

        // Reads the field ucp declared in the loader's superclass, then that object's field path,
        // a List of URL, through Unsafe field offsets. The names must match the running JDK's
        // internals; any failure, including a missing field or an access error, returns null.
        if (cl.getClass().getName().startsWith("jdk.internal.loader.ClassLoaders$AppClassLoader")) {
            try {
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                Unsafe unsafe = (Unsafe) field.get(null);
                Field ucpField = cl.getClass().getSuperclass().getDeclaredField("ucp");
                long ucpFieldOffset = unsafe.objectFieldOffset(ucpField);
                Object ucpObject = unsafe.getObject(cl, ucpFieldOffset);
                Field pathField = ucpField.getType().getDeclaredField("path");
                long pathFieldOffset = unsafe.objectFieldOffset(pathField);
                @SuppressWarnings("unchecked")
                final List<URL> path = (List<URL>) unsafe.getObject(ucpObject, pathFieldOffset);
                return path.toArray(new URL[path.size()]);
            } catch (Throwable e) {
                return null;
            }
        }

        // Any other loader gives null, which run reports on stderr.
        return null;
    }
}
