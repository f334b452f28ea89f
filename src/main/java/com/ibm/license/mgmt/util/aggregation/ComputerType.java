package com.ibm.license.mgmt.util.aggregation;

/**
 * Contains a list of possible computer types.
 */
public enum ComputerType {
    // positions of the enum and the ID values must remain constant, equal to
    // the DB values
    PHYSICAL (0),
    VIRTUAL (1),
    PUBLIC_CLOUD (2),
    CONTAINER (3),
    WORKER_NODE (4),
    UNKNOWN (99);

    private final int id;

    /**
     * Creates new instance of a computer type.
     * 
     * @param id
     *            the DB value of the type
     */
    private ComputerType(int id) {
        // id is the stored value; changing one reinterprets rows already in the database.
        this.id = id;
    }

    /**
     * Gets the DB value of the computer type.
     * 
     * @return the DB value
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the Computer Type instance by given DB value.
     * 
     * @param id
     *            the computer type DB value
     * @return the instance that has given DB value
     */
    public static ComputerType getInstanceById(int id) {
        // Unknown ids map to UNKNOWN rather than null, so a stored 99 and an unmapped id look the
        // same to callers.
        for (final ComputerType cType : ComputerType.values()) {
            if (cType.getId() == id) {
                return cType;
            }
        }

        return ComputerType.UNKNOWN;
    }

}
