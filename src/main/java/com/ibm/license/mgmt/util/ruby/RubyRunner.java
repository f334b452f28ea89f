/*
 * Calls class-level methods of Ruby classes on one shared JRuby runtime and hands results back to
 * Java. The caller names the Ruby class by path and the method. The class is looked up, any Java
 * arguments are converted to Ruby objects, and the method is invoked on the class object itself.
 * The three entry points differ in what they return: the string result, whether the call finished
 * without throwing, or the Ruby truthiness of the result.
 */
package com.ibm.license.mgmt.util.ruby;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Arrays;

import org.jruby.Ruby;
import org.jruby.RubyModule;
import org.jruby.javasupport.JavaUtil;
import org.jruby.runtime.Helpers;
import org.jruby.runtime.builtin.IRubyObject;

public class RubyRunner {
    final static String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = RubyRunner.class.getName();

    /**
     * Fetched once at class load and shared by every call below; nothing here loads Ruby code, so
     * lookups only find classes that runtime already holds.
     */
    private static final Ruby __ruby__;
    static {
         __ruby__ = Ruby.getGlobalRuntime();
    }

    public static String runStringMethod(String className, String methodName) {
        final String METHOD = "runStringMethod(String className, String methodName)";
        LT.entry(CLASSNAME, METHOD);

        RubyModule rclass = __ruby__.getClassFromPath(className);
        // Unlike the two methods below, nothing is caught here, so a failed lookup or invocation
        // reaches the caller and the exit trace is skipped.
        String result = Helpers.invoke(__ruby__.getCurrentContext(), rclass, methodName).asJavaString();

        LT.exit(CLASSNAME, METHOD);
        return result;
    }

    public static boolean runMethod(String className, String methodName, Object... params) {
        final String METHOD = "runMethod(String className, String methodName, Object... params)";
        boolean result = false;

        try{
            LT.entry(CLASSNAME, METHOD);

            RubyModule rclass = __ruby__.getClassFromPath(className);
            if(params.length > 0) {
                IRubyObject[] rubyParams = new IRubyObject[params.length];
                for ( int i = 0; i < params.length; i++) {
                    // Order is kept, so params[0] becomes the Ruby method's first argument.
                    rubyParams[i] = JavaUtil.convertJavaToRuby(__ruby__, params[i]);
                }
                Helpers.invoke(__ruby__.getCurrentContext(), rclass, methodName, rubyParams);
            }
            else {
                Helpers.invoke(__ruby__.getCurrentContext(), rclass, methodName).isTrue();
            }
            // Reached only when lookup, conversion and invocation all returned; the Ruby result is
            // never used, and any Throwable leaves false.
            result = true;
        } catch (Throwable e) {
            LT.warning(CLASSNAME, METHOD, "Some problem occured during " + className + ":" + methodName + " method invocation with params " + Arrays.toString(params));
            LT.debug("runMethodWithStatus failed with exception: ", e);
        }

        LT.exit(CLASSNAME, METHOD);
        return result;
    }

    public static boolean runMethodWithStatus(String className, String methodName, Object... params) {
        final String METHOD = "runMethod(String className, String methodName, Object... params)";
        boolean result = false;

        try{
            LT.entry(CLASSNAME, METHOD);

            RubyModule rclass = __ruby__.getClassFromPath(className);
            if(params.length > 0) {
                IRubyObject[] rubyParams = new IRubyObject[params.length];
                for ( int i = 0; i < params.length; i++) {
                    rubyParams[i] = JavaUtil.convertJavaToRuby(__ruby__, params[i]);
                }
                // isTrue follows Ruby truthiness: a method returning nil or false gives false,
                // while 0 or an empty string gives true.
                result = Helpers.invoke(__ruby__.getCurrentContext(), rclass, methodName, rubyParams).isTrue();
            }
            else {
                result = Helpers.invoke(__ruby__.getCurrentContext(), rclass, methodName).isTrue();
            }
        } catch (Throwable e) {
            // Any failure also becomes false, so callers cannot tell a thrown exception from a
            // Ruby false or nil result.
            LT.warning(CLASSNAME, METHOD, "Some problem occured during " + className + ":" + methodName + " method invocation with params " + Arrays.toString(params));
            LT.debug("runMethodWithStatus failed with exception: ", e);
        }

        LT.exit(CLASSNAME, METHOD);
        return result;
    }
}
