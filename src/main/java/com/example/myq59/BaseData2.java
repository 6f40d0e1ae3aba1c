package com.example.myq59;

/**
 * The server's reply: {"ret":200,"data":...,"msg":"..."}, where 200 means success.
 */
public class BaseData2 {
    /**
     * Gson leaves ret at 0 when the reply has no ret field, and 0 is not success.
     */
    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
