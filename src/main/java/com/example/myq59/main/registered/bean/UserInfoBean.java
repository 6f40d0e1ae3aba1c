package com.example.myq59.main.registered.bean;

import java.util.List;

/**
 * The reply of Apply.subinfo_form: item 0 holds the name, 1 the ID number, 2 the loan-use options
 * and 3 the job options, the member's saved choice first in each option list.
 */
public class UserInfoBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String value;
        /**
         * value1 stays null when an item's JSON has no list. SinnerAdapter2 shows such a null as
         * no rows.
         */
        private List<Value1Bean> value1;

        public String getValue() {
            return value;
        }

        public List<Value1Bean> getValue1() {
            return value1;
        }
    }

    public static class Value1Bean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
