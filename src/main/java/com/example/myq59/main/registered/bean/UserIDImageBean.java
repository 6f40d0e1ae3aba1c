package com.example.myq59.main.registered.bean;

/** The reply of Apply.pic_form: the storage keys of the member's three ID photos, "" where none. */
public class UserIDImageBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * A field the reply leaves out stays null, not the "" the server sends for a missing photo.
     */
    public static class DataBean {
        private String pic_face;
        private String pic_opposite;
        private String pic_hold;

        public String getPic_face() {
            return pic_face;
        }

        public String getPic_opposite() {
            return pic_opposite;
        }

        public String getPic_hold() {
            return pic_hold;
        }
    }
}
