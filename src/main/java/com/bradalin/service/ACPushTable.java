package com.bradalin.service;

/**
 * Rows of a data class to be told of: the class, the primary key values that pick the rows, and
 * the operations (a sum of the OPTYPE values).
 */
public class ACPushTable {
    public static final int OPTYPE_CREATE = 1;
    public static final int OPTYPE_REPLACE = 2;
    public static final int OPTYPE_UPDATE = 4;
    public static final int OPTYPE_DELETE = 8;

    private final String className;
    private final ACObject primaryKey;
    private final int opType;

    public ACPushTable(String className, ACObject primaryKey, int opType) {
        this.className = className;
        this.primaryKey = primaryKey;
        this.opType = opType;
    }

    public String getClassName() {
        return className;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public int getOpType() {
        return opType;
    }

    /** The names of the operations in opType, joined by "|": 5 gives "create|update". */
    public static String getOpDescription(int opType) {
        String[] names = {"create", "replace", "update", "delete"};
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((opType & (1 << i)) != 0) {
                description.append(description.length() == 0 ? "" : "|").append(names[i]);
            }
        }
        return description.toString();
    }

    /** Tables are the same when they name the same class and primary key. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ACPushTable)) {
            return false;
        }
        ACPushTable other = (ACPushTable) o;
        return className.equals(other.className) && primaryKey.equals(other.primaryKey);
    }

    @Override
    public int hashCode() {
        return className.hashCode() * 31 + primaryKey.hashCode();
    }
}
