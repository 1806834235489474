/*
 * Holds one choice option's id and description. It is Serializable, and toString prints both
 * fields.
 */
package com.brasavia.college.inclass.model;

import java.io.Serializable;

/**
 * One choice option: its id and decoded description.
 */
public class OptionExt implements Serializable {
    public String id;
    public String desc;

    public OptionExt(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "OptionExt{id='" + id + "', desc='" + desc + "'}";
    }
}
