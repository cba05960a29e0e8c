/*
 * A static facade over one SLF4J logger: each level method wraps its argument in a String
 * supplier, checks the level, skips messages that StrUtils.isNull flags, then appends a caller
 * location and request context read from ThreadLocalContext. The caller is found by walking the
 * current stack and skipping frames whose source-file base name is listed in excludeClass.
 * Throwables are logged as full stack traces with their own context suffix.
 */
package com.evvivex.logger;

import com.jalnerix.context.ThreadLocalContext;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志类
 **/
public class Ulog {
    /**
     * Shared by every level method; getLogger exposes this same instance.
     */
    static Logger logger = LoggerFactory.getLogger(Ulog.class);
    /**
     * Holds source-file base names (without ".java"), not class names, because callMethod compares
     * against the file part of each frame; entries without a dot, such as "Native Method", match
     * frames that lack a file.
     */
    public static List<String> excludeClass = new ArrayList<>();

    static {
        // The first stack frame is Thread.getStackTrace itself, so "Thread" must stay excluded or
        // every caller would be reported as Thread.java.
        excludeClass.add("Thread");
        excludeClass.add("Unknown Source");
        excludeClass.add("Ulog");
        excludeClass.add("MySqlPackageCallback");
        excludeClass.add("JdbcTemplate");
        excludeClass.add("JdbcTemplateHandle");
        excludeClass.add("AbsDao");
        excludeClass.add("AbsHandle");
        excludeClass.add("SysOptLog");
        excludeClass.add("BaseController");
        excludeClass.add("Native Method");
        excludeClass.add("NativeMethodAccessorImpl");
        excludeClass.add("DelegatingMethodAccessorImpl");
        excludeClass.add("Method");
        excludeClass.add("AopUtils");
        excludeClass.add("ReflectiveMethodInvocation");
        excludeClass.add("DelegatingIntroductionInterceptor");
        excludeClass.add("JdkDynamicAopProxy");
        excludeClass.add("SqlLog");
        excludeClass.add("SqlUtil");
        excludeClass.add("RequestLog");
        excludeClass.add("AbsModelRepositoryImp");
        excludeClass.add("RepositoryFactorySupport");
        excludeClass.add("DefaultMethodInvokingMethodInterceptor");
        excludeClass.add("TransactionInterceptor");
        excludeClass.add("TransactionAspectSupport");
        excludeClass.add("PersistenceExceptionTranslationInterceptor");
        excludeClass.add("CrudMethodMetadataPostProcessor");
        excludeClass.add("ExposeInvocationInterceptor");
        excludeClass.add("DbUnitHelperImp");
        excludeClass.add("TestHelper");


    }

    /**
     * Only static use is intended.
     */
    private Ulog() {
    }


    /**
     * Writes the trace into a StringWriter and builds the text lazily inside the supplier, so any
     * failure in the context lookups happens within the try below.
     */
    public static void error(Throwable e) {
        if (e == null) {
            error("传入的错误日志为空");
        } else {
            try {
                error(() -> {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw, true));
                    return StrUtils.append(sw.toString(),
                            "====policyUuid:[" + ThreadLocalContext.get().getPolicyUuid() + "] traceId:["  + ThreadLocalContext.get().getTraceId()+ "]thread:["
                            , ThreadLocalContext.get().getThreadUUID(),
                            "] pk_uuid:[", ThreadLocalContext.get().getUser().getId(),
                            "] ip:[", System.getProperty("ip"),
                            "] organID:[",ThreadLocalContext.get().getUser().getOrganID(),
                            "]")
                            .toString();
                });
            } catch (Exception ex) {
                // Falls back to stderr traces of both the logging failure and the original
                // throwable, so the error is still visible when the context is unavailable.
                error("错误日志打印日志报错，报错原因如下：");
                ex.printStackTrace();
                error("引起错误日志打印报错原因如下：");
                e.printStackTrace();
            }

        }
    }

    public static void error(String e) {
        error(() -> e);
    }

    /**
     * Objects are serialized with JsonUtils only when the supplier runs, which happens after the
     * level check.
     */
    public static void error(Object e) {
        error(() -> JsonUtils.toJson(e));
    }

    public static void error(Supplier<String> e) {
        // The supplier is evaluated twice here and again below, so it should be cheap and return
        // the same value each time.
        if (logger.isErrorEnabled() && !StrUtils.isNull(e.get())) {
            String msg = e.get() + " " + callMethod();
            logger.error(msg);
        }
    }


    public static void debug(String message) {
        debug(() -> message);
    }

    public static void debug(Object message) {
        debug(() -> JsonUtils.toJson(message));
    }

    public static void debug(Supplier<String> message) {
        if (logger.isDebugEnabled() && !StrUtils.isNull(message.get())) {
            String msg = message.get() + " " + callMethod();
            logger.debug(msg);
        }
    }


    public static void info(String message) {
        info(() -> message);
    }

    public static void info(Object message) {
        info(() -> JsonUtils.toJson(message));
    }

    public static void info(Supplier<String> message) {
        // Trace and debug imply info in standard SLF4J level order, so this condition has the same
        // outcome as isInfoEnabled alone.
        if ((logger.isInfoEnabled() || logger.isDebugEnabled() || logger.isTraceEnabled()) && !StrUtils.isNull(message.get())) {
            String msg = message.get() + " " + callMethod();
            logger.info(msg);
        }
    }


    public static void warn(String message) {
        warn(() -> message);
    }

    public static void warn(Object message) {
        warn(() -> JsonUtils.toJson(message));
    }

    public static void warn(Supplier<String> message) {
        // Any of these lower levels implies warn is enabled.
        if ((logger.isTraceEnabled() || logger.isDebugEnabled() || logger.isInfoEnabled() || logger.isWarnEnabled()) && !StrUtils.isNull(message.get())) {
            String msg = message.get() + " " + callMethod();
            logger.warn(msg);
        }
    }

    /**
     * 获取logger
     */
    public static Logger getLogger() {
        return logger;
    }


    /**
     * Returns the first non-excluded frame's "File.java:line" followed by policy, trace, thread,
     * user, operator, ip, organ and request-source fields.
     */
    public static String callMethod() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String className = "";
        String[] classAttr = null;
        for (StackTraceElement ste : stackTrace) {
            className = ste.toString();
            // StackTraceElement.toString gives "pkg.Cls.method(Foo.java:42)"; the text between the
            // parentheses is "Foo.java:42".
            className = className.substring(className.indexOf("(") + 1, className.indexOf(")"));
            // Splitting "Foo.java:42" on dots gives "Foo" as the first part, the name checked
            // against excludeClass.
            classAttr = className.split("\\.");
            if (excludeClass.contains(classAttr[0])) {
                continue;
            } else {
                return StrUtils.append(className,
                        "====policyUuid:[" + ThreadLocalContext.get().getPolicyUuid() + "] traceId:["  + ThreadLocalContext.get().getTraceId()+"] thread:["+ ThreadLocalContext.get().getThreadUUID(),
                        "] pk_uuid:[", ThreadLocalContext.get().getUser().getId(),
                        "] optId:[", ThreadLocalContext.get().getUser().getOptID(),
                        "] ip:[", System.getProperty("ip"),
                        "] organID:[", ThreadLocalContext.get().getUser().getOrganID(),
                        "] rqstSource:[", ThreadLocalContext.get().getRqstSource(),
                        "] rqstType:[", ThreadLocalContext.get().getRqstType(),
                        "]")
                        .toString();
            }
        }
        // Reached when every frame is excluded, so the message is logged with no location.
        return "";
    }


}
