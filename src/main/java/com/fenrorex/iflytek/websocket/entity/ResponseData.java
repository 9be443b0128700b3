/*
 * A data holder for the service's JSON reply: a status code and message, plus a data part that
 * carries a recognition result, base64 audio or a data string. The fields have only getters, so
 * instances come from JSON binding rather than from code. Result is the one class with logic:
 * getText flattens the nested ws/cw word lists into one Text segment, keeping sn, pgs and rg for
 * the code that assembles segments.
 */
package com.fenrorex.iflytek.websocket.entity;

import java.util.List;

/**
 * The service's reply: {code, message, data{status, result{sn, pgs, rg, ws[{cw[{w}]}]}, audio, data}}.
 */
public class ResponseData {
    /**
     * Service status code. The replies the tests show use 0 with result data, and codes such as
     * 10163 and 10107 for service errors.
     */
    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int status;
        private Result result;
        private String audio;
        /**
         * A string payload. In the evaluation test it holds the base64 result XML.
         */
        private String data;

        public int getStatus() {
            return status;
        }

        public Result getResult() {
            return result;
        }

        public String getAudio() {
            return audio;
        }

        public String getData() {
            return data;
        }
    }

    public static class Result {
        private int sn;
        private String pgs;
        /**
         * The range of segment numbers that a "rpl" segment replaces, for example [1, 2].
         */
        private int[] rg;
        private List<Ws> ws;

        /** The segment, with its words joined in order. */
        public Text getText() {
            // A null ws list or a null cw list is skipped, so a result with no words gives a Text
            // with an empty string.
            StringBuilder sb = new StringBuilder();
            if (ws != null) {
                for (Ws w : ws) {
                    if (w.cw != null) {
                        for (Cw c : w.cw) {
                            sb.append(c.w);
                        }
                    }
                }
            }
            // The rg array is handed on as is, not copied.
            return new Text(sn, pgs, rg, sb.toString());
        }
    }

    static class Ws {
        List<Cw> cw;
    }

    static class Cw {
        String w;
    }
}
