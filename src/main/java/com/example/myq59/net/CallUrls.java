package com.example.myq59.net;

/**
 * The server's services. The address is the setting "myq59.server", by default this machine.
 */
public class CallUrls {
    /**
     * This is read once, when the class loads. It must end in "/", since each service string is
     * appended to it.
     */
    public static final String BASE_URL = System.getProperty("myq59.server", "http://127.0.0.1:18080/");

    public static final String PIC_FORM = BASE_URL + "?service=Apply.pic_form";
    public static final String SUB_INFO = BASE_URL + "?service=Apply.sub_info";
    public static final String SUB_INFO_FORM = BASE_URL + "?service=Apply.subinfo_form";
}
