package com.pelnoren.edgepad;

import android.content.Context;

/** ROOT 命令：经 su -c 执行，等它结束；没有 su 或退出码非 0 都算失败，从不抛异常。 */
public class Root {

    public static class Result {
        public final boolean ok;
        Result(boolean ok) { this.ok = ok; }
    }

    public static Result run(Context context, String cmd) {
        try {
            Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            // 读完输出再等，免得管道写满卡住
            p.getInputStream().readAllBytes();
            return new Result(p.waitFor() == 0);
        } catch (Throwable t) {
            return new Result(false);
        }
    }

    /** su 能跑通一条空命令就算有 ROOT。 */
    public static boolean available(Context context) {
        return run(context, "true").ok;
    }
}
