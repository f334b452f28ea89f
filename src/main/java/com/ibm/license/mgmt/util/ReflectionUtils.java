package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.lang.reflect.Field;

/**
 * Class with utility functions connected with Java reflection mechanism.
 */
public class ReflectionUtils {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Sets variable varName=value in object context.
     * 
     * @param context
     *            object in which variable is set
     * @param value
     *            value to set
     * @param varName
     *            name of the variable to set
     * @throws Exception
     *             throw when variable does not exist or Java reflection mechanism fail
     */
    public static void setVariable(Object context, Object value, String varName) throws Exception {
        boolean found = false;

        // Walks from the runtime class up to Object. The first class declaring a matching name
        // wins, so a subclass field hides a superclass field of the same name. context must not be
        // null.
        for (Class<?> clazz = context.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            if (setVariable(clazz, context, value, varName)) {
                found = true;
                break;
            }
        }

        if (!found) {
            // Thrown without a message; the field name is not included.
            throw new NoSuchFieldException();
        }

    }

    /**
     * Sets variable varName=value in class object clazz.
     * 
     * @param clazz
     *            class in which variable is set
     * @param value
     *            value to set
     * @param varName
     *            name of the variable to set
     * @throws Exception
     *             throw when variable does not exist or Java reflection mechanism fail
     */
    public static void setStaticVariable(Class<?> clazz, Object value, String varName) throws Exception {
        // Searches only fields declared on clazz itself, not its superclasses. If the match is an
        // instance field, Field.set rejects the null target with NullPointerException.
        if (!setVariable(clazz, null, value, varName)) {
            throw new NoSuchFieldException();
        }
    }

    /**
     * Sets variable varName=value in object context or static field in class if context is null.
     * 
     * @param clazz
     *            class which is searched
     * @param context
     *            object in which variable is set, if null then static field is searched
     * @param value
     *            value to set
     * @param varName
     *            name of the variable to set
     * @throws Exception
     *             throw when Java reflection mechanism fail
     * @return true if value was set
     */
    private static boolean setVariable(Class<?> clazz, Object context, Object value, String varName) throws Exception {
        // getDeclaredFields includes private fields but not inherited ones. setAccessible lifts
        // Java access checks, but Field.set still refuses static final fields.
        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            if (field.getName().equals(varName)) {

                field.setAccessible(true);
                // For a primitive field the value must be a matching wrapper; null or a wrong type
                // makes Field.set throw IllegalArgumentException.
                field.set(context, value);

                return true;
            }

        }

        return false;
    }

    /**
     * Gets value varName in object context.
     * 
     * @param context
     *            object from which variable is read
     * @param varName
     *            name of the variable to read
     * @throws Exception
     *             throw when variable does not exist or Java reflection mechanism fail
     * @return value of variable
     */
    public static Object getVariable(Object context, String varName) throws Exception {
        Object result = null;
        boolean found = false;

        // Same lookup order as setVariable. A field holding null returns null, while a missing
        // field throws, so the two cases stay distinguishable.
        for (Class<?> clazz = context.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            Field field = getField(clazz, varName);

            if (field != null) {
                field.setAccessible(true);
                result = field.get(context);

                found = true;
                break;
            }
        }

        if (!found) {
            throw new NoSuchFieldException();
        }

        return result;
    }

    /**
     * Returns field fieldName of class clazz.
     * 
     * @param clazz
     *            class in which variable is set
     * @param fieldName
     *            name of the field to get
     * @throws Exception
     *             throw when Java reflection mechanism fail
     * @return field fieldName
     */
    private static Field getField(Class<?> clazz, String fieldName) throws Exception {
        // Field names are unique within one class, so the first match is the only one.
        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            if (field.getName().equals(fieldName)) {
                return field;
            }

        }

        return null;
    }

}
