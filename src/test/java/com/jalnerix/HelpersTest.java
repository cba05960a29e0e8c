/*
 * Tests for the shared helpers. They cover listeners on EventEmitter, and log output checked
 * through a captured stderr that includes the caller's file and the thread-context ids. They also
 * cover ClassUtils reflection and deep cloning, and the message format of BusinessException.
 * captured swaps one standard stream for a buffer, runs the code, and restores the stream, so
 * output from the code under test becomes a string the test can assert on.
 */
package com.jalnerix;

import com.evvivex.logger.Ulog;
import com.evvivex.utils.ClassUtils;
import com.jalnerix.context.ThreadLocalContext;
import com.jalnerix.events.EventEmitter;
import com.jalnerix.msg.exception.BusinessException;
import com.jalnerix.msg.pojo.Message;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class HelpersTest {

    /**
     * names is declared here in the superclass. getField is expected to find it on a Bean, and
     * getClassFields to count it, which gives 4 fields: names, code, count and viaSetter.
     */
    public static class Base {
        List<String> names;
    }

    public static class Bean extends Base {
        private String code;
        private int count;
        String viaSetter;

        public void setViaSetter(String value) {
            viaSetter = "set:" + value;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * The finally block restores the original stream even if run throws. The PrintStream is
     * auto-flushing, so the buffer holds every line before it is read.
     */
    private static String captured(PrintStream original, Runnable run, java.util.function.Consumer<PrintStream> set) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        set.accept(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            set.accept(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void eventsReachTheirListenersUntilRemoved() {
        EventEmitter emitter = new EventEmitter();
        List<String> got = new ArrayList<>();
        Predicate<String[]> listener = args -> got.add(String.join(",", args));
        // emit returns false when the event has no listeners.
        assertFalse(emitter.emit("done", "x"));
        emitter.on("done", listener);
        assertTrue(emitter.emit("done", "a", "b"));
        emitter.removeListener("done", listener);
        // The listener was removed, so "c" is not recorded and got keeps only "a,b".
        emitter.emit("done", "c");
        assertEquals(List.of("a,b"), got);
        assertEquals("测试, 事件, ", captured(System.out, () -> EventEmitter.main(new String[0]), System::setOut));
    }

    @Test
    void logLinesCarryTheCallerAndTheThreadContext() {
        // traceId and the user id are set on the thread's context. The test expects the log lines
        // to show them as traceId and pk_uuid.
        ClassUtils.setProperty(ThreadLocalContext.get(), "traceId", "T-1");
        ClassUtils.setProperty(ThreadLocalContext.get().getUser(), "id", "U-1");
        String log = captured(System.err, () -> {
            Ulog.info("info line");
            Ulog.warn(Map.of("k", "v"));
            Ulog.debug("debug line");
            Ulog.error(new IllegalStateException("boom"));
        }, System::setErr);

        assertTrue(log.contains("info line HelpersTest.java:"), log);
        assertTrue(log.contains("{\"k\":\"v\"} HelpersTest.java:"), log);
        assertTrue(log.contains("IllegalStateException: boom"), log);
        assertTrue(log.contains("traceId:[T-1]") && log.contains("pk_uuid:[U-1]"), log);
    }

    @Test
    void reflectionAndDeepCloning() throws Exception {
        Bean bean = new Bean();
        ClassUtils.setProperty(bean, "code", "C1");
        ClassUtils.setProperty(bean, "viaSetter", "v");
        ClassUtils.setProperty(bean, "count", 3);
        ClassUtils.setProperty(bean, "names", List.of("n"));
        // An unknown property, and a String written to an int field, are both ignored without an
        // error, so count stays 3.
        ClassUtils.setProperty(bean, "missing", "x");
        ClassUtils.setProperty(bean, "count", "x");
        assertEquals("C1", ClassUtils.getProperty(bean, "code"));
        assertEquals("set:v", bean.viaSetter);
        assertEquals(3, ClassUtils.getProperty(bean, "count"));
        assertEquals(List.of("n"), ClassUtils.getProperty(bean, "names"));
        assertNull(ClassUtils.getProperty(bean, "missing"));
        assertEquals(Base.class, ClassUtils.getField(bean, "names").getDeclaringClass());
        assertEquals(4, ClassUtils.getClassFields(Bean.class).size());
        // The element type of the generic List field is String. A field that is not generic gives
        // null.
        assertEquals(String.class, ClassUtils.getFieldGenericity(Base.class.getDeclaredField("names")));
        assertNull(ClassUtils.getFieldGenericity(Bean.class.getDeclaredField("code")));
        assertTrue(ClassUtils.isBaseType(1L) && !ClassUtils.isBaseType(new Object()));

        Map<String, Object> inner = new HashMap<>(Map.of("k", "v"));
        ArrayList<Object> list = new ArrayList<>(List.of(inner, bean));
        // Arrays.asList is used because List.of rejects the null element.
        list.addAll(Arrays.asList(null, new BigDecimal("0.5"), (byte) 7, TimeUnit.DAYS));
        Map<String, Object> source = new HashMap<>(Map.of("list", list, "bean", bean, "n", 1, "rate", new BigDecimal("0.5")));
        source.put("none", null);
        Map<?, ?> copy = ClassUtils.cloneMap(source);
        // The source map and bean are changed after cloning. The copy still holds "v" and "C1", so
        // nested maps, lists and beans were copied, not shared.
        inner.put("k", "changed");
        bean.setCode("changed");
        List<?> copiedList = (List<?>) copy.get("list");
        assertEquals(Map.of("k", "v"), copiedList.get(0));
        assertEquals("C1", ((Bean) copiedList.get(1)).getCode());
        assertEquals("C1", ((Bean) copy.get("bean")).getCode());
        assertEquals(1, copy.get("n"));
        assertEquals(Arrays.asList(null, new BigDecimal("0.5"), (byte) 7, TimeUnit.DAYS), copiedList.subList(2, 6));
        assertEquals(new BigDecimal("0.5"), copy.get("rate"));
        // The key "none" with a null value is kept in the copy.
        assertTrue(copy.containsKey("none") && copy.get("none") == null);
    }

    @Test
    void businessExceptionJoinsItsMessages() {
        BusinessException e = new BusinessException("参数错误");
        e.addMessage(new Message("E01"));
        e.addMessage(new Message("E02", "备注"));
        // The first message is wrapped in 【】. Each added Message follows on its own line as
        // code：text, with an optional remark in 【】.
        assertEquals("【参数错误】\nE01：E01\nE02：E02【备注】\n", e.getMessage());
    }
}
