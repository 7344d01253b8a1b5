/*
 * A script of a script API, compiled once and run on the integration platform's script engine.
 * eval runs it with no variables on a worker thread and gives up after the timeout (milliseconds;
 * zero or less waits without limit).
 */
package kd.bos.openapi.base.script;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.script.Script;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class OpenApiScript {
    private final Script script;
    private long timeout;

    private OpenApiScript(Script script) {
        this.script = script;
    }

    public static OpenApiScript compile(String code) {
        return new OpenApiScript(Script.compile(code));
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Object eval() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "openapi-script");
            thread.setDaemon(true);
            return thread;
        });
        Future<Object> result = executor.submit(() -> script.eval(new HashMap<>()));
        try {
            return timeout > 0 ? result.get(timeout, TimeUnit.MILLISECONDS) : result.get();
        } catch (TimeoutException e) {
            result.cancel(true);
            throw new OpenApiException(ApiErrorCode.ERROR, String.format(ResManager.loadKDString("脚本执行超时（%s毫秒）。",
                    "OpenApiScript_0", "bos-open-base"), timeout), e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            executor.shutdownNow();
        }
    }
}
