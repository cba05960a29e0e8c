/*
 * Keeps one request context per thread, whose fields are read through getters and written into
 * each Ulog log line. The ThreadLocal builds an instance the first time a thread calls get(), so
 * callers always receive an object. The user field starts as an empty User.
 */
package com.jalnerix.context;

/**
 * 当前线程的请求上下文，Ulog 每行日志带出这些字段
 */
public class ThreadLocalContext {
    /**
     * withInitial runs the constructor once per thread, on that thread's first get().
     */
    private static final ThreadLocal<ThreadLocalContext> LOCAL = ThreadLocal.withInitial(ThreadLocalContext::new);

    private String policyUuid;
    private String traceId;
    private String threadUUID;
    private String rqstSource;
    private String rqstType;
    /**
     * Created up front, so getUser() returns an object even before any user data is present.
     */
    private User user = new User();

    /**
     * 当前线程的上下文，不会为 null
     */
    public static ThreadLocalContext get() {
        return LOCAL.get();
    }

    public String getPolicyUuid() {
        return policyUuid;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getThreadUUID() {
        return threadUUID;
    }

    public String getRqstSource() {
        return rqstSource;
    }

    public String getRqstType() {
        return rqstType;
    }

    public User getUser() {
        return user;
    }

    /**
     * 当前操作用户
     */
    public static class User {
        private String id;
        private String organID;
        private String optID;

        public String getId() {
            return id;
        }

        public String getOrganID() {
            return organID;
        }

        public String getOptID() {
            return optID;
        }
    }
}
